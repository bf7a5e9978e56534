/*
 * Drives the app-list screen, the polling guard service, the accessibility window watcher and the
 * boot, restart and package-removal receivers under Robolectric, checking the activities,
 * services, broadcasts and preferences each one leaves behind. Before every test passSet and
 * isSelfie are written false, a home screen is set up and Mail is installed through Host. Lock
 * state lives in three places the tests compare: the stored list in LockedPackagesLoader, the
 * static lockedPackages collections and lockedPackage field on the services, and the AppLockUtils
 * broadcasts that make a running guard reload, drop a package or stop. Guards from startGuard are
 * destroyed in tearDown.
 */
package velrezo.applock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;
import android.widget.ImageView;
import android.widget.ListView;
import applist.adapter.AppItem;
import droid.applock.lockpattern.Draw;
import droid.applock.lockpattern.TimeLockPatternActivity;
import droid.timelock.timevault.R;
import java.util.ArrayList;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;

/** App list, guard service, accessibility lock, restart receivers. */
@RunWith(RobolectricTestRunner.class)
public class AppLockGuardTest {
    /**
     * Package installed in setUp and then tapped, locked or removed by the tests; the same string
     * is the row's package in the app list and the packName extra the lock screens receive.
     */
    private static final String MAIL = "com.example.mail";
    private Application app;
    private SharedPreferences prefs;
    private final List<ServiceController<?>> services = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
        // Written with commit, which returns only after the values are stored, so screens and
        // services built later in the test read both flags as false.
        prefs.edit().putBoolean("passSet", false).putBoolean("isSelfie", false).commit();
        // Sets up the home screen, then installs Mail labelled Mail, which the app list shows at
        // position 3.
        Host.home(app);
        Host.install(app, MAIL, "Mail");
    }

    @After
    public void tearDown() {
        for (ServiceController<?> s : services) {
            s.destroy(); // stops the guard's poll timer
        }
    }

    private TimeMyAppLockService startGuard() {
        // create runs onCreate and startCommand(0, 1) then runs onStartCommand with no flags and
        // start id 1, the two steps the system takes on startService; the controller is recorded
        // before the service is returned.
        ServiceController<TimeMyAppLockService> c = Robolectric.buildService(TimeMyAppLockService.class).create().startCommand(0, 1);
        services.add(c);
        return c.get();
    }

    private boolean broadcast(String action) {
        // Looks through every broadcast the application has sent since the test began, so an
        // earlier send of the same action also counts.
        return shadowOf(app).getBroadcastIntents().stream().anyMatch(i -> action.equals(i.getAction()));
    }

    private static void tap(ListView list, int position) {
        // Runs posted main-thread work first so the list has laid out its rows; getChildAt indexes
        // visible children, so the first visible position is subtracted to turn an adapter
        // position into a child index, e.g. position 3 with nothing scrolled is child 3.
        shadowOf(Looper.getMainLooper()).idle();
        View row = list.getChildAt(position - list.getFirstVisiblePosition());
        list.performItemClick(row, position, position);
    }

    @Test
    public void appListShowsRowsAndStoresEachToggle() throws Exception {
        Host.install(app, "com.example.aaa", "Zip");
        TimeListApplicationActivity activity = Robolectric.buildActivity(TimeListApplicationActivity.class).setup().get();
        ListView list = activity.findViewById(R.id.listView1);
        Draw.until(() -> list.getAdapter().getCount() == 5); // header, Wi-Fi, Bluetooth, Mail, Zip (own app left out)
        // Position 0 is the header and has no package; the Wi-Fi and Bluetooth rows carry the
        // fixed packages com.wifi and com.bt ahead of the installed apps.
        String[] packages = {null, "com.wifi", "com.bt", MAIL, "com.example.aaa"};
        for (int i = 0; i < 5; i++) {
            assertEquals(packages[i], ((AppItem) list.getAdapter().getItem(i)).packageName);
        }

        // The first tap on Mail opens a dialog and stores nothing yet; the dialog's positive
        // button sends the user to the system accessibility settings.
        tap(list, 3);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertTrue(new LockedPackagesLoader(app).loadLockedPackages().isEmpty());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());

        // Taps in order: Mail locks, Wi-Fi locks, Bluetooth locks and then unlocks, leaving Mail
        // and com.wifi stored, wifiLock true and btLock false.
        tap(list, 3);
        tap(list, 1);
        tap(list, 2);
        tap(list, 2);
        // The loader's order is not relied on, so the list is sorted before comparing.
        assertEquals(List.of(MAIL, "com.wifi"), sorted(new LockedPackagesLoader(app).loadLockedPackages()));
        assertTrue(prefs.getBoolean("wifiLock", false));
        assertFalse(prefs.getBoolean("btLock", true));
        // Row 3 is Mail; once locked its icon is the app_lock drawable, checked by the resource
        // the drawable was created from.
        ImageView icon = list.getChildAt(3).findViewById(R.id.applist_item_image);
        assertEquals(R.drawable.app_lock, shadowOf(icon.getDrawable()).getCreatedFromResId());
    }

    /**
     * Sorts the given list in place by natural order (a null comparator) and returns that same
     * list, so the caller's list changes too.
     */
    private static List<String> sorted(List<String> l) {
        l.sort(null);
        return l;
    }

    /**
     * Sets pattern mode with the pattern whose cells Draw.pattern draws below and locks Mail, then
     * checks that pausing the app list starts the guard and asks it to reload, that the guard goes
     * to the foreground and starts TimeHelperService, and that a Mail foreground usage event makes
     * it open the pattern screen for Mail. The right pattern releases Mail only in memory: the
     * stored list still has it.
     */
    @Test
    public void guardLocksTheAppInFrontAndTheRightPatternUnlocksIt() {
        prefs.edit().putBoolean("isPattern", true).commit();
        droid.applock.lockpattern.Settings.Security.setPattern(app, "0125".toCharArray());
        new LockedPackagesLoader(app).setLocked(MAIL, 1);
        ActivityController<TimeListApplicationActivity> list = Robolectric.buildActivity(TimeListApplicationActivity.class).setup();
        list.pause();
        // Pausing the list is what starts the guard and sends the reload broadcast; no service has
        // been started by hand before this check.
        assertEquals(TimeMyAppLockService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertTrue(broadcast(AppLockUtils.ACTION_RELOAD_LOCKS));

        TimeMyAppLockService guard = startGuard();
        assertNotNull(shadowOf(guard).getLastForegroundNotification());
        assertEquals(TimeHelperService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        // Clears activities started so far so the next one found can only come from the guard
        // reacting to the usage event.
        shadowOf(app).clearNextStartedActivities();
        // The event is stamped with the current time and picked up on the guard's poll timer, not
        // at once, so the test waits with Draw.until before reading the started activity.
        shadowOf(app.getSystemService(UsageStatsManager.class)).addEvent(MAIL, System.currentTimeMillis(),
                UsageEvents.Event.MOVE_TO_FOREGROUND);
        Draw.until(() -> shadowOf(app).peekNextStartedActivity() != null);
        Intent shown = shadowOf(app).getNextStartedActivity();
        assertEquals(TimeLockPatternActivity.COMPARE_PATTERN_ACTION, shown.getAction());
        assertEquals(MAIL, shown.getStringExtra("packName"));
        // The guard keeps the package it is locking in this static field, which the PIN lock
        // screen reads to name the package it releases.
        assertEquals(MAIL, TimeMyAppLockService.lockedPackage);

        TimeLockPatternActivity lock = Robolectric.buildActivity(TimeLockPatternActivity.class, shown).setup().get();
        Draw.pattern(lock, 0, 1, 2, 5);
        // Unlocking completes asynchronously, so the test waits until Mail leaves the guard's
        // in-memory collection before checking that the screen is finishing.
        Draw.until(() -> !TimeMyAppLockService.lockedPackages.contains(MAIL));
        assertTrue(lock.isFinishing());
        assertTrue(new LockedPackagesLoader(app).loadLockedPackages().contains(MAIL)); // still locked next time
    }

    /**
     * Checks the three guard broadcasts in turn: remove drops Mail from memory, reload brings it
     * back from the store, and stop makes the guard stop itself and leave the foreground. Then a
     * guard with nothing locked stops at once, and the app list, paused with nothing locked,
     * starts no service, writes startApplock false and broadcasts stop.
     */
    @Test
    public void guardFollowsReloadRemoveAndStopAndTheListStopsItWhenNothingIsLocked() {
        new LockedPackagesLoader(app).setLocked(MAIL, 1);
        TimeMyAppLockService guard = startGuard();
        app.sendBroadcast(new Intent(AppLockUtils.ACTION_REMOVE_PACKAGE).putExtra("packName", MAIL));
        // Receivers registered at run time get broadcasts through the main looper, so it is idled
        // after each send before the guard's state is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(TimeMyAppLockService.lockedPackages.contains(MAIL));
        app.sendBroadcast(new Intent(AppLockUtils.ACTION_RELOAD_LOCKS));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(TimeMyAppLockService.lockedPackages.contains(MAIL));
        app.sendBroadcast(new Intent(AppLockUtils.ACTION_STOP_SERVICE));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shadowOf(guard).isStoppedBySelf());
        assertTrue(shadowOf(guard).isForegroundStopped());

        // The second argument 0 clears the lock that 1 set earlier.
        new LockedPackagesLoader(app).setLocked(MAIL, 0);
        TimeMyAppLockService empty = startGuard(); // nothing to guard: it stops itself
        assertTrue(shadowOf(empty).isStoppedBySelf());
        shadowOf(app).clearStartedServices();
        Robolectric.buildActivity(TimeListApplicationActivity.class).setup().pause();
        assertNull(shadowOf(app).getNextStartedService());
        assertFalse(prefs.getBoolean("startApplock", true));
        assertTrue(broadcast(AppLockUtils.ACTION_STOP_SERVICE));
    }

    /**
     * Builds a window-state-changed event carrying only its type and the given package name, the
     * two fields the accessibility service is fed.
     */
    private static AccessibilityEvent window(String pkg) {
        AccessibilityEvent e = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED);
        e.setPackageName(pkg);
        return e;
    }

    /**
     * Checks that the accessibility service ignores this app and the launcher, shows the pattern
     * screen once for Mail with fromAccess set, drops Mail from its in-memory collection after the
     * right pattern, and reloads the stored list when the launcher comes back to the front.
     */
    @Test
    public void accessibilityLocksALockedWindowButNotThisAppOrTheLauncher() {
        prefs.edit().putBoolean("isPattern", true).commit();
        droid.applock.lockpattern.Settings.Security.setPattern(app, "0125".toCharArray());
        new LockedPackagesLoader(app).setLocked(MAIL, 1);
        ServiceController<WindowChangeDetectingService> c = Robolectric.buildService(WindowChangeDetectingService.class).create();
        WindowChangeDetectingService service = c.get();
        // ServiceController.create runs only onCreate, so the connection callback the system would
        // send is called by hand before any event arrives.
        service.onServiceConnected();
        shadowOf(app).clearNextStartedActivities();
        service.onAccessibilityEvent(window(app.getPackageName()));
        service.onAccessibilityEvent(window(Host.HOME));
        assertNull(shadowOf(app).getNextStartedActivity());

        service.onAccessibilityEvent(window(MAIL));
        Intent shown = shadowOf(app).getNextStartedActivity();
        assertEquals(TimeLockPatternActivity.COMPARE_PATTERN_ACTION, shown.getAction());
        assertTrue(shown.getBooleanExtra("fromAccess", false));
        service.onAccessibilityEvent(window(MAIL)); // the same window again: shown once
        assertNull(shadowOf(app).getNextStartedActivity());

        TimeLockPatternActivity lock = Robolectric.buildActivity(TimeLockPatternActivity.class, shown).setup().get();
        Draw.pattern(lock, 0, 1, 2, 5);
        // The drawn pattern is checked asynchronously, so the test waits for the lock to finish
        // before reading the collection.
        Draw.until(lock::isFinishing);
        assertFalse(WindowChangeDetectingService.lockedPackages.contains(MAIL));
        service.onAccessibilityEvent(window(Host.HOME)); // back home: the stored list comes back
        assertTrue(WindowChangeDetectingService.lockedPackages.contains(MAIL));
    }

    /** The system's part: Robolectric drops the manifest filter's data scheme, so it delivers no PACKAGE_* broadcast. */
    private void deliver(Intent intent) {
        // Calls each receiver registered for this intent directly, with the application as
        // context, as the system would on delivery.
        for (android.content.BroadcastReceiver receiver : shadowOf(app).getReceiversForIntent(intent)) {
            receiver.onReceive(app, intent);
        }
    }

    /**
     * Boot starts the guard; the restart action starts nothing while isAccess is true, and with
     * isAccess and startApplock false and isFrozen true it starts a service and clears isFrozen. A
     * package removed as part of an update stays locked, while a plain removal empties the
     * registered list and asks the guard to reload. TimeHelperService leaves the foreground and
     * stops itself after one start.
     */
    @Test
    public void bootStartsTheGuardAndARemovedPackageLeavesTheList() {
        // Empties the started-services queue so the next service read comes from the boot
        // broadcast.
        shadowOf(app).clearStartedServices();
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(TimeMyAppLockService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        prefs.edit().putBoolean("isAccess", true).commit();
        app.sendBroadcast(new Intent("droid.unstoppable.service"));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(app).getNextStartedService());
        prefs.edit().putBoolean("isAccess", false).putBoolean("startApplock", false).putBoolean("isFrozen", true).commit();
        app.sendBroadcast(new Intent("droid.unstoppable.service"));
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(shadowOf(app).getNextStartedService());
        assertFalse(prefs.getBoolean("isFrozen", true));

        LockedPackagesLoader store = new LockedPackagesLoader(app);
        store.setLocked(MAIL, 1);
        // EXTRA_REPLACING marks the removal as part of an update, which leaves Mail in the stored
        // lock list.
        deliver(new Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package:" + MAIL)).putExtra(Intent.EXTRA_REPLACING, true));
        assertTrue(store.loadLockedPackages().contains(MAIL));
        deliver(new Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package:" + MAIL)));
        // After a plain removal nothing remains registered; an empty list prints as [].
        assertEquals("[]", store.loadRegisteredPackages().toString());
        assertTrue(broadcast(AppLockUtils.ACTION_RELOAD_LOCKS));

        ServiceController<TimeHelperService> helper = Robolectric.buildService(TimeHelperService.class).create().startCommand(0, 1);
        assertTrue(shadowOf(helper.get()).isForegroundStopped()); // it was in the foreground, and left it
        assertTrue(shadowOf(helper.get()).isStoppedBySelf());
    }
}
