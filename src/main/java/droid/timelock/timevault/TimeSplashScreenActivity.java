/*
 * Shows a full-screen splash, asks for storage and camera permissions, and after a 3000 ms delay
 * starts TimeFirstActivity and finishes. The delayed launch is scheduled either in onCreate, when
 * all permissions are already held, or in onRequestPermissionsResult after they are granted. Both
 * paths store the Handler and Runnable in shared fields so that a back press or onDestroy can
 * cancel a pending launch. Six broadcast receivers are registered on this activity's context in
 * onCreate, and each is unregistered in onDestroy.
 */
package droid.timelock.timevault;

import android.app.Activity;
import android.app.admin.DeviceAdminReceiver;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import droid.deviceadmin.TimeMyAdmin;
import droid.projectstar.timelock.android.alarm.AlarmReceiver;

import velrezo.applock.TimeAppReciever;
import velrezo.applock.TimeBootReciever;

public class TimeSplashScreenActivity extends Activity {

    /**
     * Each receiver instance is kept in a field so onDestroy can unregister the same object that
     * was registered.
     */
    TimeMyAdmin adminReceiver;
    TimeBootReciever bootReceiver;
    TimeAppReciever appReceiver;
    WifiBluetoothReceiver wifiBluetoothReceiver;
    TimeAlarmReciever timeAlarmReceiver;
    AlarmReceiver alarmReceiver;

    /**
     * These stay null while the permission request is pending or after it is denied, because they
     * are only created once permission passes.
     */
    Handler handler;
    Runnable launchRunnable;

    /**
     * Asks for storage and camera access on API 23+ and returns false while the request is
     * pending, so the caller waits for onRequestPermissionsResult. The request is sent when any
     * of the three is missing. If all three are already granted, this returns true without asking.
     */
    boolean checkPermissions() {
        // Each flag is true when the permission is missing, not when it is held.
        boolean write = ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED;
        boolean camera = ContextCompat.checkSelfPermission(this, android.Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED;
        boolean read = ContextCompat.checkSelfPermission(this, android.Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && (write || read || camera)) {
            // Results come back in this array order (write, read, camera), and request code 111 is
            // the code onRequestPermissionsResult checks for.
            ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE, android.Manifest.permission.READ_EXTERNAL_STORAGE, android.Manifest.permission.CAMERA},
                    111);
            return false;
        }
        return true;
    }

    @Override
    public void onBackPressed() {
        try {
            // If the launch was never scheduled, handler is null and this call throws; the empty
            // catch lets the back press still finish.
            handler.removeCallbacks(launchRunnable);
        } catch (Exception e) {
        }
        finish();
        // After finish, the whole process is ended, not just this activity.
        System.exit(0);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The splash hides the status bar and keeps the screen on during the delay.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.mainsplash_screen);
        // When this returns false, no launch is scheduled here and onRequestPermissionsResult
        // takes over. The receivers below are registered in either case.
        if (checkPermissions()) {
            handler = new Handler();
            launchRunnable = new Runnable() {
                @Override
                public void run() {
                    Intent i = new Intent(TimeSplashScreenActivity.this, TimeFirstActivity.class);
                    TimeSplashScreenActivity.this.startActivity(i);
                    // Finishing the splash removes it from the back stack, so Back from
                    // TimeFirstActivity does not return here.
                    TimeSplashScreenActivity.this.finish();
                }
            };
            handler.postDelayed(launchRunnable, 3000);
        }
        adminReceiver = new TimeMyAdmin();
        IntentFilter admin = new IntentFilter();
        admin.addAction(DeviceAdminReceiver.ACTION_DEVICE_ADMIN_ENABLED);
        registerReceiver(adminReceiver, admin);
        bootReceiver = new TimeBootReciever();
        IntentFilter boot = new IntentFilter();
        boot.addAction("droid.unstoppable.service");
        boot.addAction(Intent.ACTION_BOOT_COMPLETED);
        registerReceiver(bootReceiver, boot);
        appReceiver = new TimeAppReciever();
        IntentFilter app = new IntentFilter();
        app.addAction(Intent.ACTION_PACKAGE_ADDED);
        app.addAction(Intent.ACTION_PACKAGE_REMOVED);
        app.addAction(Intent.ACTION_PACKAGE_REPLACED);
        // Package broadcasts carry a package: URI as their data, and a filter without this scheme
        // would not match them.
        app.addDataScheme("package");
        registerReceiver(appReceiver, app);
        wifiBluetoothReceiver = new WifiBluetoothReceiver();
        IntentFilter wifibluetooth = new IntentFilter();
        wifibluetooth.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
        wifibluetooth.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        registerReceiver(wifiBluetoothReceiver, wifibluetooth);
        timeAlarmReceiver = new TimeAlarmReciever();
        IntentFilter timeAlarm = new IntentFilter();
        registerReceiver(timeAlarmReceiver, timeAlarm);
        alarmReceiver = new AlarmReceiver();
        IntentFilter alarm = new IntentFilter();
        registerReceiver(alarmReceiver, alarm);
    }

    @Override
    public void onDestroy() {
        // Every receiver field is set in onCreate, so each unregister matches one registration.
        // Unregistering a receiver twice would throw. A pending launch goes with this instance.
        super.onDestroy();
        if (handler != null) {
            // handler is null when no launch was ever scheduled, so the guard avoids calling
            // removeCallbacks on null.
            handler.removeCallbacks(launchRunnable);
        }
        if (adminReceiver != null) {
            unregisterReceiver(adminReceiver);
        }
        if (bootReceiver != null) {
            unregisterReceiver(bootReceiver);
        }
        if (appReceiver != null) {
            unregisterReceiver(appReceiver);
        }
        if (wifiBluetoothReceiver != null) {
            unregisterReceiver(wifiBluetoothReceiver);
        }
        if (timeAlarmReceiver != null) {
            unregisterReceiver(timeAlarmReceiver);
        }
        if (alarmReceiver != null) {
            unregisterReceiver(alarmReceiver);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode != 111) {
            return;
        }
        // All three must be granted to start the same 3000 ms launch as
        // onCreate.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED && grantResults[1] == PackageManager.PERMISSION_GRANTED && grantResults[2] == PackageManager.PERMISSION_GRANTED) {
            handler = new Handler();
            launchRunnable = new Runnable() {
                @Override
                public void run() {
                    Intent i = new Intent(TimeSplashScreenActivity.this, TimeFirstActivity.class);
                    TimeSplashScreenActivity.this.startActivity(i);
                    TimeSplashScreenActivity.this.finish();
                }
            };
            handler.postDelayed(launchRunnable, 3000);
            return;
        }
        // Any denial closes the splash without launching.
        Toast.makeText(this, "Premission not granted", Toast.LENGTH_SHORT).show();
        // Unlike onBackPressed, this path only finishes the activity and leaves the process
        // running.
        finish();
    }
}
