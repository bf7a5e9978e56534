/*
 * Robolectric tests for the pattern lock screen in create and compare modes. They are driven
 * through the Draw helper, which fakes finger strokes on the 3x3 grid and idles the main looper
 * until background results arrive. The tests cover creating a pattern from the app list, refusing
 * short or mismatched patterns, the wrong-try limit, the forgot-pattern path through the
 * security-question reset screen, and fingerprint mode without an enrolled finger. Stored patterns
 * are read and set through Settings.Security.
 */
package droid.applock.lockpattern;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.KeyguardManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import droid.timelock.timevault.R;
import droid.timelock.timevault.TimeResetActivity;
import java.time.Duration;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowFingerprintManager;
import org.robolectric.shadows.ShadowToast;
import velrezo.applock.AppLockUtils;
import velrezo.applock.TimeListApplicationActivity;

/** Pattern create, the pattern screen's rules, forgot pattern. */
@RunWith(RobolectricTestRunner.class)
public class PatternLockTest {
    private Application app;
    private SharedPreferences prefs;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
        // Every test starts with "isSelfie" stored as false.
        prefs.edit().putBoolean("isSelfie", false).commit();
    }

    private TimeLockPatternActivity open(Intent intent) {
        // setup() takes the activity through create, start, resume and visible, so its views can
        // be drawn on.
        return Robolectric.buildActivity(TimeLockPatternActivity.class, intent).setup().get();
    }

    private Button confirm(Activity a) {
        return a.findViewById(R.id.alp_42447968_button_confirm);
    }

    @Test
    public void firstUseOfTheListCreatesAPatternAndStoresIt() {
        TimeListApplicationActivity list = Robolectric.buildActivity(TimeListApplicationActivity.class).setup().get();
        // On first use, the list is expected to start the pattern screen in create mode with
        // request code 1231.
        ShadowActivity.IntentForResult create = shadowOf(list).getNextStartedActivityForResult();
        assertEquals(TimeLockPatternActivity.CREATE_PATTERN_ACTION, create.intent.getAction());
        assertEquals(1231, create.requestCode);

        TimeLockPatternActivity lock = open(create.intent);
        assertEquals(app.getString(R.string.alp_42447968_msg_draw_an_unlock_pattern), Draw.info(lock));
        assertFalse(confirm(lock).isEnabled());
        // Cells 0, 1, 2 and 5 are the top row followed by the middle of the right column; four
        // dots meet the minimum.
        Draw.pattern(lock, 0, 1, 2, 5);
        // The confirm button is enabled only after the background result, so the test idles until
        // then.
        Draw.until(() -> confirm(lock).isEnabled());
        assertEquals(app.getString(R.string.alp_42447968_msg_pattern_recorded), Draw.info(lock));
        // The first press moves to the confirm step, where the same button reads Confirm and is
        // disabled again.
        confirm(lock).performClick(); // Continue
        assertEquals(app.getString(R.string.alp_42447968_cmd_confirm), confirm(lock).getText().toString());
        assertFalse(confirm(lock).isEnabled());
        Draw.pattern(lock, 0, 1, 2, 5);
        Draw.until(() -> confirm(lock).isEnabled());
        confirm(lock).performClick(); // Confirm
        assertTrue(lock.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(lock).getResultCode());
        // The pattern is stored as its cell numbers written as characters.
        assertArrayEquals("0125".toCharArray(), Settings.Security.getPattern(app));

        // Handing the result back to the list should record pattern mode and clear passSet, and
        // the list stays open.
        shadowOf(list).receiveResult(create.intent, Activity.RESULT_OK, shadowOf(lock).getResultIntent());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(prefs.getBoolean("isPattern", false));
        assertFalse(prefs.getBoolean("passSet", true));
        assertFalse(list.isFinishing());
    }

    @Test
    public void createRefusesTooFewDotsAndADifferentSecondPattern() {
        TimeLockPatternActivity lock = open(new Intent(TimeLockPatternActivity.CREATE_PATTERN_ACTION, null, app,
                TimeLockPatternActivity.class));
        // Three dots are refused at once, and the button stays disabled.
        Draw.pattern(lock, 0, 1, 2);
        assertEquals("Connect at least 4 dots", Draw.info(lock));
        assertFalse(confirm(lock).isEnabled());

        Draw.pattern(lock, 0, 1, 2, 5);
        Draw.until(() -> confirm(lock).isEnabled());
        confirm(lock).performClick();
        // A different second pattern, the bottom row then the middle right, returns to the redraw
        // prompt, and nothing is stored.
        Draw.pattern(lock, 6, 7, 8, 5);
        Draw.until(() -> Draw.info(lock).equals(app.getString(R.string.alp_42447968_msg_redraw_pattern_to_confirm)));
        assertFalse(confirm(lock).isEnabled());
        assertNull(Settings.Security.getPattern(app));
        assertFalse(lock.isFinishing());
        // a refused result sends the list away with a toast
        TimeListApplicationActivity list = Robolectric.buildActivity(TimeListApplicationActivity.class).setup().get();
        // A cancelled create result makes the list show a toast and finish.
        shadowOf(list).receiveResult(shadowOf(list).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertEquals("Must Create a pattern for your app lock", ShadowToast.getTextOfLatestToast());
        assertTrue(list.isFinishing());
    }

    @Test
    public void compareSaysTryAgainAndGoesHomeAtTheMaximumTries() {
        // A pattern is stored first so that compare mode has something to check against.
        Settings.Security.setPattern(app, "0125".toCharArray());
        Intent intent = new Intent(TimeLockPatternActivity.COMPARE_PATTERN_ACTION, null, app, TimeLockPatternActivity.class);
        intent.putExtra("packName", "com.example.locked");
        intent.putExtra("isFromLock", true);
        TimeLockPatternActivity lock = open(intent);
        assertEquals(app.getString(R.string.alp_42447968_msg_draw_pattern_to_unlock), Draw.info(lock));
        // Each of the four wrong tries shows the try-again message, and the one-second idle clears
        // the drawing before the next stroke.
        for (int i = 1; i <= 4; i++) {
            Draw.pattern(lock, 0, 3, 6, 7);
            Draw.until(() -> Draw.info(lock).equals(app.getString(R.string.alp_42447968_msg_try_again)));
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); // the wrong pattern is cleared
            assertFalse(lock.isFinishing());
        }
        // The fifth wrong try ends the screen with a toast, the home screen, result code 2, and no
        // ACTION_REMOVE_PACKAGE broadcast.
        Draw.pattern(lock, 0, 3, 6, 7);
        Draw.until(lock::isFinishing);
        assertEquals("Maximum Try Over", ShadowToast.getTextOfLatestToast());
        assertTrue(shadowOf(lock).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));
        assertEquals(2, shadowOf(lock).getResultCode());
        assertTrue(shadowOf(app).getBroadcastIntents().stream()
                .noneMatch(b -> AppLockUtils.ACTION_REMOVE_PACKAGE.equals(b.getAction())));
    }

    @Test
    public void forgotPatternOpensResetWhoseRightAnswerCreatesANewPattern() {
        Settings.Security.setPattern(app, "0125".toCharArray());
        prefs.edit().putString("seq_question", "First pet?").putString("seq_answer", "Rex").commit();
        // The reset screen is reached through a PendingIntent passed in the forgot-pattern extra.
        Intent reset = new Intent(app, TimeResetActivity.class).putExtra("isFromReset", true);
        Intent intent = new Intent(TimeLockPatternActivity.COMPARE_PATTERN_ACTION, null, app, TimeLockPatternActivity.class)
                .putExtra("packName", "com.example.locked").putExtra("isFromLock", true)
                .putExtra(TimeLockPatternActivity.EXTRA_PENDING_INTENT_FORGOT_PATTERN,
                        PendingIntent.getActivity(app, 12345, reset, PendingIntent.FLAG_CANCEL_CURRENT));
        TimeLockPatternActivity lock = open(intent);
        // With that extra set, the confirm button is labelled Forgot pattern, and pressing it
        // finishes the lock screen and starts the reset screen.
        assertEquals(app.getString(R.string.alp_42447968_cmd_forgot_pattern), confirm(lock).getText().toString());
        confirm(lock).performClick();
        assertTrue(lock.isFinishing());
        Intent sent = shadowOf(app).getNextStartedActivity();
        assertEquals(TimeResetActivity.class.getName(), sent.getComponent().getClassName());

        TimeResetActivity screen = Robolectric.buildActivity(TimeResetActivity.class, sent).setup().get();
        assertEquals("First pet?", ((TextView) screen.findViewById(R.id.tvQue)).getText().toString());
        EditText answer = screen.findViewById(R.id.et_ans);
        // A wrong answer shows an error and starts nothing. The later "  rex " is accepted, so the
        // check trims spaces and ignores case.
        answer.setText("cat");
        screen.findViewById(R.id.save_btn).performClick();
        assertEquals("Wrong answer", ((TextView) screen.findViewById(R.id.textView1)).getText().toString());
        assertNull(shadowOf(screen).getNextStartedActivity());
        answer.setText("  rex ");
        screen.findViewById(R.id.save_btn).performClick();
        ShadowActivity.IntentForResult create = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(TimeLockPatternActivity.CREATE_PATTERN_ACTION, create.intent.getAction());

        // Drawing the new pattern twice, with a confirm press after each, creates it and replaces
        // 0125.
        TimeLockPatternActivity fresh = open(create.intent);
        for (int i = 0; i < 2; i++) {
            Draw.pattern(fresh, 2, 4, 6, 7);
            Draw.until(() -> confirm(fresh).isEnabled());
            confirm(fresh).performClick();
        }
        assertArrayEquals("2467".toCharArray(), Settings.Security.getPattern(app));
        // After the create result, the reset screen records pattern mode, clears passSet and
        // finishes.
        shadowOf(screen).receiveResult(create.intent, Activity.RESULT_OK, shadowOf(fresh).getResultIntent());
        assertTrue(prefs.getBoolean("isPattern", false));
        assertFalse(prefs.getBoolean("passSet", true));
        assertTrue(screen.isFinishing());
    }

    /** With a secure lock screen but no fingerprint, the screen says so and the pattern still unlocks. */
    @Test
    public void fingerprintOnWithoutAnEnrolledFingerprintLeavesThePatternToUnlock() {
        // Fingerprint is turned on in the preferences, and the hardware, a secure keyguard and the
        // permission are all faked, but no fingerprint is enrolled.
        prefs.edit().putBoolean("isFinger", true).commit();
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_FINGERPRINT, true);
        ((ShadowFingerprintManager) Shadow.extract(app.getSystemService(FingerprintManager.class))).setIsHardwareDetected(true);
        shadowOf(app.getSystemService(KeyguardManager.class)).setIsKeyguardSecure(true);
        shadowOf(app).grantPermissions(Manifest.permission.USE_FINGERPRINT);
        Settings.Security.setPattern(app, "0125".toCharArray());
        TimeLockPatternActivity lock = open(new Intent(TimeLockPatternActivity.COMPARE_PATTERN_ACTION, null, app,
                TimeLockPatternActivity.class).putExtra("packName", "com.example.locked").putExtra("isFromLock", true));
        // The missing enrollment is reported by a toast as soon as the screen opens.
        assertEquals("Register at least one fingerprint in Settings", ShadowToast.getTextOfLatestToast());
        // Drawing the stored pattern still finishes the screen with RESULT_OK.
        Draw.pattern(lock, 0, 1, 2, 5);
        Draw.until(lock::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(lock).getResultCode());
    }
}
