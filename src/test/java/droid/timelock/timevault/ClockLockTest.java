/*
 * Tests the clock-face lock screen under Robolectric, where the secret is a time set by dragging
 * the clock hands, and provides static helpers that ClockExtrasTest also uses. pauseFrames must
 * set the static app before any helper runs, and it pauses the Choreographer so redraws and
 * animations advance only inside play. Tests seed state through storeSecret or the "alarm"
 * preferences, open the screen with openClock, and enter times with enterTime, which drags hands
 * on a dial assumed centred at (140,140). Results are read from toasts, started intents, alert
 * dialogs and preferences, which covers first-run setup, unlocking, growing lock-outs that survive
 * a restart, and the forgot path.
 */
package droid.timelock.timevault;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import java.io.File;
import java.time.Duration;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

/** The clock lock screen: first run, unlock, lock-out, self-destruction, forgot. */
@RunWith(RobolectricTestRunner.class)
public class ClockLockTest {

    /**
     * Static so the static helpers, and ClockExtrasTest, can use it.
     */
    static Context app;

    @Before
    public void pauseFrames() {
        app = RuntimeEnvironment.getApplication();
        ShadowChoreographer.setPaused(true);
    }

    /**
     * Plays device time. When nothing moves, the clock reposts its redraw at once, so idle() never
     * ends; here each millisecond runs at most a few due tasks, which lets the frames in.
     */
    static void play(long ms) {
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        for (long t = 0; t < ms; t++) {
            ShadowSystemClock.advanceBy(Duration.ofMillis(1));
            // At most 20 tasks per millisecond, so a redraw that re-posts itself cannot stall the
            // loop.
            for (int i = 0; i < 20 && !looper.isIdle(); i++) {
                looper.runOneTask();
            }
        }
    }

    static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(app);
    }

    /** A user who went through the first run with secret time 3:20 and answer "Rex". */
    static void storeSecret() {
        prefs().edit().putBoolean("isFirstTime", false).putInt("hour", 3).putInt("minute", 20)
                .putString("seq_question", "Dog?").putString("seq_answer", "Rex").commit();
        // The stored key is made by generateKey, the same form the activity writes after a
        // successful first run.
        app.getSharedPreferences("passcode", 0).edit().putString("storedPassword", ClockLockActivity.generateKey(3, 20)).commit();
    }

    static ActivityController<ClockLockActivity> openClock() {
        ActivityController<ClockLockActivity> c = Robolectric.buildActivity(ClockLockActivity.class).setup();
        play(100);
        return c;
    }

    static void touch(View dial, int action, double degrees) {
        // Maps an angle measured clockwise from 12 o'clock onto a circle of radius 100, for
        // example 90 degrees gives sin 1 and cos 0, so the touch lands at (240,140), which is 3
        // o'clock.
        float x = 140 + (float) (100 * Math.sin(Math.toRadians(degrees)));
        float y = 140 - (float) (100 * Math.cos(Math.toRadians(degrees)));
        long now = SystemClock.uptimeMillis();
        MotionEvent e = MotionEvent.obtain(now, now, action, x, y, 0);
        dial.dispatchTouchEvent(e);
        e.recycle();
        play(20);
    }

    /** Drags a hand that lies at 12 o'clock to the given angle. */
    static void drag(Activity clock, double degrees) {
        View dial = clock.findViewById(R.id.clockBaseView);
        // The press starts at 12 o'clock, where the hand rests.
        touch(dial, MotionEvent.ACTION_DOWN, 0);
        touch(dial, MotionEvent.ACTION_MOVE, degrees);
        touch(dial, MotionEvent.ACTION_UP, degrees);
        play(400);
    }

    static void tapCentre(Activity clock) {
        // checkedPerformClick fails when the button is not shown or not enabled, so tapping during
        // a lock-out breaks the test.
        shadowOf((View) clock.findViewById(R.id.clockCenterButton)).checkedPerformClick();
        play(400);
    }

    /** In time editing (hands at 0:00): the minute hand first, then the hour hand, then the centre. */
    static void enterTime(Activity clock, int hour, int minute) {
        if (minute != 0) {
            // Six degrees per minute, for example 20 minutes gives 120 degrees. A zero value is
            // skipped because the hand already lies at 12.
            drag(clock, minute * 6);
        }
        if (hour != 0) {
            // Thirty degrees per hour, for example 3 gives 90 degrees.
            drag(clock, hour * 30);
        }
        tapCentre(clock);
    }

    static String nextStarted(Activity a) {
        Intent i = shadowOf(a).getNextStartedActivity();
        // Returns null when nothing was started, which lets tests assert that no screen opened.
        return i == null ? null : i.getComponent().getClassName();
    }

    static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void firstRunAsksPasswordQuestionEmailThenTheTimeTwice() throws Exception {
        ActivityController<ClockLockActivity> clockController = openClock();
        ClockLockActivity clock = clockController.get();
        // Fresh preferences have no "isFirstTime" entry, so the clock first asks for a password
        // setup screen for result.
        Intent setPassword = shadowOf(clock).getNextStartedActivityForResult().intent;
        assertEquals(TimeStartSetPasswordActivity.class.getName(), setPassword.getComponent().getClassName());
        File bg = new File(app.getFilesDir(), "lock_bg.jpg");
        // The lock background file is written off the main thread, so the test polls for up to two
        // seconds.
        for (int i = 0; i < 200 && bg.length() == 0; i++) {
            Thread.sleep(10);
        }
        assertTrue(bg.length() > 0);
        clockController.pause().stop();

        TimeStartSetPasswordActivity start = Robolectric.buildActivity(TimeStartSetPasswordActivity.class, setPassword).setup().get();
        ((EditText) start.findViewById(R.id.new_pwd)).setText("1234");
        ((EditText) start.findViewById(R.id.repeat_pwd)).setText("1243");
        start.findViewById(R.id.create_btn).performClick();
        // The repeat "1243" differs from "1234", so nothing is saved.
        assertEquals("Please reEnter Correct Password", toast());
        ((EditText) start.findViewById(R.id.repeat_pwd)).setText("1234");
        start.findViewById(R.id.create_btn).performClick();
        play(1000);
        // After a matching pair and a second of play, the question and answer section is shown.
        assertEquals(View.VISIBLE, start.findViewById(R.id.llOp2).getVisibility());
        ((EditText) start.findViewById(R.id.et_que)).setText("Dog?");
        ((EditText) start.findViewById(R.id.et_ans)).setText("Rex");
        start.findViewById(R.id.save_btn).performClick();
        assertTrue(start.isFinishing());
        assertEquals("1234", prefs().getString("mpass", null));
        assertEquals("Dog?", prefs().getString("seq_question", null));
        assertEquals("Rex", prefs().getString("seq_answer", null));

        // Returning the setup screen's result makes the clock start the email screen next.
        shadowOf(clock).receiveResult(setPassword, Activity.RESULT_OK, shadowOf(start).getResultIntent());
        Intent email = shadowOf(clock).getNextStartedActivity();
        assertEquals(TimeSetEmailActivity.class.getName(), email.getComponent().getClassName());
        TimeSetEmailActivity mail = Robolectric.buildActivity(TimeSetEmailActivity.class, email).setup().get();
        ((EditText) mail.findViewById(R.id.editText1)).setText("not-a-mail");
        mail.findViewById(R.id.btn_next).performClick();
        assertFalse(mail.isFinishing());
        assertEquals("Please enter valid mail address", toast());
        ((EditText) mail.findViewById(R.id.editText1)).setText("me@example.org");
        mail.findViewById(R.id.btn_next).performClick();
        assertTrue(mail.isFinishing());
        assertEquals("me@example.org", prefs().getString("regEmail", null));

        // Brings the clock back to the foreground for the time entry.
        clockController.restart().start().resume();
        play(400);
        // The first entry asks for a repeat, and the matching second entry stores the key and
        // opens the main screen. The key is checked after pause.
        enterTime(clock, 3, 20);
        assertEquals(clock.getString(R.string.clock_password_repeat), toast());
        enterTime(clock, 3, 20);
        assertEquals(clock.getString(R.string.clock_password_success), toast());
        assertEquals(TimeMainActivity.class.getName(), nextStarted(clock));
        clockController.pause();
        assertEquals(ClockLockActivity.generateKey(3, 20), app.getSharedPreferences("passcode", 0).getString("storedPassword", null));
    }

    @Test
    public void firstRunMismatchAsksForTheTimeAgain() {
        // With "isFirstTime" false but no stored key, the clock skips the password screens and
        // asks for the time at once.
        prefs().edit().putBoolean("isFirstTime", false).commit();
        ActivityController<ClockLockActivity> controller = openClock();
        ClockLockActivity clock = controller.get();
        assertEquals(clock.getString(R.string.clock_password_require), toast());
        enterTime(clock, 3, 20);
        // 4:20 does not match the first entry, so the clock asks again and stores nothing. It then
        // needs 4:20 twice.
        enterTime(clock, 4, 20);
        assertEquals(clock.getString(R.string.clock_password_retry), toast());
        assertEquals("", app.getSharedPreferences("passcode", 0).getString("storedPassword", ""));
        enterTime(clock, 4, 20);
        assertEquals(clock.getString(R.string.clock_password_repeat), toast());
        enterTime(clock, 4, 20);
        controller.pause();
        assertEquals(ClockLockActivity.generateKey(4, 20), app.getSharedPreferences("passcode", 0).getString("storedPassword", null));
    }

    @Test
    public void theStoredTimeUnlocksAndAnotherTimeFails() {
        storeSecret();
        ClockLockActivity clock = openClock().get();
        // Tapping the centre switches the hands into time editing before any entry.
        tapCentre(clock);
        enterTime(clock, 4, 20);
        assertEquals(clock.getString(R.string.clock_password_fail), toast());
        assertNull(nextStarted(clock));
        enterTime(clock, 3, 20);
        assertEquals(TimeMainActivity.class.getName(), nextStarted(clock));
    }

    @Test
    public void thirdWrongTimeLocksOutForSixtySecondsAcrossARestart() {
        storeSecret();
        ActivityController<ClockLockActivity> controller = openClock();
        ClockLockActivity clock = controller.get();
        tapCentre(clock);
        // Three wrong times in a row start the first lock-out.
        enterTime(clock, 1, 0);
        enterTime(clock, 2, 0);
        enterTime(clock, 4, 0);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(String.format(clock.getString(R.string.clock_password_hacker_protection), 60),
                shadowOf(dialog).getMessage().toString());
        assertFalse(clock.findViewById(R.id.clockCenterButton).isEnabled());
        assertEquals(View.VISIBLE, clock.findViewById(R.id.hackerBlock).getVisibility());
        // The countdown shows seconds left, and after the little play time that has passed, more
        // than 50 remain.
        assertTrue(Integer.parseInt(text(clock, R.id.hackerBlock)) > 50);
        // The lock-out is kept in the "alarm" preferences, so a new instance stays blocked.
        controller.pause().stop().destroy();

        ClockLockActivity again = openClock().get();
        assertFalse(again.findViewById(R.id.clockCenterButton).isEnabled());
        assertEquals(View.VISIBLE, again.findViewById(R.id.hackerBlock).getVisibility());
        assertEquals(3, app.getSharedPreferences("alarm", 0).getInt("passwordAttemptCount4Delay", 0));
    }

    @Test
    public void laterLockOutsLastTwoFourThenTenMinutes() {
        storeSecret();
        // Seeded counts 3 to 6 plus one more wrong entry give lock-outs of 120, 240 and 600
        // seconds, then 600 again, so the length stops growing at 600.
        int[] expected = {120, 240, 600, 600};
        for (int i = 0; i < expected.length; i++) {
            // the previous lock-out is over: the screen's saved counters with an expired date
            app.getSharedPreferences("alarm", 0).edit().putInt("passwordAttemptCount4Delay", 3 + i)
                    .putLong("passwordAttemptDate4Delay", 0).commit();
            ActivityController<ClockLockActivity> controller = openClock();
            tapCentre(controller.get());
            enterTime(controller.get(), 5, 0);
            assertEquals(String.format(controller.get().getString(R.string.clock_password_hacker_protection), expected[i]),
                    shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
            controller.pause().stop().destroy();
        }
    }

    @Test
    public void forgotButtonAndTenPastTenOpenTheResetScreen() {
        storeSecret();
        ClockLockActivity clock = openClock().get();
        clock.findViewById(R.id.btn_setfrgt).performClick();
        Intent reset = shadowOf(clock).getNextStartedActivity();
        assertEquals(TimeResetActivity.class.getName(), reset.getComponent().getClassName());
        tapCentre(clock);
        // 10:10 on the dial opens the reset screen too, just like the forgot button.
        enterTime(clock, 10, 10);
        play(400);
        assertEquals(TimeResetActivity.class.getName(), nextStarted(clock));

        TimeResetActivity screen = Robolectric.buildActivity(TimeResetActivity.class, reset).setup().get();
        assertEquals("Dog?", text(screen, R.id.tvQue));
        ((EditText) screen.findViewById(R.id.et_ans)).setText("Max");
        screen.findViewById(R.id.save_btn).performClick();
        assertEquals("Wrong answer", text(screen, R.id.textView1));
        ((EditText) screen.findViewById(R.id.et_ans)).setText(" rex ");
        screen.findViewById(R.id.save_btn).performClick();
        assertEquals("Your passcode time is 03:20", text(screen, R.id.textView1));
    }
}
