/*
 * Provides the settings screen for uninstall protection. The switch state is stored under
 * "uninstall". Turning it on shows an explanation dialog and then the system screen to activate
 * TimeMyAdmin as device administrator; turning it off removes that admin. Cancelling the dialog or
 * declining on the system screen sets the switch back off. When "faceDown" is on, an accelerometer
 * listener runs one chosen action when the phone lies face down. On stop, a task that runs after
 * one second closes this and other screens when the app has left the foreground or a call is
 * active, but not while the admin request is open.
 */
package droid.timelock.timevault;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.SwitchCompat;

import droid.deviceadmin.TimeMyAdmin;

import velrezo.applock.AppLockUtils;

import java.util.TimerTask;

public class UninstallProtectionActivity extends Activity implements CompoundButton.OnCheckedChangeListener {
    /**
     * Registered in onCreate and onResume, and unregistered in onStop.
     */
    private SensorEventListener sensorListener = new FaceDownSensorListener();
    /**
     * Set once and never cleared here, so the face-down action runs at most once per activity
     * instance.
     */
    boolean actionTriggered;
    /**
     * True from requestDeviceAdmin until onActivityResult or onStart. It stops ProtectionCheckTask
     * from closing screens while the system admin screen covers this one.
     */
    boolean adminRequested;
    ComponentName admincomp;
    DevicePolicyManager devicePolicyManager;
    PowerManager powerManager;
    SharedPreferences.Editor prefsEditor;
    /**
     * Taken from "selectedPos": 0 goes home, 1 launches the stored package, and 2 opens the stored
     * URL.
     */
    public int selectedAction;
    SharedPreferences prefs;
    Sensor sensor;
    SensorManager sensorManager;
    TelephonyManager telephonyManager;
    SwitchCompat uninstall_toggle;
    String urlName;

    private void requestDeviceAdmin() {
        adminRequested = true;
        Intent intent = new Intent(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN);
        intent.putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN, admincomp);
        intent.putExtra(DevicePolicyManager.EXTRA_ADD_EXPLANATION, "Admin Permissions need to Prevent application from Uninstallation and disable Applock.");
        // Request code 1 is what onActivityResult matches.
        startActivityForResult(intent, 1);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cleared for every result, whichever request it answers.
        adminRequested = false;
        if (requestCode != 1) {
            super.onActivityResult(requestCode, resultCode, data);
        } else if (resultCode != RESULT_OK) {
            Toast.makeText(this, "Without permission Protection will not work", Toast.LENGTH_LONG).show();
            // Because the change listener is attached, this re-enters onCheckedChanged with false,
            // which stores false and removes the admin.
            uninstall_toggle.setChecked(false);
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        if (buttonView.getId() != R.id.uninstall_toggle) {
            return;
        }
        if (isChecked) {
            // The stored value becomes true before admin is granted. A decline later writes false
            // through setChecked(false).
            prefsEditor.putBoolean("uninstall", isChecked);
            prefsEditor.commit();
            AlertDialog.Builder builder = new AlertDialog.Builder(this, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT)
                    .setTitle("Information")
                    .setMessage("By Start Protection, You will be asked to activate Device Administrator Permission for this app. TimeLock App uses device administrator permission for prevention of accidentaly Uninstallation and nothing else. To Uninstall this app you need to deactivate device administrator. You can easily deactivate by Turning off Start Protection from the app or you can go to Settings->Security->Device Administrators from your phone anytime.")
                    .setPositiveButton("OK", new AdminRequestClickListener());
            // Back or a tap outside the dialog cancels it and resets the switch. OK dismisses
            // instead, which does not fire this listener.
            builder.setOnCancelListener(new ToggleCancelListener());
            builder.create().show();
            return;
        }
        prefsEditor.putBoolean("uninstall", isChecked);
        prefsEditor.commit();
        devicePolicyManager.removeActiveAdmin(admincomp);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_uninstall_protection);
        AppLockUtils.applyNightMode(findViewById(R.id.viewNightMode));
        findViewById(R.id.toolbar1).setBackgroundColor(getResources().getColor(R.color.toolbar_color_unselected));
        findViewById(R.id.rlstart).setOnClickListener(new ToggleRowClickListener());
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        prefsEditor = prefs.edit();
        devicePolicyManager = (DevicePolicyManager) getSystemService(DEVICE_POLICY_SERVICE);
        admincomp = new ComponentName(this, TimeMyAdmin.class);
        powerManager = (PowerManager) getSystemService(POWER_SERVICE);
        telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        uninstall_toggle = (SwitchCompat) findViewById(R.id.uninstall_toggle);
        // The saved state is restored before the listener is attached, so opening the screen does
        // not replay the dialog or the admin removal.
        uninstall_toggle.setChecked(prefs.getBoolean("uninstall", false));
        uninstall_toggle.setOnCheckedChangeListener(this);
        findViewById(R.id.rlBack).setOnClickListener(new BackClickListener());
        ((TextView) findViewById(R.id.textView1)).setTypeface(AppLockUtils.typeface);
        ((TextView) findViewById(R.id.textView2)).setTypeface(AppLockUtils.typeface);
        ((TextView) findViewById(R.id.textView3)).setTypeface(AppLockUtils.typeface);
        ((TextView) findViewById(R.id.textView4)).setTypeface(AppLockUtils.typeface);
        try {
            if (prefs.getBoolean("faceDown", false)) {
                // selectedAction is only read from preferences when face-down is enabled;
                // otherwise it stays 0.
                selectedAction = prefs.getInt("selectedPos", 0);
                sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
                // On a device without an accelerometer this throws, and the
                // catch leaves face-down detection off.
                sensor = sensorManager.getSensorList(Sensor.TYPE_ACCELEROMETER).get(0);
                sensorManager.registerListener(sensorListener, sensor, SensorManager.SENSOR_DELAY_NORMAL);
            }
        } catch (Exception ignored) {
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        overridePendingTransition(0, R.anim.exit);
        super.onPause();
    }

    @Override
    protected void onResume() {
        try {
            if (sensorManager != null) {
                // Re-registers the listener after onStop removed it. sensorManager is set only
                // when "faceDown" was on in onCreate.
                sensorManager.registerListener(sensorListener, sensor, SensorManager.SENSOR_DELAY_NORMAL);
            }
        } catch (Exception ignored) {
        }
        super.onResume();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Clears the flag each time the activity becomes visible again, including the return from
        // the admin screen.
        adminRequested = false;
    }

    @Override
    protected void onStop() {
        try {
            if (sensorManager != null) {
                sensorManager.unregisterListener(sensorListener);
            }
        } catch (Exception ignored) {
        }
        if (telephonyManager != null) {
            // Runs once, 1000 ms after stop. The delay lets the task see which app took the
            // foreground.
            AppLockUtils.scheduleOnce(new ProtectionCheckTask(), 1000);
        }
        super.onStop();
    }

    class ToggleRowClickListener implements View.OnClickListener {
        public void onClick(View v) {
            // Flipping the switch fires onCheckedChanged, so tapping the row behaves the same as
            // tapping the switch.
            uninstall_toggle.setChecked(!uninstall_toggle.isChecked());
        }
    }

    class BackClickListener implements View.OnClickListener {
        public void onClick(View v) {
            onBackPressed();
        }
    }

    class ToggleCancelListener implements DialogInterface.OnCancelListener {
        public void onCancel(DialogInterface dialog) {
            uninstall_toggle.setChecked(false);
        }
    }

    class AdminRequestClickListener implements DialogInterface.OnClickListener {
        public void onClick(DialogInterface dialog, int which) {
            dialog.dismiss();
            requestDeviceAdmin();
        }
    }

    class FaceDownSensorListener implements SensorEventListener {
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
        }

        public void onSensorChanged(SensorEvent event) {
            try {
                float z = event.values[2];
                // z is acceleration along the screen's axis, in m/s². Lying face up gives about
                // +9.8 and face down about -9.8. The combined tests fire only for -10 < z < -9;
                // for example, z = -9.6 triggers and z = 9.8 is ignored.
                if (z <= 9.0f || z >= 10.0f) {
                    if (z > -10.0f && z < -9.0f && !actionTriggered) {
                        actionTriggered = true;
                        // The three checks are separate ifs, but selectedAction holds one value,
                        // so at most one of them runs.
                        if (selectedAction == 1) {
                            AppLockUtils.launchApp(getApplicationContext(), getPackageManager(), prefs.getString("Package_Name", null));
                        }
                        if (selectedAction == 2) {
                            urlName = prefs.getString("URL_Name", null);
                            // Any failure, such as a missing URL or no app to open it, is absorbed
                            // by the catch.
                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(urlName)));
                        }
                        if (selectedAction == 0) {
                            Intent intent = new Intent(Intent.ACTION_MAIN);
                            intent.addCategory(Intent.CATEGORY_HOME);
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(intent);
                        }
                    }
                }
            } catch (Exception ignored) {
            }
        }
    }

    class ProtectionCheckTask extends TimerTask {
        public void run() {
            try {
                // This branch runs during a call, or when another package is in the foreground,
                // and only while no admin request is open. If either static instance call throws,
                // the catch ends the run and the screen-off check is skipped.
                if ((AppLockUtils.isInCall(telephonyManager) || !AppLockUtils.getForegroundPackage(getApplicationContext()).equals(getPackageName())) && !adminRequested) {
                    TimeMainActivity.instance.finish();
                    TimeSettingActivity.instance.finish();
                    finish();
                }
                // This check is independent of the one above, so both can run in one pass. With
                // the screen off, TimeFirstActivity is started before the screens close.
                if (!AppLockUtils.isScreenOn(powerManager)) {
                    startActivity(new Intent(getApplicationContext(), TimeFirstActivity.class));
                    TimeMainActivity.instance.finish();
                    TimeSettingActivity.instance.finish();
                    finish();
                }
            } catch (Exception ignored) {
            }
        }
    }
}
