/*
 * Wraps FingerprintManager.authenticate and acts as its own callback. startAuth stores the
 * caller's Callback and a fresh CancellationSignal. After that, a match and each unrecognised
 * finger reach that Callback, while errors and help messages are not forwarded. stopAuth cancels
 * the running scan, and resetAuth only swaps in a new signal.
 */
package droid.timelock.timevault;

import android.annotation.TargetApi;
import android.content.Context;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.os.CancellationSignal;

/**
 * Runs one fingerprint authentication and forwards its outcome to a Callback.
 */
@TargetApi(Build.VERSION_CODES.M)
public class FingerprintHelper extends FingerprintManager.AuthenticationCallback {

    public interface Callback {
        void onAuthenticateFailed();

        void onAuthenticated();
    }

    private final Context context;
    private Callback callback;

    /** Stays set once created: stopAuth cancels it but does not clear it. */
    public CancellationSignal cancellationSignal;

    public FingerprintHelper(Context context) {
        this.context = context;
    }

    /**
     * Each call replaces the earlier Callback and signal without cancelling the old signal, so
     * call stopAuth first when restarting.
     */
    public void startAuth(FingerprintManager manager, FingerprintManager.CryptoObject cryptoObject, Callback callback) {
        this.callback = callback;
        cancellationSignal = new CancellationSignal();
        // With flags 0 and a null handler, the results arrive on the main thread.
        manager.authenticate(cryptoObject, cancellationSignal, 0, this, null);
    }

    public void stopAuth() {
        if (cancellationSignal != null) {
            cancellationSignal.cancel();
        }
    }

    public void resetAuth() {
        cancellationSignal = new CancellationSignal();
    }

    @Override
    public void onAuthenticationSucceeded(FingerprintManager.AuthenticationResult result) {
        if (callback != null) {
            callback.onAuthenticated();
        }
    }

    @Override
    public void onAuthenticationFailed() {
        if (callback != null) {
            callback.onAuthenticateFailed();
        }
    }
}
