package velrezo.applock;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.media.MediaScannerConnection;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.view.View;

import app.support.SupportApplication;
import droid.timelock.timevault.TimeFirstActivity;

import java.io.File;
import java.io.InputStream;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Static helpers and shared state of the app lock: font, night overlay, screen size, broadcast
 * actions, foreground app lookup and bitmap decoding.
 */
public class AppLockUtils {

    public static Typeface typeface;
    public static boolean nightMode;
    public static int screenWidth, screenHeight;

    public static final String ACTION_RELOAD_LOCKS = "droid.timelock.timevault.RELOAD_LOCKS";
    public static final String ACTION_STOP_SERVICE = "droid.timelock.timevault.STOP_LOCK_SERVICE";
    public static final String ACTION_REMOVE_PACKAGE = "droid.timelock.timevault.removeapp";

    public static void loadNightMode(Activity activity) {
        nightMode = PreferenceManager.getDefaultSharedPreferences(activity)
                .getBoolean("isNightMode", false);
    }

    public static void applyNightMode(View view) {
        if (view == null) {
            return;
        }
        if (PreferenceManager.getDefaultSharedPreferences(view.getContext())
                .getBoolean("isNightMode", false)) {
            view.setVisibility(View.VISIBLE);
            view.setAlpha(1);
        } else {
            view.setVisibility(View.GONE);
        }
    }

    public static void launchApp(Context context, PackageManager pm, String packageName) {
        if (packageName == null) {
            return;
        }
        Intent intent = pm.getLaunchIntentForPackage(packageName);
        if (intent == null) {
            return;
        }
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    public static boolean isInCall(TelephonyManager telephonyManager) {
        return telephonyManager.getCallState() != TelephonyManager.CALL_STATE_IDLE;
    }

    /**
     * The package in front: this app's own package while one of its activities is started,
     * otherwise the usage-stats answer, or "" when it is unknown. Never null.
     */
    public static String getForegroundPackage(Context context) {
        if (SupportApplication.isAppInForeground()) {
            return context.getPackageName();
        }
        String pkg = null;
        try {
            pkg = getForegroundPackage((UsageStatsManager) context
                    .getSystemService(Context.USAGE_STATS_SERVICE), context);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return pkg == null ? "" : pkg;
    }

    /**
     * The package of the newest move-to-foreground event of the last 10 s, or the top task when
     * there is no usage-stats manager; null when unknown.
     */
    @SuppressWarnings("deprecation")
    public static String getForegroundPackage(UsageStatsManager usageStats, Context context) {
        if (usageStats == null) {
            ActivityManager am = (ActivityManager) context
                    .getSystemService(Context.ACTIVITY_SERVICE);
            List<ActivityManager.RunningTaskInfo> tasks = am.getRunningTasks(1);
            if (tasks == null || tasks.isEmpty() || tasks.get(0).topActivity == null) {
                return null;
            }
            return tasks.get(0).topActivity.getPackageName();
        }
        long time = System.currentTimeMillis();
        UsageEvents events = usageStats.queryEvents(time - 1000 * 10, time);
        if (events == null) {
            return null;
        }
        String pkg = null;
        UsageEvents.Event event = new UsageEvents.Event();
        while (events.hasNextEvent()) {
            events.getNextEvent(event);
            if (event.getEventType() == UsageEvents.Event.MOVE_TO_FOREGROUND) {
                pkg = event.getPackageName();
            }
        }
        return pkg;
    }

    public static boolean isScreenOn(PowerManager powerManager) {
        return powerManager.isInteractive();
    }

    /**
     * The auto-close of the import, album, image viewer, intruder list, change passcode and
     * app-lock settings screens, checked 1 s after the screen stops: a call or another app in front
     * finishes the screen and the open screens under it; a screen turned off does the same and
     * reopens TimeFirstActivity.
     */
    public static void scheduleCloseCheck(final Activity screen, final Activity... under) {
        final TelephonyManager telephonyManager = (TelephonyManager) screen.getSystemService(Context.TELEPHONY_SERVICE);
        final PowerManager powerManager = (PowerManager) screen.getSystemService(Context.POWER_SERVICE);
        scheduleOnce(new TimerTask() {
            @Override
            public void run() {
                try {
                    if (isInCall(telephonyManager)
                            || !getForegroundPackage(screen.getApplicationContext()).equals(screen.getPackageName())) {
                        finishAll(screen, under);
                    }
                    if (!isScreenOn(powerManager)) {
                        finishAll(screen, under);
                        screen.startActivity(new Intent(screen.getApplicationContext(), TimeFirstActivity.class));
                    }
                } catch (Exception e) {
                }
            }
        }, 1000);
    }

    /** Runs the task once after the delay on a timer thread of its own, which ends with the task. */
    public static void scheduleOnce(final TimerTask task, long delay) {
        final Timer timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                try {
                    task.run();
                } finally {
                    timer.cancel();
                }
            }
        }, delay);
    }

    private static void finishAll(Activity screen, Activity[] under) {
        screen.finish();
        for (Activity activity : under) {
            if (activity != null) {
                activity.finish();
            }
        }
    }

    /** Decodes an asset scaled down to about w x h; null on failure. */
    public static Bitmap decodeAssetBitmap(Context context, String asset, int w, int h) {
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            InputStream in = context.getAssets().open(asset);
            BitmapFactory.decodeStream(in, null, options);
            in.close();
            options.inSampleSize = calculateInSampleSize(options, w, h);
            options.inJustDecodeBounds = false;
            in = context.getAssets().open(asset);
            Bitmap bitmap = BitmapFactory.decodeStream(in, null, options);
            in.close();
            return bitmap;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /** Decodes a file scaled down to about w x h; null on failure. */
    public static Bitmap decodeFileBitmap(String path, int w, int h) {
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(path, options);
            options.inSampleSize = calculateInSampleSize(options, w, h);
            options.inJustDecodeBounds = false;
            return BitmapFactory.decodeFile(path, options);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /** The largest power of two that keeps both sides at least reqWidth x reqHeight. */
    public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        int height = options.outHeight;
        int width = options.outWidth;
        int inSampleSize = 1;
        if (height > reqHeight || width > reqWidth) {
            int halfHeight = height / 2;
            int halfWidth = width / 2;
            while ((halfHeight / inSampleSize) >= reqHeight
                    && (halfWidth / inSampleSize) >= reqWidth) {
                inSampleSize *= 2;
            }
        }
        return inSampleSize;
    }

    public static float dpToPx(int dp, Context context) {
        return dp * context.getResources().getDisplayMetrics().density;
    }

    public static void scanFile(Context context, File file, String mime) {
        MediaScannerConnection.scanFile(context, new String[]{file.getAbsolutePath()},
                new String[]{mime}, null);
    }
}
