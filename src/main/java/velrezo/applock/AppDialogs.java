package velrezo.applock;

import android.app.Activity;
import android.app.AlertDialog;

/**
 * Small dialogs shared by the screens.
 */
public class AppDialogs {

    /** A message with an OK button that closes it. */
    public static void showMessage(Activity activity, String message) {
        new AlertDialog.Builder(activity)
                .setMessage(message)
                .setPositiveButton("OK", null)
                .show();
    }
}
