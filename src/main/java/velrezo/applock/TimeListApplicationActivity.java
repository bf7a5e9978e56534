/*
 * Shows the installed-apps list and turns taps into lock settings. Each tap on a lockable row
 * flips that item's locked state and stores it through LockedPackagesLoader; rows 1 and 2 are also
 * written to the wifiLock and btLock preferences. On first run onCreate asks
 * TimeLockPatternActivity for a new pattern, and onActivityResult records the outcome. When the
 * screen is left, onPause either starts TimeMyAppLockService and broadcasts ACTION_RELOAD_LOCKS,
 * or broadcasts ACTION_STOP_SERVICE, depending on whether any package is locked. onStop schedules
 * LockCheckTask, which closes this screen and TimeMainActivity during a call, when another app is
 * in front or when the screen is off, with a settings trip marked by leftForSettings as the one
 * exception for the first two cases.
 */
package velrezo.applock;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import applist.adapter.AppItem;
import applist.adapter.ItemAdapter;
import droid.applock.lockpattern.TimeLockPatternActivity;
import droid.timelock.timevault.AdManager;
import droid.timelock.timevault.AppHelper;
import droid.timelock.timevault.R;
import droid.timelock.timevault.TimeFirstActivity;
import droid.timelock.timevault.TimeMainActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.TimerTask;

/**
 * Listens to its own ListView for row clicks and to the ItemAdapter for status callbacks; onCreate
 * hands this activity to the adapter both as context and as listener.
 */
@SuppressLint("NewApi")
public class TimeListApplicationActivity extends Activity implements
        AdapterView.OnItemClickListener, ItemAdapter.Listener {

    /**
     * Set in onCreate, so it points at the most recently created list screen; onPause,
     * UsageAccessRunnable and LockCheckTask use it as the context.
     */
    public static TimeListApplicationActivity instance;
    /**
     * Face-down action read from the selectedPos preference: 0 opens the home screen, 1 launches
     * the Package_Name app and 2 opens URL_Name; any other value does nothing.
     */
    public int selectedMode;
    /**
     * Static, so it can be reached without an activity reference; each new instance replaces it in
     * onCreate.
     */
    public static ItemAdapter appAdapter;
    /**
     * Once true, further face-down readings are ignored, so the action runs at most once for this
     * activity instance.
     */
    boolean faceDownTriggered;
    Sensor sensor;
    SensorManager sensorManager;
    String url;

    /**
     * Reads and writes the stored set of locked packages; onPause uses the loaded list to decide
     * whether the lock service should run.
     */
    LockedPackagesLoader lockHelper;
    /**
     * True from leaving for a usage-access or accessibility settings screen until the next
     * onStart; while true, LockCheckTask does not close the screens when another app comes to the
     * front.
     */
    private boolean leftForSettings;

    SharedPreferences prefs;
    SharedPreferences.Editor prefsEditor;

    TextView statusText;

    PowerManager powerManager;
    TelephonyManager telephonyManager;
    /**
     * Set by the first back press and cleared by ResetExitFlagTask 2000 ms later; a second press
     * while it is still set exits the screen.
     */
    boolean exitPending;

    AdManager adManager;

    @Override
    public void setLoading(boolean flag) {

    }

    @Override
    public void hideStatus() {
        // textView2 is the same view that onCreate styles as txtRight.
        statusText.setVisibility(View.GONE);
    }

    /**
     * True when at least one activity matches the intent under MATCH_DEFAULT_ONLY, so starting
     * that intent would find a handler.
     */
    public boolean isIntentResolvable(Intent intent) {
        return this.getPackageManager()
                .queryIntentActivities(intent,
                        PackageManager.MATCH_DEFAULT_ONLY).size() > 0;
    }

    /**
     * Returns at once; SaveWallpaperTask writes the JPEG on a background thread.
     */
    void saveWallpaper(Context context, Bitmap bitmap) {
        new SaveWallpaperTask(bitmap).execute();
    }

    @TargetApi(value = Build.VERSION_CODES.LOLLIPOP)
    public void openUsageAccessSettings() {
        // Set before leaving so that LockCheckTask, which runs after the coming onStop, keeps this
        // screen open.
        leftForSettings = true;
        Intent intent = new Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // onActivityResult reacts only to request 1231, so the return from this screen shows up
        // only as onStart clearing leftForSettings.
        startActivityForResult(intent, 111);

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request 1231 is the pattern creation that onCreate starts while passSet is still true.
        if (resultCode == RESULT_OK && requestCode == 1231) {
            // Writing false here keeps onCreate from asking for a pattern again; isPattern makes
            // the service show the pattern screen rather than TimeAppLockActivity.
            prefsEditor.putBoolean("passSet", false);
            prefsEditor.putBoolean("isPattern", true);
            prefsEditor.commit();

            // Usage access is only checked from Lollipop on, where the lock service reads usage
            // statistics; the request runs in UsageAccessRunnable 500 ms after this callback.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && !AppHelper.hasUsageAccess(instance)) {
                Handler handler = new Handler();
                handler.postDelayed(new UsageAccessRunnable(), 500);

            }
        } else if ((requestCode == 1231 && resultCode != RESULT_OK)) {
            // The list is not usable without a pattern, so the screen closes; passSet is left
            // untouched, so the next onCreate asks for the pattern again.
            Toast.makeText(TimeListApplicationActivity.this,
                    "Must Create a pattern for your app lock", Toast.LENGTH_LONG)
                    .show();
            finish();
        }
    }

    @Override
    public void onBackPressed() {
        // When opened from TimeMainActivity, one press goes back. When opened on its own, the
        // first press only sets exitPending and shows a toast, and a second press within 2000 ms
        // (for example at 1.5 s) exits.
        if (TimeMainActivity.instance != null || exitPending) {
            super.onBackPressed();
        } else {
            exitPending = true;
            Toast.makeText(this, "Please click BACK again to exit",
                    Toast.LENGTH_SHORT).show();
            new Handler().postDelayed(new ResetExitFlagTask(), 2000);
        }
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP_MR1)
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Stays on until onDestroy clears it.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_applist);

        instance = this;

        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        AppLockUtils.applyNightMode(findViewById(R.id.viewNightMode));
        findViewById(R.id.all_ll).setBackgroundColor(
                getResources().getColor(R.color.toolbar_color_unselected));

        // Stored in the static AppLockUtils.typeface and then applied to the two header texts
        // below.
        AppLockUtils.typeface = Typeface.createFromAsset(getAssets(),
                "tf.ttf");

        statusText = (TextView) findViewById(R.id.textView2);

        powerManager = (PowerManager) this.getSystemService(POWER_SERVICE);
        telephonyManager = (TelephonyManager) this.getSystemService(TELEPHONY_SERVICE);

        prefsEditor = prefs.edit();

        TextView txtLeft = (TextView) findViewById(R.id.textView1);
        txtLeft.setTypeface(AppLockUtils.typeface);

        TextView txtRight = (TextView) findViewById(R.id.textView2);
        txtRight.setTypeface(AppLockUtils.typeface);

        ListView listView = (ListView) findViewById(R.id.listView1);
        // The adapter gets this activity as its listener, so it can call setLoading and
        // hideStatus.
        appAdapter = new ItemAdapter(this);
        appAdapter.setListener(this);
        listView.setAdapter(appAdapter);
        listView.setOnItemClickListener(this);
        lockHelper = new LockedPackagesLoader(this);

        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        // The lock screen background is written only once. If lock_bg.jpg is missing,
        // bg/wallpaper1.jpg is decoded at the display's pixel size (for example 1080 by 2340) and
        // saved in the background.
        File f = new File(getFilesDir() + "/lock_bg.jpg");
        if (!f.exists()) {
            saveWallpaper(this, AppLockUtils.decodeAssetBitmap(this,
                    "bg/wallpaper1.jpg", metrics.widthPixels,
                    metrics.heightPixels));
        }

        // passSet defaults to true, so a fresh install starts pattern creation; the result comes
        // back to onActivityResult as request 1231.
        if (prefs.getBoolean("passSet", true)) {
            Intent i = new Intent(TimeLockPatternActivity.CREATE_PATTERN_ACTION, null, this, TimeLockPatternActivity.class);
            startActivityForResult(i, 1231);
        }

        // The hint and back buttons are wired only when TimeMainActivity is alive. Otherwise they
        // are hidden, and back handling falls to the double-press rule in onBackPressed.
        if (TimeMainActivity.instance != null) {
            findViewById(R.id.rlHint).setOnClickListener(
                    new HintClickListener());
            findViewById(R.id.rlBack).setOnClickListener(
                    new BackClickListener());
        } else {
            findViewById(R.id.rlHint).setVisibility(View.GONE);
            findViewById(R.id.rlBack).setVisibility(View.GONE);
        }

        findViewById(R.id.rlSettings).setOnClickListener(
                new SettingsClickListener());

        try {
            // The face-down listener is set up only when that feature is on. Any failure, such as
            // get(0) throwing on an empty sensor list, is swallowed so the screen still opens.
            if (prefs.getBoolean("faceDown", false)) {
                selectedMode = prefs.getInt("selectedPos", 0);
                sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
                sensor = sensorManager.getSensorList(Sensor.TYPE_ACCELEROMETER)
                        .get(0);
                sensorManager.registerListener(sensorListener, sensor,
                        SensorManager.SENSOR_DELAY_NORMAL);
            }

        } catch (Exception e) {

        }

        // The system installer's package name is different before Marshmallow and from Marshmallow
        // on, so the name that matches this SDK is registered with 0.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            lockHelper.registerPackage("com.google.android.packageinstaller", 0);
        } else {
            lockHelper.registerPackage("com.android.packageinstaller", 0);
        }
        adManager = new AdManager();
        RelativeLayout adContainer = (RelativeLayout) findViewById(R.id.adContainer);
        adManager.loadAds(getApplicationContext(), this, adContainer);
    }

    @Override
    protected void onDestroy() {
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        super.onDestroy();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
                            long id) {
        // Until the accessibility dialog's Enable button sets isfirstitemclick, a tap only shows
        // that dialog and changes nothing.
        if (prefs.getBoolean("isfirstitemclick", false)) {
            AppItem item = (AppItem) appAdapter.getItem(position);
            // Rows that are not lockable ignore the tap.
            if (item.isLockable()) {
                item.locked = !item.locked;
                ImageView imageView = (ImageView) view
                        .findViewById(R.id.applist_item_image);
                imageView.setImageResource(item.locked ? R.drawable.app_lock
                        : R.drawable.app_unlock);

                // Rows 1 and 2 are also mirrored into preferences; for example, tapping row 2 to
                // locked stores btLock=true as well as the package state.
                if (position == 1) {
                    prefsEditor.putBoolean("wifiLock",
                            item.locked);
                    prefsEditor.commit();
                } else {
                    if (position == 2) {
                        prefsEditor.putBoolean("btLock",
                                item.locked);
                        prefsEditor.commit();
                    }
                }
                // The package state is stored as 1 for locked and 0 for unlocked; onPause reads
                // the resulting list.
                lockHelper.setLocked(item.packageName, item.locked ? 1 : 0);
            }
        } else {
            showAccessibilityDialog();
        }

    }

    @Override
    protected void onPause() {
        List<String> packageList;
        // Stays false when lockHelper is null, which leads to the branch that stops the service.
        boolean notEmpty = false;
        if (lockHelper != null) {
            packageList = lockHelper.loadLockedPackages();
            if (packageList.size() > 0) {
                notEmpty = true;
            }
        }

        // With isFrozen set, the service is neither started nor sent any broadcast.
        if (!prefs.getBoolean("isFrozen", false)) {
            Intent i = null;

            if (notEmpty) {
                prefsEditor.putBoolean("startApplock", true);
                prefsEditor.commit();

                // When isAccess is set, the polling service is told to stop even though packages
                // are locked. Otherwise it is started and told by broadcast to reload its list,
                // which picks up the taps made on this screen.
                if (prefs.getBoolean("isAccess", false)) {
                    i = new Intent(AppLockUtils.ACTION_STOP_SERVICE);
                } else {
                    startService(new Intent(instance,
                            TimeMyAppLockService.class));
                    i = new Intent(AppLockUtils.ACTION_RELOAD_LOCKS);
                }

            } else {
                prefsEditor.putBoolean("startApplock", false);
                prefsEditor.commit();

                i = new Intent(AppLockUtils.ACTION_STOP_SERVICE);
            }
            // TimeMyAppLockService's ControlReceiver handles these actions, mapping reload to
            // reloadLockedApps and stop to shutDown.
            sendBroadcast(i);
        }

        super.onPause();
    }

    @Override
    protected void onResume() {
        // prefs is normally set by onCreate; this fallback reads the same default preferences.
        if (prefs == null) {
            prefs = PreferenceManager
                    .getDefaultSharedPreferences(getApplicationContext());
        }
        try {
            // Re-registers the face-down listener that onStop removes; sensorManager is non-null
            // only when the feature was set up in onCreate.
            if (sensorManager != null)
                sensorManager.registerListener(sensorListener, sensor,
                        SensorManager.SENSOR_DELAY_NORMAL);
        } catch (Exception ex) {

        }
        super.onResume();
    }

    @Override
    public void onStart() {
        super.onStart();
        // leftForSettings is set just before leaving for a settings screen. It is cleared on
        // return so that later stops are checked again.
        leftForSettings = false;
    }

    @Override
    public void onStop() {
        super.onStop();
        try {
            if (sensorManager != null) {
                sensorManager.unregisterListener(sensorListener);
            }
        } catch (Exception e) {

        }

        // LockCheckTask is scheduled once through AppLockUtils.scheduleOnce with a delay of 1000,
        // and it decides whether to close the screens.
        if (telephonyManager != null) {
            AppLockUtils.scheduleOnce(new LockCheckTask(), 1000);
        }
    }

    /**
     * Explains why the accessibility service is needed, and Enable opens its settings. Cancelling
     * does nothing, so the next row tap shows the dialog again.
     */
    private void showAccessibilityDialog() {
        AlertDialog.Builder builder;

        builder = new AlertDialog.Builder(this, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);

        builder.setTitle("BIND ACCESSIBILITY SERVICE");
        builder.setMessage(
                "You must allow the accessibility service to use applock so that you can use the applock feature fast and reduce battery usage.");
        builder.setPositiveButton("Enable", new AccessibilityDialogListener());
        builder.setOnCancelListener(new CancelListener());

        builder.create().show();
    }

    /**
     * Created along with the activity, so onCreate, onResume and onStop register and unregister
     * the same listener object.
     */
    private SensorEventListener sensorListener = new FaceDownSensorListener();

    class AccessibilityDialogListener implements
            DialogInterface.OnClickListener {
        @Override
        public void onClick(DialogInterface dialog,
                            int which) {
            dialog.dismiss();
            // Marks the settings trip so LockCheckTask keeps the screens open. It also sets
            // isfirstitemclick, so later taps toggle rows without showing this dialog.
            leftForSettings = true;
            prefsEditor.putBoolean("isfirstitemclick", true);
            prefsEditor.commit();
            startActivity(new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS));
            Toast.makeText(TimeListApplicationActivity.this.getApplicationContext(),
                    "Tap on Time Lock",
                    Toast.LENGTH_LONG).show();
        }
    }

    class CancelListener implements DialogInterface.OnCancelListener {
        @Override
        public void onCancel(DialogInterface dialog) {

        }
    }

    /**
     * Writes the bitmap as a JPEG at quality 100 to lock_bg.jpg in the files directory, the path
     * onCreate checks. If opening the stream fails, no file is created and the next onCreate tries
     * again.
     */
    class SaveWallpaperTask extends AsyncTask<Void, Void, Void> {
        private final Bitmap bitmap;

        SaveWallpaperTask(Bitmap bitmap) {
            this.bitmap = bitmap;
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                FileOutputStream out = new FileOutputStream(
                        new File(TimeListApplicationActivity.this.getFilesDir()
                                + "/lock_bg.jpg"));
                this.bitmap.compress(Bitmap.CompressFormat.JPEG, 100,
                        out);
                out.close();
            } catch (IOException e) {
                e.printStackTrace();
                return null;
            }
            return null;
        }
    }

    class ResetExitFlagTask implements Runnable {
        @Override
        public void run() {
            TimeListApplicationActivity.this.exitPending = false;
        }
    }

    /**
     * Opens TimeApplockSettingActivity. If the first start throws, it retries once with
     * FLAG_ACTIVITY_NEW_TASK, then applies the activitychange enter animation with a fade out.
     */
    class SettingsClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            try {
                TimeListApplicationActivity.this.startActivity(new Intent(
                        TimeListApplicationActivity.this.getApplicationContext(),
                        TimeApplockSettingActivity.class));
            } catch (Exception e) {
                Intent in = new Intent(
                        TimeListApplicationActivity.this.getApplicationContext(),
                        TimeApplockSettingActivity.class);
                in.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                TimeListApplicationActivity.this.startActivity(in);
            }

            TimeListApplicationActivity.this.overridePendingTransition(
                    R.anim.activitychange, android.R.anim.fade_out);
        }
    }

    class BackClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            // The on-screen back button goes through onBackPressed, so it follows the same exit
            // rule.
            TimeListApplicationActivity.this.onBackPressed();
        }
    }

    class HintClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            AlertDialog.Builder hint;
            // The Material light alert style exists only from Lollipop, so older devices get the
            // default dialog theme.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                hint = new AlertDialog.Builder(TimeListApplicationActivity.this,
                        android.R.style.Theme_Material_Light_Dialog_Alert);
            } else {
                hint = new AlertDialog.Builder(TimeListApplicationActivity.this);
            }
            hint.setTitle("Hint (Shortcut)");
            hint.setIcon(R.drawable.icon_hint);
            hint.setMessage(TimeListApplicationActivity.this.getResources()
                    .getString(R.string.hint_applock));
            hint.setNeutralButton("Ok Got it", new DismissListener());
            hint.create().show();
        }

        class DismissListener implements DialogInterface.OnClickListener {
            @Override
            public void onClick(DialogInterface dialog,
                                int which) {
                dialog.dismiss();
            }
        }
    }

    /**
     * Requests usage access through AppHelper only when some activity handles
     * ACTION_USAGE_ACCESS_SETTINGS, so devices without that screen are not sent to it.
     */
    class UsageAccessRunnable implements Runnable {
        @Override
        public void run() {
            if (isIntentResolvable(new Intent(
                    Settings.ACTION_USAGE_ACCESS_SETTINGS))) {
                AppHelper.requestUsageAccess(TimeListApplicationActivity.instance);
            }

        }
    }

    class FaceDownSensorListener implements SensorEventListener {
        @Override
        public void onSensorChanged(SensorEvent event) {
            try {
                // values[2] is the z axis in m/s². Only readings strictly between -10 and -9
                // count, so -9.8 fires the action and -8.5 does not.
                float axis = event.values[2];
                // z axis close to -g: the device lies face down
                if (!((axis > 9.0D) && (axis < 10.0D))
                        && ((axis > -10.0D) && (axis < -9.0D))) {
                    if (!faceDownTriggered) {
                        faceDownTriggered = true;

                        // Each mode checks its own value, so at most one branch runs. Any
                        // exception, such as Uri.parse throwing on a missing URL_Name, is
                        // swallowed by the catch below.
                        if (selectedMode == 1) {
                            AppLockUtils.launchApp(getApplicationContext(),
                                    getPackageManager(),
                                    prefs.getString("Package_Name", null));
                        }

                        if (selectedMode == 2) {
                            url = prefs.getString("URL_Name", null);
                            startActivity(new Intent(Intent.ACTION_VIEW, Uri
                                    .parse(url)));
                        }

                        if (selectedMode == 0) {
                            Intent intent = new Intent(Intent.ACTION_MAIN);
                            intent.addCategory(Intent.CATEGORY_HOME);
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(intent);
                        }
                    }
                }
            } catch (Exception e) {

            }
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {

        }
    }

    /**
     * Runs once after onStop and decides whether to close the list screen and TimeMainActivity;
     * any exception is swallowed. Each time it closes them, it clears the static TimeMainActivity
     * reference before finishing this screen.
     */
    class LockCheckTask extends TimerTask {
        @Override
        public void run() {
            try {
                // In a call, or with another app in front, the list is closed
                // together with TimeMainActivity. The exception is a pending settings trip.
                if ((AppLockUtils.isInCall(telephonyManager) || !AppLockUtils
                        .getForegroundPackage(instance).equals(getPackageName()))) {
                    if (!leftForSettings) {
                        if (TimeMainActivity.instance != null) {
                            TimeMainActivity.instance.finish();
                            TimeMainActivity.instance = null;
                        }
                        finish();
                    }

                }
                // A screen-off closes the screens whatever leftForSettings says, and starts
                // TimeFirstActivity in their place.
                if (!AppLockUtils.isScreenOn(powerManager)) {
                    Intent splashIntent = new Intent(
                            TimeListApplicationActivity.this.getApplicationContext(),
                            TimeFirstActivity.class);
                    startActivity(splashIntent);
                    if (TimeMainActivity.instance != null) {
                        TimeMainActivity.instance.finish();
                        TimeMainActivity.instance = null;
                    }
                    finish();
                }
            } catch (Exception e) {

            }
        }
    }

}
