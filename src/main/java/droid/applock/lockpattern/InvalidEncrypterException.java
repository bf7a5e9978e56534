/*
 * Unchecked exception with the fixed message "Invalid encrypter class".
 */
package droid.applock.lockpattern;

public class InvalidEncrypterException extends RuntimeException {

    public InvalidEncrypterException() {
        super("Invalid encrypter class");
    }
}
