/*
 * Covers PIN setup and entry through the digit buttons, the Wi-Fi and Bluetooth locks that switch
 * a radio off until the right PIN or pattern, FingerprintHelper's callbacks and cancellation
 * signal, and the app-lock settings screen. Every test writes isSelfie false and sets up a home
 * screen first. A lock screen is either built from the intent recorded on the shadow application,
 * or built with no intent after the guard's static lockedPackage is set directly. Results are read
 * from preferences, radio state, the last broadcast and the next started activity or service.
 */
package velrezo.applock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.hardware.fingerprint.FingerprintManager;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.accessibility.AccessibilityEvent;
import android.widget.TextView;
import droid.applock.lockpattern.Draw;
import droid.applock.lockpattern.TimeLockPatternActivity;
import droid.timelock.timevault.FingerprintHelper;
import droid.timelock.timevault.R;
import droid.timelock.timevault.TimeAppIntruderActivity;
import droid.timelock.timevault.TimeCoverActivity;
import droid.timelock.timevault.TimeIntruderSettingActivity;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowFingerprintManager;

/** PIN, Wi-Fi/Bluetooth lock, fingerprint, app-lock settings (forgot pattern: PatternLockTest). */
@RunWith(RobolectricTestRunner.class)
public class AppLockPinTest {
    private static final String MAIL = "com.example.mail";
    /**
     * Button ids indexed by the digit they type, so DIGITS[c - '0'] maps the character '7' to
     * R.id.r7.
     */
    private static final int[] DIGITS = {R.id.r0, R.id.r1, R.id.r2, R.id.r3, R.id.r4, R.id.r5, R.id.r6, R.id.r7, R.id.r8, R.id.r9};
    private Application app;
    private SharedPreferences prefs;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
        prefs.edit().putBoolean("isSelfie", false).commit();
        Host.home(app);
    }

    /**
     * Clicks one digit button per character; any character outside '0' to '9' gives an index
     * outside 0..9, e.g. ' ' - '0' = -16, and throws ArrayIndexOutOfBoundsException.
     */
    private static void press(Activity a, String digits) {
        for (char c : digits.toCharArray()) {
            a.findViewById(DIGITS[c - '0']).performClick();
        }
    }

    private static String message(Activity a) {
        // Reads the prompt TextView the PIN screens use for messages such as Confirm Passcode and
        // Wrong Passcode.
        return ((TextView) a.findViewById(R.id.lock_textView1)).getText().toString();
    }

    private Intent nextStarted() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100)); // the receiver checks again after 1 s
        // Returns null when nothing was started within that window.
        return shadowOf(app).getNextStartedActivity();
    }

    /**
     * Entering 1234, then a mismatching 5678, then 1234 again stores 1234: after a mismatch the
     * first entry is kept, so one more matching entry is enough. With isPattern unset, the
     * accessibility service then opens the PIN lock for Mail, which stays open on a wrong PIN and
     * on the right one finishes and drops Mail from the service's in-memory collection.
     */
    @Test
    public void pinIsSetTwiceAndThenUnlocksALockedWindow() {
        TimeSetAppPwdActivity set = Robolectric.buildActivity(TimeSetAppPwdActivity.class).setup().get();
        press(set, "1234");
        assertEquals("Confirm Passcode", message(set));
        press(set, "5678");
        assertEquals("Wrong Match", message(set));
        assertFalse(prefs.contains("password"));
        press(set, "1234");
        assertEquals("1234", prefs.getString("password", null));
        assertEquals(Activity.RESULT_OK, shadowOf(set).getResultCode());
        assertTrue(set.isFinishing());

        new LockedPackagesLoader(app).setLocked(MAIL, 1);
        WindowChangeDetectingService access = Robolectric.buildService(WindowChangeDetectingService.class).create().get();
        access.onServiceConnected();
        AccessibilityEvent event = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED);
        event.setPackageName(MAIL);
        // Clears earlier starts so the next started activity is the one the accessibility event
        // causes.
        shadowOf(app).clearNextStartedActivities();
        access.onAccessibilityEvent(event);
        Intent shown = shadowOf(app).getNextStartedActivity();
        assertEquals(TimeAppLockActivity.class.getName(), shown.getComponent().getClassName());
        TimeAppLockActivity lock = Robolectric.buildActivity(TimeAppLockActivity.class, shown).setup().get();
        press(lock, "0000");
        assertEquals("Wrong Passcode", message(lock));
        assertFalse(lock.isFinishing());
        assertTrue(WindowChangeDetectingService.lockedPackages.contains(MAIL));
        press(lock, "1234");
        assertTrue(lock.isFinishing());
        assertFalse(WindowChangeDetectingService.lockedPackages.contains(MAIL));
    }

    /**
     * With the guard's static lockedPackage set to Mail and no intent extras, the right PIN makes
     * the latest broadcast a remove action naming Mail; on a second lock screen the close button
     * goes to the home screen and finishes.
     */
    @Test
    public void pinLockFromTheGuardSendsTheOneRemoveActionAndCloseGoesHome() {
        prefs.edit().putString("password", "4321").commit();
        // Set directly rather than through the guard, since the PIN screen reads this static field
        // to know which package to release.
        TimeMyAppLockService.lockedPackage = MAIL;
        TimeAppLockActivity lock = Robolectric.buildActivity(TimeAppLockActivity.class).setup().get();
        press(lock, "4321");
        // Takes the most recent broadcast, so the remove action must be the last one the PIN entry
        // sends.
        Intent removed = shadowOf(app).getBroadcastIntents().get(shadowOf(app).getBroadcastIntents().size() - 1);
        assertEquals(AppLockUtils.ACTION_REMOVE_PACKAGE, removed.getAction());
        assertEquals(MAIL, removed.getStringExtra("packName"));

        TimeAppLockActivity other = Robolectric.buildActivity(TimeAppLockActivity.class).setup().get();
        other.findViewById(R.id.rClose).performClick();
        assertTrue(shadowOf(other).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));
        assertTrue(other.isFinishing());
    }

    /**
     * With wifiLock on, Wi-Fi switched on is turned off again and the PIN lock opens with the
     * wifiLock extra. The right PIN turns Wi-Fi back on and clears wifiDisabled, the next
     * switch-on is let through, and a switch-off sets wifiDisabled again.
     */
    @Test
    public void wifiSwitchedOnWhileLockedGoesOffUntilThePinIsRight() {
        prefs.edit().putBoolean("wifiLock", true).putString("password", "1234").commit();
        WifiManager wifi = app.getSystemService(WifiManager.class);
        // The state broadcast is sent by hand below; enabling the radio first means the receiver
        // finds Wi-Fi on when it acts.
        wifi.setWifiEnabled(true);
        app.sendBroadcast(new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION)
                .putExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_ENABLED));
        // The receiver acts about a second after the broadcast, so nextStarted idles past that
        // delay before the radio state is read.
        Intent shown = nextStarted();
        assertFalse(wifi.isWifiEnabled());
        assertEquals(TimeAppLockActivity.class.getName(), shown.getComponent().getClassName());
        assertTrue(shown.getBooleanExtra("wifiLock", false));

        TimeAppLockActivity lock = Robolectric.buildActivity(TimeAppLockActivity.class, shown).setup().get();
        press(lock, "1234");
        assertTrue(wifi.isWifiEnabled());
        assertFalse(prefs.getBoolean("wifiDisabled", true));
        app.sendBroadcast(new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION)
                .putExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_ENABLED));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        assertTrue(wifi.isWifiEnabled()); // the unlocked switch-on goes through
        app.sendBroadcast(new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION)
                .putExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_DISABLED));
        // The switch-off is handled without that delay, so a plain idle of tasks due now is enough
        // here.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(prefs.getBoolean("wifiDisabled", false)); // locked again once off
    }

    /**
     * Bluetooth turning on with btLock and pattern mode set is switched off and opens the pattern
     * screen for com.bt, titled Bluetooth with its own icon; the right pattern turns Bluetooth on
     * and clears btDisabled. Wi-Fi, with wifiLock off, is then left on and no screen opens.
     */
    @Test
    public void bluetoothLockOpensThePatternScreenAndTheRightPatternTurnsItOn() {
        prefs.edit().putBoolean("btLock", true).putBoolean("isPattern", true).commit();
        droid.applock.lockpattern.Settings.Security.setPattern(app, "0125".toCharArray());
        BluetoothAdapter bt = BluetoothAdapter.getDefaultAdapter();
        // The adapter is already on before the TURNING_ON broadcast, so the later assertion shows
        // the receiver switched it off.
        shadowOf(bt).setEnabled(true);
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_TURNING_ON));
        Intent shown = nextStarted();
        assertFalse(bt.isEnabled());
        assertEquals(TimeLockPatternActivity.COMPARE_PATTERN_ACTION, shown.getAction());
        assertEquals("com.bt", shown.getStringExtra("packName"));

        TimeLockPatternActivity lock = Robolectric.buildActivity(TimeLockPatternActivity.class, shown).setup().get();
        // The title is filled in after setup, so the test waits for it to read Bluetooth.
        Draw.until(() -> "Bluetooth".equals(((TextView) lock.findViewById(R.id.tvAppName)).getText().toString()));
        assertNotNull(lock.findViewById(R.id.ivAppIcon).getBackground()); // the Bluetooth icon, not an app's
        Draw.pattern(lock, 0, 1, 2, 5);
        Draw.until(lock::isFinishing);
        assertTrue(bt.isEnabled());
        assertFalse(prefs.getBoolean("btDisabled", true));

        prefs.edit().putBoolean("wifiLock", false).commit(); // an unlocked radio is left alone
        WifiManager wifi = app.getSystemService(WifiManager.class);
        wifi.setWifiEnabled(true);
        app.sendBroadcast(new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION)
                .putExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_ENABLED));
        assertEquals(null, nextStarted());
        assertTrue(wifi.isWifiEnabled());
    }

    /**
     * Makes fingerprint authentication possible in the shadow (feature declared, hardware present,
     * one print enrolled), then checks that the helper passes a failure and then a success on to
     * its callback in that order, that stopAuth cancels its cancellation signal and that resetAuth
     * puts an uncanceled one in its place.
     */
    @Test
    public void fingerprintHelperForwardsSuccessAndFailure() {
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_FINGERPRINT, true);
        FingerprintManager manager = app.getSystemService(FingerprintManager.class);
        ShadowFingerprintManager finger = Shadow.extract(manager);
        finger.setIsHardwareDetected(true);
        finger.setDefaultFingerprints(1);
        List<String> calls = new ArrayList<>();
        FingerprintHelper helper = new FingerprintHelper(app);
        // The second argument is passed as null; outcomes arrive only through the callback,
        // recorded in order in calls.
        helper.startAuth(manager, null, new FingerprintHelper.Callback() {
            @Override
            public void onAuthenticateFailed() {
                calls.add("failed");
            }

            @Override
            public void onAuthenticated() {
                calls.add("unlocked");
            }
        });
        // Each shadow call delivers its outcome before returning, so the list is checked right
        // after it with no idling.
        finger.authenticationFails();
        assertEquals(List.of("failed"), calls);
        finger.authenticationSucceeds();
        assertEquals(List.of("failed", "unlocked"), calls);
        helper.stopAuth();
        assertTrue(helper.cancellationSignal.isCanceled()); // kept, not cleared: TLPA tests it for null
        helper.resetAuth();
        assertFalse(helper.cancellationSignal.isCanceled());
    }

    /**
     * Each of the six rows opens its screen in array order. Results from the pattern and PIN
     * screens switch isPattern on and off, and the immediately, stealth, pause and accessibility
     * switches write their preferences and send the guard a stop or reload broadcast.
     */
    @Test
    public void settingsOpenTheAppLockScreensAndSetThePrefsTheLockReads() {
        TimeApplockSettingActivity screen = Robolectric.buildActivity(TimeApplockSettingActivity.class).setup().get();
        int[] rows = {R.id.rl_pin, R.id.rl_pattern, R.id.rl_cover, R.id.rl_intruder_setting, R.id.rl_intruders, R.id.rl_background};
        Class<?>[] screens = {TimeSetAppPwdActivity.class, TimeLockPatternActivity.class, TimeCoverActivity.class,
                TimeIntruderSettingActivity.class, TimeAppIntruderActivity.class, TimeBackGroundsActivity.class};
        Intent[] started = new Intent[rows.length];
        for (int i = 0; i < rows.length; i++) {
            screen.findViewById(rows[i]).performClick();
            started[i] = shadowOf(screen).getNextStartedActivity();
            assertEquals(screens[i].getName(), started[i].getComponent().getClassName());
        }
        // Opened from settings, the backgrounds screen carries no fromLock extra, unlike when the
        // lock screen opens it.
        assertFalse(started[5].hasExtra("fromLock"));
        // Results reach the settings screen through receiveResult, matched by the intent that
        // started each screen.
        shadowOf(screen).receiveResult(started[1], Activity.RESULT_OK, null);
        assertTrue(prefs.getBoolean("isPattern", false));
        assertFalse(prefs.getBoolean("passSet", true)); // the app list does not ask for a new pattern
        shadowOf(screen).receiveResult(started[0], Activity.RESULT_OK, null);
        assertFalse(prefs.getBoolean("isPattern", true));

        // immediately reads false after one click, so that switch starts on; stealthMode starts
        // off and reads true after one.
        screen.findViewById(R.id.sw_immediately).performClick();
        screen.findViewById(R.id.stealth_btn).performClick();
        assertFalse(prefs.getBoolean("immediately", true));
        assertTrue(prefs.getBoolean("stealthMode", false));
        // Mail is locked first so that there is something to guard when pause is turned off below,
        // which starts the guard service.
        new LockedPackagesLoader(app).setLocked(MAIL, 1);
        screen.findViewById(R.id.sw_frozen).performClick();
        assertTrue(prefs.getBoolean("isFrozen", false));
        assertEquals(AppLockUtils.ACTION_STOP_SERVICE, last());
        screen.findViewById(R.id.sw_frozen).performClick();
        assertEquals(AppLockUtils.ACTION_RELOAD_LOCKS, last());
        assertEquals(TimeMyAppLockService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        screen.findViewById(R.id.sw_access).performClick();
        assertTrue(prefs.getBoolean("isAccess", false));
        assertEquals(AppLockUtils.ACTION_STOP_SERVICE, last());
        // The polling service runs only while pause and accessibility are both off.
        shadowOf(app).clearStartedServices();
        // Trace: pause is off and accessibility on; the three pause clicks end with pause on, so
        // turning accessibility off still leaves one of the two on, which sends stop and starts no
        // service.
        screen.findViewById(R.id.sw_frozen).performClick();
        screen.findViewById(R.id.sw_frozen).performClick();
        screen.findViewById(R.id.sw_frozen).performClick();
        screen.findViewById(R.id.sw_access).performClick();
        assertEquals(AppLockUtils.ACTION_STOP_SERVICE, last());
        assertNull(shadowOf(app).getNextStartedService());
    }

    /**
     * Action of the most recent broadcast; with none sent, get(-1) throws
     * IndexOutOfBoundsException.
     */
    private String last() {
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        return sent.get(sent.size() - 1).getAction();
    }
}
