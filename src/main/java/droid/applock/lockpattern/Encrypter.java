package droid.applock.lockpattern;

import android.content.Context;

import java.util.List;

/** Turns a pattern into the characters that are stored, and back. */
public interface Encrypter {

    char[] encrypt(Context context, List<TimeLockPatternView.Cell> pattern);

    List<TimeLockPatternView.Cell> decrypt(Context context, char[] encryptedPattern);
}
