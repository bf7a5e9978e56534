/*
 * Drives the settings screen and the screens it opens, under Robolectric. Each option is checked
 * through the default SharedPreferences value it writes, or through the views, toasts, dialogs or
 * intents it produces. A click is always followed by idling the main looper, so work posted from
 * click handlers has run before any assert. Intents started by one activity are taken from its
 * shadow and passed by hand to the next activity built. The passcode test also keeps a
 * ClockLockActivity alive across the change, to check that the clock reads the new time when it
 * resumes.
 */
package droid.timelock.timevault;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.graphics.Typeface;
import android.hardware.Sensor;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.text.SpannableString;
import android.text.style.StyleSpan;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.TextView;
import androidx.appcompat.widget.SwitchCompat;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import velrezo.applock.Host;

/** The vault settings screen and the change-passcode screen. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The same default preferences file the app's screens use, so asserts read exactly what those
     * screens stored.
     */
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);

    /**
     * setup() takes the activity through create, start and resume, so views and listeners exist
     * before the test clicks anything.
     */
    private TimeSettingActivity settings() {
        return Robolectric.buildActivity(TimeSettingActivity.class).setup().get();
    }

    /** Taps the package's row in the open app picker. */
    private static void pickApp(String pkg) {
        ListView apps = ShadowDialog.getLatestDialog().findViewById(R.id.lvApp);
        int row = 0;
        // There is no end check: the package must be among the picker's rows.
        while (!pkg.equals(((ApplicationInfo) apps.getAdapter().getItem(row)).packageName)) {
            row++;
        }
        shadowOf(apps).performItemClick(row);
    }

    private static void click(android.app.Activity a, int id) {
        a.findViewById(id).performClick();
        // Idling runs what the click handler posted to the main looper, such as a follow-up
        // dialog, before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Reaches the clock's current-time object by reflection and overwrites its hour and minute, so
     * verifyPassword compares the clock against a chosen time rather than the real one. The values
     * are boxed as float because setField has to match the fields' type. The tests read a result
     * of 1 as a match and -1 as a mismatch.
     */
    private static int clockCheck(ClockLockActivity clock, int hour, int minute) {
        Object time = ReflectionHelpers.callInstanceMethod(clock, "getCurrentTime");
        ReflectionHelpers.setField(time, "hour", (float) hour);
        ReflectionHelpers.setField(time, "minute", (float) minute);
        clock.verifyPassword();
        return clock.passwordResult;
    }

    @Test
    public void changedPasscodeOpensTheClockAndTheOldOneNoLonger() {
        // Frames are held back so idling the looper does not keep redrawing the clock's hands.
        ShadowChoreographer.setPaused(true);
        // Stores 4:20 as the passcode before the clock screen is created and reads it.
        ClockLockActivity.savePassword((TimeLockApplication) app, ClockLockActivity.generateKey(4, 20));
        ActivityController<ClockLockActivity> clock = Robolectric.buildActivity(ClockLockActivity.class).setup();
        // The clock goes to the background, not away, so the same instance can resume after the
        // passcode change.
        clock.pause().stop();

        TimeSettingActivity s = settings();
        click(s, R.id.rl_changePassword);
        // The row starts the change screen through an intent; that intent is reused to build the
        // screen, so it gets the same extras.
        Intent change = shadowOf(s).getNextStartedActivity();
        assertEquals(TimeChangePasscodeActivity.class.getName(), change.getComponent().getClassName());
        TimeChangePasscodeActivity c = Robolectric.buildActivity(TimeChangePasscodeActivity.class, change).setup().get();
        ((NumberPicker) c.findViewById(R.id.np_hour)).setValue(7);
        ((NumberPicker) c.findViewById(R.id.np_minute)).setValue(35);
        // Saving both finishes the change screen and writes the picked hour and minute as ints.
        click(c, R.id.save_btn);
        assertTrue(c.isFinishing());
        assertEquals(7, prefs.getInt("hour", 0));
        assertEquals(35, prefs.getInt("minute", 0));

        // Resuming the clock must pick up 7:35: the old time 4:20 now gives -1 and the new one
        // gives 1.
        clock.restart().start().resume();
        assertEquals(-1, clockCheck(clock.get(), 4, 20));
        assertEquals(1, clockCheck(clock.get(), 7, 35));
    }

    /**
     * Night mode is a stored flag that screens built later also show. Face-down is refused until
     * an accelerometer exists. The fingerprint switch stays off without hardware.
     */
    @Test
    public void switchesNightModeFaceDownEqualAndFingerprint() {
        TimeSettingActivity s = settings();
        click(s, R.id.rlNightMode);
        assertTrue(prefs.getBoolean("isNightMode", false));
        assertEquals(View.VISIBLE, s.findViewById(R.id.viewNightMode).getVisibility());
        // A change-passcode screen built after the toggle also shows the overlay, so the flag is
        // read from preferences when a screen is created.
        TimeChangePasscodeActivity other = Robolectric.buildActivity(TimeChangePasscodeActivity.class).setup().get();
        assertEquals(View.VISIBLE, other.findViewById(R.id.viewNightMode).getVisibility());

        // no accelerometer: refused
        click(s, R.id.rlFaceDown);
        assertFalse(((SwitchCompat) s.findViewById(R.id.face_btn)).isChecked());
        assertFalse(prefs.getBoolean("faceDown", false));
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Accelerometer sensor is not"));

        click(s, R.id.rlEqual);
        assertTrue(prefs.getBoolean("needEqual", false));

        // no fingerprint hardware: switch disabled, the reason as a toast
        assertFalse(s.findViewById(R.id.finger_btn).isEnabled());
        click(s, R.id.rlFingerMode);
        assertEquals("Suitable FingerPrint hardware not detected in your phone", ShadowToast.getTextOfLatestToast());
        assertFalse(prefs.getBoolean("isFinger", false));

        // The accelerometer is registered only now, and a fresh settings screen is built to see
        // it.
        shadowOf(app.getSystemService(SensorManager.class)).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        TimeSettingActivity s2 = settings();
        click(s2, R.id.rlFaceDown);
        assertTrue(prefs.getBoolean("faceDown", false));
    }

    /**
     * The shake listener is registered while the switch is on and the screen is visible. It is
     * removed on stop, added back on resume, and removed when the switch is turned off.
     */
    @Test
    public void faceDownSensorFollowsTheSwitchAndTheScreen() {
        SensorManager sm = app.getSystemService(SensorManager.class);
        shadowOf(sm).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        ActivityController<TimeSettingActivity> c = Robolectric.buildActivity(TimeSettingActivity.class).setup();
        // The listener is read from the activity's field so that the sensor manager's
        // registrations can be compared against that exact object.
        SensorEventListener shake = ReflectionHelpers.getField(c.get(), "shakeListener");
        click(c.get(), R.id.rlFaceDown);
        assertTrue(shadowOf(sm).hasListener(shake));
        c.pause().stop();
        assertFalse(shadowOf(sm).hasListener(shake));
        c.restart().start().resume();
        assertTrue(shadowOf(sm).hasListener(shake));
        click(c.get(), R.id.rlFaceDown);
        assertFalse(prefs.getBoolean("faceDown", true));
        assertFalse(shadowOf(sm).hasListener(shake));
    }

    @Test
    public void anAppWithAStyledLabelCanBePicked() {
        // The label is given a bold span over all five characters; the stored name must still be
        // the plain text "Notes".
        SpannableString label = new SpannableString("Notes");
        label.setSpan(new StyleSpan(Typeface.BOLD), 0, 5, 0);
        Host.install(app, "com.example.notes", label);
        TimeSettingActivity s = settings();
        s.showAppPicker();
        pickApp("com.example.notes");
        assertEquals("Notes", prefs.getString("app_name", null));
        // 1 is the "another app" position, as in the face-down action list.
        assertEquals(1, prefs.getInt("selectedPos", -1));
    }

    /**
     * The action list has three items: 0 closes the app, 1 opens another app chosen from the
     * picker, and 2 opens a website entered in a dialog.
     */
    @Test
    public void faceDownActionCloseAppAnotherAppOrACheckedWebsite() {
        Host.install(app, "com.example.maps", "Maps");
        TimeSettingActivity s = settings();
        TextView action = s.findViewById(R.id.tvFDAction);

        click(s, R.id.rlFaceDownAction);
        // The picker opens as posted work after the list item is chosen, so the looper is idled
        // before the latest dialog is looked up.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        shadowOf(Looper.getMainLooper()).idle();
        pickApp("com.example.maps");
        assertEquals("com.example.maps", prefs.getString("Package_Name", null));
        assertEquals(1, prefs.getInt("selectedPos", -1));
        // The row shows the "another app" label followed by the picked app's label.
        assertEquals(app.getString(R.string.action_another_app) + "Maps", action.getText().toString());

        click(s, R.id.rlFaceDownAction);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog web = ShadowAlertDialog.getLatestAlertDialog();
        // The website dialog's custom view is the EditText itself.
        EditText url = (EditText) shadowOf(web).getView();
        url.setText("not a url");
        // An invalid entry shows a toast, and the dialog stays open with selectedPos still 1.
        web.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals("INVALID URL", ShadowToast.getTextOfLatestToast());
        assertTrue(web.isShowing());
        assertEquals(1, prefs.getInt("selectedPos", -1));
        url.setText("example.com");
        web.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals("http://example.com", prefs.getString("URL_Name", null));
        assertEquals(2, prefs.getInt("selectedPos", -1));

        click(s, R.id.rlFaceDownAction);
        // No idle follows this choice: closing the app is stored at once, with no follow-up
        // dialog.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        assertEquals(0, prefs.getInt("selectedPos", -1));
        assertEquals(app.getString(R.string.action_close_app), action.getText().toString());
    }

    @Test
    public void intervalRecoveryEmailQuestionRateAndHint() {
        // The question is written before the screen is built, since the screen reads it when
        // created.
        prefs.edit().putString("seq_question", "First pet?").commit();
        TimeSettingActivity s = settings();
        assertEquals("First pet?", ((TextView) s.findViewById(R.id.tvQue)).getText().toString());

        click(s, R.id.rl_interval);
        // Item 4 of the interval list is 20 seconds; it is stored as 20 and shown as "20 sec".
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(4);
        assertEquals(20, prefs.getInt("interval", 0));
        assertEquals("20 sec", ((TextView) s.findViewById(R.id.tvIntervalTime)).getText().toString());

        click(s, R.id.rl_recovery);
        Intent mailIntent = shadowOf(s).getNextStartedActivity();
        // The email screen is built from the intent the recovery row started.
        TimeSetEmailActivity mail = Robolectric.buildActivity(TimeSetEmailActivity.class, mailIntent).setup().get();
        ((EditText) mail.findViewById(R.id.editText1)).setText("me@example.com");
        click(mail, R.id.btn_next);
        assertTrue(mail.isFinishing());
        // The email screen's result is not delivered automatically, so the code it set is handed
        // back to the settings screen, which then shows the address.
        shadowOf(s).receiveResult(mailIntent, shadowOf(mail).getResultCode(), null);
        assertEquals("me@example.com", ((TextView) s.findViewById(R.id.textView5)).getText().toString());

        click(s, R.id.rl_rateApp);
        // The rate row opens the store page for this app's own package name.
        assertEquals("https://play.google.com/store/apps/details?id=" + app.getPackageName(),
                shadowOf(s).getNextStartedActivity().getDataString());
        click(s, R.id.rlHint);
        Dialog hint = ShadowDialog.getLatestDialog();
        assertTrue(hint.isShowing());
    }
}
