/*
 * Tests the clock lock screen's side features under Robolectric, reusing ClockLockTest's static
 * helpers for opening the clock, playing time and dragging hands. One test enables
 * self-destruction, then checks that a fifth wrong time clears the passcode, the vault rows and
 * their files. Another shows the privacy policy loading a remote page when connected and the
 * bundled asset plus a toast when offline. A third checks that the dots bar schedules its ticks
 * only while attached and that the loading dialog closes with its screen. The last follows the
 * decoy alarm from the alarm hand through AlarmService, AlarmManager and AlarmReceiver to a
 * notification and back out.
 */
package droid.timelock.timevault;

import static droid.timelock.timevault.ClockLockTest.drag;
import static droid.timelock.timevault.ClockLockTest.enterTime;
import static droid.timelock.timevault.ClockLockTest.openClock;
import static droid.timelock.timevault.ClockLockTest.play;
import static droid.timelock.timevault.ClockLockTest.storeSecret;
import static droid.timelock.timevault.ClockLockTest.tapCentre;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import app.vault.data.AppConstants;
import app.vault.data.ContentStore;
import droid.projectstar.timelock.android.alarm.AlarmReceiver;
import droid.projectstar.timelock.android.alarm.AlarmService;
import java.io.File;
import java.util.Calendar;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** The clock's side jobs: self-destruction, privacy policy, decoy alarm; the dots progress bar. */
@RunWith(RobolectricTestRunner.class)
public class ClockExtrasTest {

    private Application app;

    @Before
    public void pauseFrames() {
        app = RuntimeEnvironment.getApplication();
        // The shared helpers read ClockLockTest.app, so it must point at this run's application
        // before any of them is called.
        ClockLockTest.app = app;
        // With frames paused, animations advance only inside play.
        ShadowChoreographer.setPaused(true);
    }

    /**
     * Each table gets one row below, so a fully wiped database counts 0 rows instead of 4.
     */
    private static final String[] TABLES = {"contents", "folders", "notes", "voices"};

    @Test
    public void fifthWrongTimeWithSelfDestructionWipesPasscodeAndStores() throws Exception {
        storeSecret();
        TimeLockApplication tla = (TimeLockApplication) app;
        // Waits up to about two seconds for the application's first SETTING_KEYS flag to read true
        // before the settings below are written.
        for (int i = 0; i < 200 && !tla.getBooleanSetting(AppConstants.SETTING_KEYS[0]); i++) {
            Thread.sleep(10);
        }
        app.getSharedPreferences("setting", 0).edit().putBoolean("self_destruction_activate", true).commit();
        // Four earlier failures mean the single wrong entry below is the fifth.
        app.getSharedPreferences("alarm", 0).edit().putInt("passwordFailCount", 4).commit();
        // Opening and closing the store lets the raw inserts below find their tables.
        ContentStore store = new ContentStore(app);
        store.open();
        store.close();
        File media = new File(app.getFilesDir(), "secret.jpg");
        File memo = new File(app.getFilesDir(), "memo.3gp");
        assertTrue(media.createNewFile() && memo.createNewFile());
        SQLiteDatabase db = app.openOrCreateDatabase("vault.db", 0, null);
        for (String table : TABLES) {
            ContentValues row = new ContentValues();
            row.put("path", memo.getPath());
            // Rows in "contents" carry the media file in "path2", while the other tables use
            // "path" for the memo, so both file columns are covered.
            if (table.equals("contents")) {
                row.clear();
                row.put("path2", media.getPath());
            }
            db.insert(table, null, row);
        }

        ClockLockActivity clock = openClock().get();
        tapCentre(clock);
        // 4:00 differs from the stored 3:20.
        enterTime(clock, 4, 0);
        assertEquals(clock.getString(R.string.clock_password_destruction_title),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        // The passcode is emptied to "" rather than removed, so the null default would not be
        // returned.
        assertEquals("", app.getSharedPreferences("passcode", 0).getString("storedPassword", null));
        long left = 4;
        // The wipe completes after the dialog appears, so the row total is re-counted every 10 ms
        // for up to two seconds.
        for (int i = 0; i < 200 && left > 0; i++) {
            Thread.sleep(10);
            left = 0;
            for (String table : TABLES) {
                left += DatabaseUtils.queryNumEntries(db, table);
            }
        }
        assertEquals(0, left);
        assertFalse(media.exists() || memo.exists());
        db.close();
    }

    @Test
    public void privacyButtonShowsTheBundledPolicyOffline() throws Exception {
        storeSecret();
        ClockLockActivity clock = openClock().get();
        clock.findViewById(R.id.btn_privacy).performClick();
        Intent policy = shadowOf(clock).getNextStartedActivity();
        assertEquals(TimePrivacyPolicyActivity.class.getName(), policy.getComponent().getClassName());

        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Robolectric starts with an active network, so the first launch takes the online branch.
        assertTrue(ConnectionDetector.getInstance(app).isConnected(app));
        TimePrivacyPolicyActivity online = Robolectric.buildActivity(TimePrivacyPolicyActivity.class, policy).setup().get();
        assertEquals("https://policy.example/Privacy_Policy.html",
                shadowOf((WebView) online.findViewById(R.id.webView1)).getLastLoadedUrl());

        // Dropping the active network makes isConnected false, so the same intent now loads the
        // bundled asset and shows a toast.
        shadowOf(cm).setActiveNetworkInfo(null);
        assertFalse(ConnectionDetector.getInstance(app).isConnected(app));
        TimePrivacyPolicyActivity offline = Robolectric.buildActivity(TimePrivacyPolicyActivity.class, policy).setup().get();
        assertEquals("file:///android_asset/Privacypolicy.html",
                shadowOf((WebView) offline.findViewById(R.id.webView1)).getLastLoadedUrl());
        assertEquals("Please connect to internet! ", ShadowToast.getTextOfLatestToast());
        // Checks that the bundled asset exists and is not empty.
        assertTrue(app.getAssets().open("Privacypolicy.html").read() > 0);
    }

    @Test
    public void policyLoadingDialogGoesWithTheScreenAndDotsTickOnlyWhileAttached() {
        ActivityController<TimePrivacyPolicyActivity> policy = Robolectric.buildActivity(TimePrivacyPolicyActivity.class).setup();
        // Lets startup work of the policy screen run before the bar is attached.
        play(50);
        TimeDotsProgressBar dots = new TimeDotsProgressBar(policy.get(), null);
        ViewGroup content = policy.get().findViewById(android.R.id.content);
        content.addView(dots);
        assertTrue(dots.isAttachedToWindow());
        // The private handler and runnable are read so the test can see whether a tick is queued.
        Handler handler = ReflectionHelpers.getField(dots, "handler");
        Runnable tick = ReflectionHelpers.getField(dots, "animator");
        content.removeView(dots);
        // Detaching must remove the queued tick, and re-attaching must post it again.
        assertFalse(handler.hasCallbacks(tick));
        content.addView(dots);
        assertTrue(handler.hasCallbacks(tick));

        ProgressDialog loading = policy.get().loadingDialog;
        assertTrue(loading.isShowing());
        // Destroying the screen must dismiss its loading dialog.
        policy.pause().stop().destroy();
        assertFalse(loading.isShowing());
    }

    /**
     * Drains the queue of started services and returns the newest one, or null if none was
     * started. Every call consumes the whole queue, so the next call sees only later starts.
     */
    private Intent lastService() {
        Intent last = null;
        for (Intent i = shadowOf(app).getNextStartedService(); i != null; i = shadowOf(app).getNextStartedService()) {
            last = i;
        }
        return last;
    }

    @Test
    public void decoyAlarmIsSetByTheAlarmHandAndCancelledWhenTurnedOff() {
        storeSecret();
        ClockLockActivity clock = openClock().get();
        // Clears services started during launch so lastService returns only those caused by the
        // alarm hand.
        shadowOf(app).clearStartedServices();
        clock.findViewById(R.id.alarmClick).performClick();
        play(400);
        assertEquals(View.VISIBLE, clock.findViewById(R.id.clockAlarmView).getVisibility());
        // Dragging 90 degrees from 12 o'clock puts the hand at 3 o'clock, which the asserts below
        // read as 3:00 within the next 24 hours.
        drag(clock, 90);
        Intent create = lastService();
        assertEquals(AlarmService.class.getName(), create.getComponent().getClassName());
        assertEquals("CREATE", create.getAction());
        long when = create.getLongExtra("notificationDate", 0);
        assertTrue(when > System.currentTimeMillis() && when <= System.currentTimeMillis() + 24 * 3600 * 1000L);
        Calendar at = Calendar.getInstance();
        at.setTimeInMillis(when);
        // Calendar.HOUR is the 12-hour field, so 3 holds for both 3 AM and 3 PM.
        assertEquals(3, at.get(Calendar.HOUR));
        assertEquals(0, at.get(Calendar.MINUTE));

        // Runs the CREATE intent through the service, which must schedule a wake-up alarm at
        // exactly the requested time.
        Robolectric.buildService(AlarmService.class, create).create().startCommand(0, 1);
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.type);
        assertEquals(when, alarm.triggerAtTime);
        assertEquals(AlarmReceiver.class.getName(), shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
        // The shadow alarm manager does not fire alarms, so the saved intent is delivered to the
        // receiver by hand.
        new AlarmReceiver().onReceive(app, shadowOf(alarm.operation).getSavedIntent());
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertNotNull(shadowOf(nm).getNotification(0));

        // A second click turns the alarm off. This must remove notification 0 and send a CANCEL
        // intent, which leaves no alarm scheduled.
        clock.findViewById(R.id.alarmClick).performClick();
        play(100);
        assertNull(shadowOf(nm).getNotification(0));
        Intent cancel = lastService();
        assertEquals("CANCEL", cancel.getAction());
        Robolectric.buildService(AlarmService.class, cancel).create().startCommand(0, 2);
        assertTrue(alarms.getScheduledAlarms().isEmpty());
    }
}
