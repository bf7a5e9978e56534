/*
 * Shows and saves the intruder-detector settings: two switches, a wrong-attempt count and a help
 * dialog, all written to the default shared preferences through one shared editor that commits
 * after each change. Tapping a row flips its switch, and the switch's change listener does the
 * saving, so rows and switches share one save path. When the face-down preference is on, onCreate
 * registers an accelerometer listener that, on the first face-down reading, goes home, launches a
 * stored package or opens a stored URL, depending on the saved action. onResume registers that
 * listener again, and onStop removes it and schedules a check that closes the app's activities
 * once the user is in a call, has switched apps or has turned the screen off.
 */
package droid.timelock.timevault;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.util.AttributeSet;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;

import velrezo.applock.AppLockUtils;
import velrezo.applock.TimeApplockSettingActivity;
import velrezo.applock.TimeListApplicationActivity;

import java.util.TimerTask;

public class TimeIntruderSettingActivity extends AppCompatActivity
        implements CompoundButton.OnCheckedChangeListener, View.OnClickListener {
    /**
     * Face-down action read from selectedPos in onCreate: 0 goes to the home screen, 1 launches
     * the package saved under Package_Name, 2 opens the URL saved under URL_Name, and any other
     * value does nothing.
     */
    public int action;
    /**
     * Assigned only inside onCreate's face-down branch; onResume and onStop test it for null to
     * know whether there is a listener to register or remove.
     */
    SensorManager sensorManager;
    TelephonyManager telephonyManager;
    PowerManager powerManager;
    TextView tryCountText;
    TextView intruderText;
    MediaPlayer mediaPlayer;
    SharedPreferences prefs;
    View nightModeView;
    SwitchCompat shutterSwitch;
    View enableRow;
    SwitchCompat enableSwitch;
    /**
     * Shared by onCheckedChanged and TryCountClickListener; each change is followed by commit,
     * which writes synchronously, so the value is stored before the next screen reads it.
     */
    SharedPreferences.Editor editor;
    Sensor sensor;
    View soundRow;
    private SensorEventListener sensorListener = new TiltSensorListener();
    String url;
    /**
     * Set by the tilt listener before it acts, so further face-down readings don't repeat the
     * action; nothing in this class clears it.
     */
    boolean triggered;

    // Closes the app's screens once a call is active, another app is in front or the screen is off.
    class LockCheckTask extends TimerTask {
        LockCheckTask() {
        }

        public void run() {
            // The call-or-other-app check and the screen-off check are independent, so a run where
            // both hold finishes the activities in both blocks, and only the second also restarts
            // TimeFirstActivity.
            try {
                if (AppLockUtils.isInCall(TimeIntruderSettingActivity.this.telephonyManager)
                        || !AppLockUtils.getForegroundPackage(TimeIntruderSettingActivity.this.getApplicationContext()).equals(TimeIntruderSettingActivity.this.getPackageName())) {
                    TimeIntruderSettingActivity.this.finish();
                    if (TimeListApplicationActivity.instance != null) {
                        TimeListApplicationActivity.instance.finish();
                    }
                    if (TimeApplockSettingActivity.instance != null) {
                        TimeApplockSettingActivity.instance.finish();
                    }
                    if (TimeAppIntruderActivity.instance != null) {
                        TimeAppIntruderActivity.instance.finish();
                    }
                    if (TimeSettingActivity.instance != null) {
                        TimeSettingActivity.instance.finish();
                    }
                    TimeMainActivity.instance.finish();
                }
                if (!AppLockUtils.isScreenOn(TimeIntruderSettingActivity.this.powerManager)) {
                    TimeIntruderSettingActivity.this.finish();
                    if (TimeListApplicationActivity.instance != null) {
                        TimeListApplicationActivity.instance.finish();
                    }
                    if (TimeApplockSettingActivity.instance != null) {
                        TimeApplockSettingActivity.instance.finish();
                    }
                    if (TimeAppIntruderActivity.instance != null) {
                        TimeAppIntruderActivity.instance.finish();
                    }
                    if (TimeSettingActivity.instance != null) {
                        TimeSettingActivity.instance.finish();
                    }
                    TimeMainActivity.instance.finish();
                    // Only the screen-off case reopens the app at TimeFirstActivity;
                    // FLAG_ACTIVITY_CLEAR_TOP brings an existing instance of it forward and
                    // finishes the activities above it in its task.
                    Intent intent = new Intent(TimeIntruderSettingActivity.this.getApplicationContext(), TimeFirstActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    TimeIntruderSettingActivity.this.startActivity(intent);
                }
            } catch (Exception e) {
                // Any exception from these checks or finish calls is printed and the task ends
                // without rethrowing.
                e.printStackTrace();
            }
        }
    }

    // Runs the configured action once when the device is laid face down.
    class TiltSensorListener implements SensorEventListener {
        TiltSensorListener() {
        }

        public void onAccuracyChanged(Sensor sensor, int accuracy) {
        }

        public void onSensorChanged(SensorEvent event) {
            try {
                // values[2] is the accelerometer's z axis in m/s², and lying the device face down
                // puts gravity near -9.8 on it.
                float z = event.values[2];
                // Any z strictly between -10 and -9 already satisfies the first clause, so that
                // range alone decides: z = -9.6 runs the action once, while z = -9.0, or 9.8 when
                // lying face up, does not.
                if (((z <= 9.0f) || (z >= 10.0f)) && (z > -10.0f) && (z < -9.0f) && (!TimeIntruderSettingActivity.this.triggered)) {
                    TimeIntruderSettingActivity.this.triggered = true;
                    // Only one of these branches matches a given action value.
                    if (TimeIntruderSettingActivity.this.action == 1) {
                        AppLockUtils.launchApp(TimeIntruderSettingActivity.this.getApplicationContext(), TimeIntruderSettingActivity.this.getPackageManager(), TimeIntruderSettingActivity.this.prefs.getString("Package_Name", null));
                    }
                    if (TimeIntruderSettingActivity.this.action == 2) {
                        TimeIntruderSettingActivity.this.url = TimeIntruderSettingActivity.this.prefs.getString("URL_Name", null);
                        // Any exception from these actions is dropped by the empty catch, and
                        // triggered is already true, so a failed action is not retried.
                        TimeIntruderSettingActivity.this.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(TimeIntruderSettingActivity.this.url)));
                    }
                    if (TimeIntruderSettingActivity.this.action == 0) {
                        Intent intent = new Intent(Intent.ACTION_MAIN);
                        intent.addCategory(Intent.CATEGORY_HOME);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        TimeIntruderSettingActivity.this.startActivity(intent);
                    }
                }
            } catch (Exception ignored) {
            }
        }
    }

    class DismissClickListener implements View.OnClickListener {
        private final Dialog dialog;

        /**
         * Closes the help dialog from its own button.
         */
        DismissClickListener(Dialog dialog) {
            this.dialog = dialog;
        }

        public void onClick(View view) {
            this.dialog.dismiss();
        }
    }

    class FadeInListener implements Animation.AnimationListener {
        private final View view;

        /**
         * Chained after the fade-out, so the dialog view fades out and then back in.
         */
        FadeInListener(View view) {
            this.view = view;
        }

        public void onAnimationEnd(Animation animation) {
            this.view.startAnimation(AnimationUtils.loadAnimation(TimeIntruderSettingActivity.this.getApplicationContext(), R.anim.abc_fade_in));
        }

        public void onAnimationRepeat(Animation animation) {
        }

        public void onAnimationStart(Animation animation) {
        }
    }

    class TryCountClickListener implements DialogInterface.OnClickListener {
        TryCountClickListener() {
        }

        /**
         * The stored count is the number the picked entry shows (1 to 8, or 10). Picking the first
         * entry stores 1, the same value onCreate falls back to.
         */
        public void onClick(DialogInterface dialog, int which) {
            dialog.dismiss();
            // Must stay in step with the labels built in onClick's rl_tryCount branch: index 8
            // maps to 10, so picking the last label stores 10 and shows "10 times".
            int count = new int[]{1, 2, 3, 4, 5, 6, 7, 8, 10}[which];
            TimeIntruderSettingActivity.this.tryCountText.setText(count + " times");
            TimeIntruderSettingActivity.this.editor.putInt("tryCount", count);
            TimeIntruderSettingActivity.this.editor.commit();
        }
    }

    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Changes arrive both from direct switch taps and from the row taps in onClick; each key
        // is written here and committed after the switch.
        switch (buttonView.getId()) {
            case R.id.enable_btn:
                this.editor.putBoolean("isSelfie", isChecked);
                this.intruderText.setText("Intruder Detector is turned " + (isChecked ? "ON" : "OFF"));
                break;
            case R.id.shutter_btn:
                // isMute holds the shutter switch state, which onCreate restores with a default of
                // true.
                this.editor.putBoolean("isMute", isChecked);
                break;
        }
        this.editor.commit();
    }

    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.rlEnable:
                // Flipping the switch fires onCheckedChanged, which saves the new value, so this
                // branch writes nothing itself; the sound row below works the same way.
                boolean checked = false;
                if (!this.enableSwitch.isChecked()) {
                    checked = true;
                }
                this.enableSwitch.setChecked(checked);
                return;
            case R.id.rlSound:
                boolean flag  = false;
                if (!shutterSwitch.isChecked()) {
                    flag = true;
                }
                this.shutterSwitch.setChecked(flag);
                return;
            case R.id.rl_help:
                // A new player is created on every help tap; the one held before is released here
                // and the last one in onDestroy.
                if (this.mediaPlayer != null) {
                    this.mediaPlayer.release();
                }
                // The shutter sound plays each time the help dialog opens.
                this.mediaPlayer = MediaPlayer.create(getApplicationContext(), R.raw.shuttersound);
                this.mediaPlayer.start();
                Dialog dialog = new Dialog(this, R.style.CustomDialogTheme);
                View dialogView = this.getLayoutInflater().inflate(R.layout.selfie_dialog, null);
                dialogView.findViewById(R.id.button1).setOnClickListener(new DismissClickListener(dialog));
                dialog.setContentView(dialogView);
                dialog.show();
                // The view fades out first; FadeInListener starts the fade-in once that ends.
                Animation animation = AnimationUtils.loadAnimation(this.getApplicationContext(), R.anim.abc_fade_out);
                animation.setAnimationListener(new FadeInListener(dialogView));
                dialogView.startAnimation(animation);
                return;
            case R.id.rl_tryCount:
                // Labels line up one to one with the counts in TryCountClickListener; the list has
                // no entry for 9.
                CharSequence[] items = new CharSequence[]{"1 times", "2 times", "3 times", "4 times", "5 times", "6 times", "7 times", "8 times", "10 times"};
                // From API 21 the picker uses the light Material alert theme; older versions get
                // the default dialog theme.
                AlertDialog.Builder builder = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ? new AlertDialog.Builder(this, android.R.style.Theme_Material_Light_Dialog_Alert) : new AlertDialog.Builder(this));
                builder.setTitle("Wrong Password attempts");
                builder.setItems(items, new TryCountClickListener());
                builder.create().show();
                return;
        }
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.applock_intruder_setting);
        this.powerManager = (PowerManager) getSystemService(POWER_SERVICE);
        this.telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        this.nightModeView = findViewById(R.id.viewNightMode);
        AppLockUtils.applyNightMode(this.nightModeView);
        this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        this.prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        this.editor = this.prefs.edit();
        ((TextView) findViewById(R.id.tvEnable)).setTypeface(AppLockUtils.typeface);
        this.intruderText = (TextView) findViewById(R.id.tvIntruder);
        this.intruderText.setTypeface(AppLockUtils.typeface);
        // isSelfie defaults to true and tryCount to 1, the same defaults the switch and the count
        // picker use.
        this.intruderText.setText("Intruder Detector is turned " + (this.prefs.getBoolean("isSelfie", true) ? "ON" : "OFF"));
        this.tryCountText = (TextView) findViewById(R.id.tvCount);
        this.tryCountText.setTypeface(AppLockUtils.typeface);
        this.tryCountText.setText(this.prefs.getInt("tryCount", 1) + " times");
        ((TextView) findViewById(R.id.tv2)).setTypeface(AppLockUtils.typeface);
        ((TextView) findViewById(R.id.tvSound)).setTypeface(AppLockUtils.typeface);
        ((TextView) findViewById(R.id.tvHelp)).setTypeface(AppLockUtils.typeface);
        this.enableSwitch = (SwitchCompat) findViewById(R.id.enable_btn);
        this.shutterSwitch = (SwitchCompat) findViewById(R.id.shutter_btn);
        // Switches are restored before the listeners are attached, so setting them here neither
        // writes back to the preferences nor rewrites the status text.
        this.enableSwitch.setChecked(this.prefs.getBoolean("isSelfie", true));
        this.shutterSwitch.setChecked(this.prefs.getBoolean("isMute", true));
        this.enableSwitch.setOnCheckedChangeListener(this);
        this.shutterSwitch.setOnCheckedChangeListener(this);
        this.enableRow = findViewById(R.id.rlEnable);
        this.soundRow = findViewById(R.id.rlSound);
        findViewById(R.id.rl_tryCount).setOnClickListener(this);
        findViewById(R.id.rl_help).setOnClickListener(this);
        this.enableRow.setOnClickListener(this);
        this.soundRow.setOnClickListener(this);
        try {
            // Without an accelerometer get(0) throws, the catch skips registration, and the
            // face-down action stays off.
            if (this.prefs.getBoolean("faceDown", false)) {
                this.action = this.prefs.getInt("selectedPos", 0);
                this.sensorManager = (SensorManager) this.getSystemService(SENSOR_SERVICE);
                this.sensor = this.sensorManager.getSensorList(Sensor.TYPE_ACCELEROMETER).get(0);
                this.sensorManager.registerListener(this.sensorListener, this.sensor, SensorManager.SENSOR_DELAY_NORMAL);
            }
        } catch (Exception ignored) {
        }
    }

    public View onCreateView(View parent, String name, Context context, AttributeSet attrs) {
        return super.onCreateView(parent, name, context, attrs);
    }

    public View onCreateView(String name, Context context, AttributeSet attrs) {
        return super.onCreateView(name, context, attrs);
    }

    protected void onDestroy() {
        if (this.mediaPlayer != null) {
            this.mediaPlayer.release();
        }
        super.onDestroy();
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        // The home arrow acts as Back; super still runs afterwards and its result is returned.
        if (item.getItemId() == android.R.id.home)
            onBackPressed();
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        // Registers the listener again after onStop removed it.
        try {
            if (this.sensorManager != null)
                this.sensorManager.registerListener(this.sensorListener, this.sensor, SensorManager.SENSOR_DELAY_NORMAL);
        } catch (Exception e) {
        }
        super.onResume();
    }

    @Override
    protected void onStop() {
        try {
            if (this.sensorManager != null)
                this.sensorManager.unregisterListener(this.sensorListener);
        } catch (Exception e) {
        }
        // The check runs 1000 ms after the activity stops, and only when telephonyManager was
        // obtained, since LockCheckTask asks it about calls.
        if (this.telephonyManager != null)
            AppLockUtils.scheduleOnce(new LockCheckTask(), 1000L);
        super.onStop();
    }
}
