/*
 * Runs as a foreground service that polls every 500 ms for the app in front. When that app is in
 * the locked list and is not the home screen, it starts the pattern screen or TimeAppLockActivity,
 * depending on isPattern. The locked list and lockShown are static; lockShown is set when a lock
 * screen is launched and cleared once the home app is seen in front. ControlReceiver lets other
 * parts of the app reload the list, remove one package or stop the service by broadcast. A reload
 * that finds no locked packages stops the service, and with the screen off the list is reloaded
 * once per screen-off.
 */
package velrezo.applock;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import droid.applock.lockpattern.TimeLockPatternActivity;
import droid.timelock.timevault.R;
import droid.timelock.timevault.TimeFirstActivity;
import droid.timelock.timevault.TimeResetActivity;

import java.util.ArrayList;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

public class TimeMyAppLockService extends Service {

    /**
     * Rebuilt from storage by reloadLockedApps and on returning home; ACTION_REMOVE_PACKAGE
     * removes an entry from this in-memory copy only.
     */
    public static ArrayList<String> lockedPackages;
    private static boolean lockShown;
    public static String lockedPackage;
    /**
     * Cleared on every screen-on poll and set by reloadLockedApps, so with the screen off only the
     * first poll reloads. For example, the screen goes off before poll n, poll n reloads, and
     * polls n+1 and n+2 skip.
     */
    private boolean listLoaded;

    public static int sdkVersion = Build.VERSION.SDK_INT;
    UsageStatsManager usageStats;
    private boolean helperRunning;
    /**
     * Package of the default home activity, resolved once in onCreate; it is never locked, and
     * seeing it in front ends a shown lock.
     */
    String homePackage;
    PowerManager powerManager;
    Timer pollTimer;
    TimerTask pollTask;
    BroadcastReceiver receiver;
    SharedPreferences prefs;
    /**
     * Set by shutDown so onDestroy can tell a requested stop from any other destroy.
     */
    boolean stopped;

    static boolean isLockShown() {
        return lockShown;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Starts TimeLockPatternActivity in compare mode for packName, in a new task because a service
     * has no activity task of its own. The forgot-pattern PendingIntent opens TimeResetActivity,
     * and request code 12345 with FLAG_CANCEL_CURRENT replaces any earlier one.
     */
    private void launchLockScreen(String packName) {
        Intent in = new Intent(getApplicationContext(), TimeResetActivity.class);
        in.putExtra("isFromReset", true);
        PendingIntent pendingIntent = PendingIntent.getActivity(
                getApplicationContext(), 12345, in,
                PendingIntent.FLAG_CANCEL_CURRENT);
        Intent intent = new Intent(
                TimeLockPatternActivity.COMPARE_PATTERN_ACTION, null,
                getApplicationContext(), TimeLockPatternActivity.class);
        intent.putExtra("packName", packName);
        intent.putExtra("isStealthMode",
                prefs.getBoolean("stealthMode", false));
        intent.putExtra("isFromLock", true);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        intent.putExtra(
                TimeLockPatternActivity.EXTRA_PENDING_INTENT_FORGOT_PATTERN,
                pendingIntent);
        startActivity(intent);
    }

    /**
     * Changes only the in-memory list; the next reload from LockedPackagesLoader rebuilds it.
     */
    private void removeLockedPackage(String packageName) {
        lockedPackages.remove(packageName);
    }

    private void shutDown() {
        // Must be set before stopSelf so that onDestroy skips its own unregister; unregistering
        // the same receiver twice throws IllegalArgumentException.
        stopped = true;

        unregisterReceiver(receiver);
        stopForeground(true);
        stopSelf();
    }

    @SuppressLint("InlinedApi")
    private void showForegroundNotification() {
        Intent in = new Intent(this, TimeFirstActivity.class);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0,
                in, 0);

        String title = getString(R.string.app_name);
        String desc = getString(R.string.app_name);

        int icon = R.drawable.ic_transparent;

        long when = System.currentTimeMillis();

        Date notifyDate = new Date();
        // Seconds since the epoch, kept within int range; for example, 5,000,000 ms gives the id
        // 5,000.
        int notifyId = (int) ((notifyDate.getTime() / 1000) % Integer.MAX_VALUE);

        Notification notification;

        final NotificationManager mNotificationManager = (NotificationManager) this
                .getSystemService(Context.NOTIFICATION_SERVICE);

        // From Oreo on, a notification must name a channel, so the default channel is created
        // first; creating it again with the same id does not add a second channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            final String NOTIFICATION_CHANNEL_ID = "default";
            int importance = NotificationManager.IMPORTANCE_DEFAULT;

            NotificationChannel notificationChannel = new NotificationChannel(
                    NOTIFICATION_CHANNEL_ID, title, importance);
            notificationChannel.enableLights(true);
            notificationChannel.setShowBadge(true);
            mNotificationManager.createNotificationChannel(notificationChannel);

            notification = new Notification.Builder(this,
                    NOTIFICATION_CHANNEL_ID).setContentTitle(title)
                    .setSmallIcon(icon).setContentTitle(title)
                    .setContentText(desc).setWhen(when)
                    .setContentIntent(pendingIntent).setOngoing(true)
                    .setPriority(Notification.PRIORITY_DEFAULT).build();
        } else {
            NotificationCompat.Builder builder = new NotificationCompat.Builder(this);
            builder.setSmallIcon(icon);
            builder.setContentTitle(title);
            builder.setContentText(desc);
            builder.setWhen(when);
            builder.setContentIntent(pendingIntent);
            builder.setOngoing(true);
            builder.setPriority(Notification.PRIORITY_DEFAULT);
            notification = builder.build();
        }

        startForeground(notifyId, notification);
    }

    private void startForegroundGuard() {
        showForegroundNotification();

        if (!helperRunning) {
            TimeHelperService.start(this);
        }
    }

    @Override
    public void onCreate() {
        prefs = PreferenceManager
                .getDefaultSharedPreferences(getApplicationContext());

        powerManager = (PowerManager) getApplicationContext().getSystemService(
                POWER_SERVICE);

        // UsageStatsManager exists only from Lollipop; on older devices usageStats stays null and
        // is passed to getForegroundPackage as is.
        if (sdkVersion >= Build.VERSION_CODES.LOLLIPOP)
            usageStats = (UsageStatsManager) getApplicationContext()
                    .getSystemService(USAGE_STATS_SERVICE);

        startForegroundGuard();

        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_HOME);
        ResolveInfo resolveInfo = getPackageManager().resolveActivity(
                intent, PackageManager.MATCH_DEFAULT_ONLY);
        // Whatever activity answers the home intent by default counts as the home screen.
        homePackage = resolveInfo.activityInfo.packageName;
        receiver = new ControlReceiver();
        IntentFilter filter = new IntentFilter(
                AppLockUtils.ACTION_RELOAD_LOCKS);
        filter.addAction(AppLockUtils.ACTION_STOP_SERVICE);
        filter.addAction(AppLockUtils.ACTION_REMOVE_PACKAGE);

        // Must be registered before reloadLockedApps, because an empty list makes shutDown
        // unregister it. RECEIVER_NOT_EXPORTED keeps broadcasts from other apps out.
        ContextCompat.registerReceiver(this, receiver, filter,
                ContextCompat.RECEIVER_NOT_EXPORTED);

        reloadLockedApps();

        pollTask = new LockPollTask();
        pollTimer = new Timer();
        // The first poll runs after 500 ms and then every 500 ms, on the Timer's own thread.
        pollTimer.schedule(pollTask, 500, 500);
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        try {
            pollTimer.cancel();
            pollTask.cancel();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Only an unexpected destroy unregisters the receiver here and sends this broadcast;
        // shutDown has set stopped and unregistered it beforehand.
        if (!stopped) {
            unregisterReceiver(receiver);
            sendBroadcast(new Intent("droid.unstoppable.service"));
        }
    }

    /**
     * Replaces the static list from storage and stops the service when the list is empty;
     * listLoaded then stops further screen-off reloads.
     */
    public void reloadLockedApps() {
        lockedPackages = new LockedPackagesLoader(getApplicationContext())
                .loadLockedPackages();
        Log.i("My App ", lockedPackages.size() + "");
        if (lockedPackages.size() == 0) {
            shutDown();
        }
        listLoaded = true;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // START_STICKY asks the system to recreate the service after it is killed; the start
        // intent itself is not read.
        return START_STICKY;
    }

    class LockPollTask extends TimerTask {
        @Override
        @SuppressLint("NewApi")
        @TargetApi(value = Build.VERSION_CODES.KITKAT_WATCH)
        public void run() {
            String pkg = "";
            // Polls only while the screen is on; with the screen off it reloads the list at most
            // once, as listLoaded tracks.
            if (AppLockUtils.isScreenOn(powerManager)) {
                listLoaded = false;
                // An exception leaves pkg as the empty string, which passes the null check below;
                // a null result ends this poll.
                try {
                    pkg = AppLockUtils.getForegroundPackage(usageStats,
                            getApplicationContext());

                } catch (Exception e) {

                }
                if (pkg == null)
                    return;
                // Back at home after a lock was shown: with immediately on (the default), the list
                // is rebuilt, undoing any in-memory removal, and the lock flag is cleared.
                if (isLockShown() && pkg.equals(homePackage)) {
                    if (prefs.getBoolean("immediately", true))
                        lockedPackages = new LockedPackagesLoader(
                                getApplicationContext()).loadLockedPackages();
                    lockShown = false;
                }

                if (!pkg.equals(homePackage) && lockedPackages.contains(pkg)) {
                    // From SDK 23 on, the lock is shown only when the newest usage event of the
                    // last 10 s (time − 10,000 ms to time) is pkg moving to the foreground. An app that
                    // just stays in front is not locked again on every poll.
                    if (sdkVersion >= Build.VERSION_CODES.M) {

                        long time = System.currentTimeMillis();

                        UsageEvents usageEvents = usageStats.queryEvents(
                                time - (1000 * 10), time);
                        UsageEvents.Event event = new UsageEvents.Event();
                        Log.i("MyPackage", pkg + " abc " + homePackage);
                        // keep only the most recent event of the window
                        while (usageEvents.hasNextEvent()) {
                            usageEvents.getNextEvent(event);
                        }

                        // With no events in the window, event holds no package name and nothing is
                        // shown. For example, with A moving to the foreground and then B moving to
                        // the background, event is B's, so A is not locked on this poll.
                        if (pkg.equals(event.getPackageName())
                                && event.getEventType() == UsageEvents.Event.MOVE_TO_FOREGROUND) {
                            lockedPackage = pkg;
                            if (prefs.getBoolean("isPattern", false)) {
                                launchLockScreen(pkg);
                            } else {
                                Intent intent = new Intent(
                                        getApplicationContext(),
                                        TimeAppLockActivity.class);
                                intent
                                        .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                getApplicationContext().startActivity(
                                        intent);
                            }
                            lockShown = true;
                        }

                    } else {
                        // Before SDK 23 there is no event check, so the lock is started on every
                        // poll that finds pkg locked and in front.
                        lockedPackage = pkg;
                        if (prefs.getBoolean("isPattern", false)) {
                            launchLockScreen(pkg);
                        } else {
                            Intent intent = new Intent(
                                    getApplicationContext(),
                                    TimeAppLockActivity.class);
                            intent
                                    .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            getApplicationContext().startActivity(intent);
                        }
                        lockShown = true;
                    }
                }

            } else {
                if (!listLoaded)
                    reloadLockedApps();
            }
        }
    }

    class ControlReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            // Each of the three registered actions maps to one method; REMOVE_PACKAGE takes the
            // package name from the packName extra.
            if (intent.getAction().equals(AppLockUtils.ACTION_RELOAD_LOCKS))
                reloadLockedApps();
            else {
                if (intent.getAction().equals(
                        AppLockUtils.ACTION_STOP_SERVICE))
                    shutDown();
                else {
                    if (intent.getAction().equals(
                            AppLockUtils.ACTION_REMOVE_PACKAGE))
                        removeLockedPackage(intent
                                .getStringExtra("packName"));
                }
            }

        }
    }

}
