/*
 * Static helpers that build AlertDialogs with one fixed platform theme, show them at once, and
 * save some button choices to SharedPreferences. There is also an app-op check for usage-stats
 * access. No dialog is returned to the caller, and the helpers share no state.
 */
package droid.timelock.timevault;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Process;
import android.preference.PreferenceManager;
import android.provider.Settings;

import velrezo.applock.TimeListApplicationActivity;

/**
 * Small dialogs shared by the vault screens (hint, usage info, rating, usage access) and the
 * usage-access check.
 */
public class AppHelper {

    /**
     * Shown as is by showHint.
     */
    private static final String HINT = "Tap the centre of the clock, set the hands to your secret "
            + "time and tap the centre again to open the vault. Setting 10:10 opens the recovery screen.";

    /**
     * Shown as is by showInfoDialog.
     */
    private static final String INFO = "Tap + to add images, videos or notes. Added files are moved "
            + "into the vault. Long-press an item to select items, then restore, move or delete them.";

    /** Nothing needs preparing for an activity. */
    public static void initForActivity(Activity activity) {
    }

    public static void showHint(Activity activity) {
        // Passes a new editor on the default preferences, and the dialog's buttons commit through
        // it.
        showHint(activity, PreferenceManager.getDefaultSharedPreferences(activity).edit());
    }

    /** OK clears the first-use flag; "Don't show again" also stops the repeat hint. */
    public static void showHint(Activity activity, final SharedPreferences.Editor editor) {
        builder(activity)
                .setTitle("Hint")
                .setIcon(R.drawable.icon_hint)
                .setMessage(HINT)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // commit() writes synchronously. Each button commits before it dismisses,
                        // so the flags are saved even if the activity closes right after.
                        editor.putBoolean("showHinttNew", false);
                        editor.commit();
                        dialog.dismiss();
                    }
                })
                .setNegativeButton("Don't show again", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        editor.putBoolean("showHinttNew", false);
                        editor.putBoolean("forgetHintNew", true);
                        editor.commit();
                        dialog.dismiss();
                    }
                })
                .show();
    }

    /** Shows how to use the vault and counts the showing in "addCount". */
    public static void showInfoDialog(Activity activity, SharedPreferences.Editor editor) {
        // The count is read from the default preferences but written through the given editor. The
        // editor should therefore belong to those same preferences; for example, an addCount of 2
        // becomes 3.
        int count = PreferenceManager.getDefaultSharedPreferences(activity).getInt("addCount", 0);
        editor.putInt("addCount", count + 1);
        // The count is saved before the dialog appears, so a dismissed dialog still counts.
        editor.commit();
        builder(activity)
                .setTitle("How to use")
                .setMessage(INFO)
                .setPositiveButton("OK", null)
                .show();
    }

    public static void promptRate(final Activity activity, final SharedPreferences prefs) {
        builder(activity)
                .setTitle("Rate " + activity.getString(R.string.app_name))
                .setMessage("If you like this app, please take a moment to rate it.")
                .setPositiveButton("Rate", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Opens the store page for this package through a plain web URL with
                        // ACTION_VIEW.
                        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(
                                "https://play.google.com/store/apps/details?id=" + activity.getPackageName())));
                    }
                })
                .setNeutralButton("Later", null)
                .setNegativeButton("Never", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Only Never writes a preference: it sets neverRate to true in the prefs
                        // passed in.
                        prefs.edit().putBoolean("neverRate", true).commit();
                    }
                })
                .show();
    }

    public static boolean hasUsageAccess(Context context) {
        AppOpsManager appOps = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
        // checkOpNoThrow returns a mode instead of throwing. Only MODE_ALLOWED counts as access,
        // so MODE_DEFAULT and MODE_IGNORED both return false.
        int mode = appOps.checkOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(),
                context.getPackageName());
        return mode == AppOpsManager.MODE_ALLOWED;
    }

    /** Explains the need, then opens the usage-access settings. */
    public static void requestUsageAccess(final Activity activity) {
        builder(activity)
                .setTitle("Usage access")
                .setMessage("To lock apps, allow " + activity.getString(R.string.app_name)
                        + " usage access in the next screen.")
                .setCancelable(false)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The app-list screen opens settings through its own method. Every other
                        // activity opens the usage-access settings screen directly.
                        if (activity instanceof TimeListApplicationActivity) {
                            ((TimeListApplicationActivity) activity).openUsageAccessSettings();
                        } else {
                            activity.startActivity(new Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS));
                        }
                    }
                })
                .show();
    }

    private static AlertDialog.Builder builder(Activity activity) {
        // Every dialog here uses the light Material alert theme, whatever the activity's own theme
        // is.
        return new AlertDialog.Builder(activity, android.R.style.Theme_Material_Light_Dialog_Alert);
    }
}
