/*
 * Robolectric tests that drive the fake-cover chooser and the uninstall-protection screen by
 * clicks. They then check the preference flags, tick and toggle views, started intents and toasts
 * that the clicks leave behind. The first test follows a cover choice through the swipe-practice
 * screen and hands that screen's result back to the chooser. It then checks that the lock pattern
 * screen shows the cover text. The second walks device-admin activation through three cases:
 * granted, switched off, and refused. Both share the app's default SharedPreferences, where the
 * keys "isFakeCover" and "uninstall" carry each screen's state, and dialogs and toasts are read
 * from Robolectric's latest-shown trackers, so the order of clicks matters.
 */
package droid.timelock.timevault;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import androidx.appcompat.widget.SwitchCompat;
import droid.applock.lockpattern.TimeLockPatternActivity;
import droid.deviceadmin.TimeMyAdmin;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Fake cover with its swipe practice, uninstall protection with TimeMyAdmin. */
@RunWith(RobolectricTestRunner.class)
public class CoverUninstallTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);

    /**
     * Sends a press at (1, 5) and, 50 ms later, a release moved right by the given fraction of the
     * view's width; on a 100-pixel button, fraction 0.46 releases at x = 47. The view must already
     * be laid out, otherwise the width is 0 and both points coincide, so no swipe happens.
     */
    private static void swipe(View b, float fraction) {
        long t = SystemClock.uptimeMillis();
        b.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 5, 0));
        b.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 1 + b.getWidth() * fraction, 5, 0));
    }

    @Test
    public void fakeCoverNeedsTheSwipePracticeThenTheLockScreenShowsIt() {
        TimeCoverActivity cover = Robolectric.buildActivity(TimeCoverActivity.class).setup().get();
        cover.findViewById(R.id.flIcon1).performClick();
        Intent trialIntent = shadowOf(cover).getNextStartedActivity();
        assertEquals(TimeCoverTrialActivity.class.getName(), trialIntent.getComponent().getClassName());

        TimeCoverTrialActivity trial = Robolectric.buildActivity(TimeCoverTrialActivity.class, trialIntent).setup().get();
        // Idling the main looper lets the trial screen lay out, so button1 gets the nonzero width
        // that swipe needs; the next assertion guards this.
        shadowOf(Looper.getMainLooper()).idle();
        Button button = trial.findViewById(R.id.button1);
        assertTrue(button.getWidth() > 0);
        // A plain tap is not accepted as the practice; it only shows the instruction toast.
        button.performClick();
        assertEquals("Swipe from left to right on button.", ShadowToast.getTextOfLatestToast());
        // A 0.40-width swipe leaves the screen open while 0.46 finishes it with RESULT_OK, so the
        // acceptance threshold lies between those two fractions.
        swipe(button, 0.40f);
        assertFalse(trial.isFinishing());
        swipe(button, 0.46f);
        assertTrue(trial.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(trial).getResultCode());

        // Robolectric does not return results by itself, so the trial's OK is delivered to the
        // chooser by hand; this is what stores isFakeCover and shows tick 1.
        shadowOf(cover).receiveResult(trialIntent, Activity.RESULT_OK, null);
        assertTrue(prefs.getBoolean("isFakeCover", false));
        assertEquals(View.VISIBLE, cover.findViewById(R.id.ivTick1).getVisibility());

        // The lock screen is opened in compare mode for this app's own package with isFromLock
        // set; with the fake cover stored, textView1 carries the cover's text.
        Intent lock = new Intent(TimeLockPatternActivity.COMPARE_PATTERN_ACTION, null, app, TimeLockPatternActivity.class)
                .putExtra("isFromLock", true).putExtra("packName", app.getPackageName());
        TimeLockPatternActivity screen = Robolectric.buildActivity(TimeLockPatternActivity.class, lock).setup().get();
        assertEquals("Unfortunately, Time Vault has stopped",
                ((TextView) screen.findViewById(R.id.textView1)).getText().toString());

        // Choosing the first icon turns the cover off at once, with no practice step; the flag is
        // read with default true, so a missing key would also fail the check.
        cover.findViewById(R.id.flIcon0).performClick();
        assertFalse(prefs.getBoolean("isFakeCover", true));
        assertEquals(View.VISIBLE, cover.findViewById(R.id.ivTick0).getVisibility());
    }

    @Test
    public void uninstallProtectionAsksForDeviceAdminAndRemovesItWhenOff() {
        DevicePolicyManager dpm = app.getSystemService(DevicePolicyManager.class);
        ComponentName admin = new ComponentName(app, TimeMyAdmin.class);
        UninstallProtectionActivity u = Robolectric.buildActivity(UninstallProtectionActivity.class).setup().get();
        SwitchCompat toggle = u.findViewById(R.id.uninstall_toggle);

        // With protection off, tapping the row shows a dialog; its positive button starts the
        // system's add-device-admin request for the TimeMyAdmin component.
        u.findViewById(R.id.rlstart).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent ask = shadowOf(u).getNextStartedActivity();
        assertEquals(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN, ask.getAction());
        assertEquals(admin, ask.getParcelableExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN));
        // the system's activation screen: the user grants it
        shadowOf(dpm).setActiveAdmin(admin);
        // The admin is marked active before the OK result arrives, so the screen sees a granted
        // admin when it turns the toggle and the flag on.
        shadowOf(u).receiveResult(ask, Activity.RESULT_OK, null);
        assertTrue(toggle.isChecked());
        assertTrue(prefs.getBoolean("uninstall", false));

        // Tapping while protection is on switches it off with no dialog, clears the flag and
        // removes the active admin.
        u.findViewById(R.id.rlstart).performClick();
        assertFalse(prefs.getBoolean("uninstall", true));
        assertFalse(dpm.isAdminActive(admin));

        // refused on the system screen: off again
        u.findViewById(R.id.rlstart).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // A RESULT_CANCELED reply shows the permission toast and leaves both the toggle and the
        // flag off.
        shadowOf(u).receiveResult(shadowOf(u).getNextStartedActivity(), Activity.RESULT_CANCELED, null);
        assertEquals("Without permission Protection will not work", ShadowToast.getTextOfLatestToast());
        assertFalse(toggle.isChecked());
        assertFalse(prefs.getBoolean("uninstall", true));

        // The admin receiver's callbacks are called directly with an empty intent; each one shows
        // its status toast.
        new TimeMyAdmin().onEnabled(app, new Intent());
        assertEquals("Uninstall Protection : enabled", ShadowToast.getTextOfLatestToast());
        new TimeMyAdmin().onDisabled(app, new Intent());
        assertEquals("Uninstall Protection : disabled", ShadowToast.getTextOfLatestToast());
    }
}
