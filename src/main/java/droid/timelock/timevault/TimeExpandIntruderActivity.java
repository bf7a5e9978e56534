/*
 * Shows one captured intruder photo full screen, with its capture time and targeted app name taken
 * from the launching intent, and lets the user delete it or copy it into the locked picture albums
 * through a shared confirmation dialog layout. Delete and lock each build a Dialog whose confirm
 * and cancel rows get small listener classes holding that dialog. When the faceDown setting is on,
 * an accelerometer listener fires a configured action once when the device is turned face down; it
 * is registered in onCreate and onResume and removed in onStop. Each onStop also schedules a
 * one-second check that closes the app's screens when the user has left, is in a call or turned
 * the screen off.
 */
package droid.timelock.timevault;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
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
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;

import uk.co.senab.photoview.PhotoView;

import velrezo.applock.AppLockUtils;
import velrezo.applock.TimeApplockSettingActivity;
import velrezo.applock.TimeListApplicationActivity;

import org.apache.commons.io.FileUtils;

import java.io.File;
import java.io.IOException;
import java.util.TimerTask;

@SuppressLint("NewApi")
public class TimeExpandIntruderActivity extends Activity{

    SensorManager sensorManager;
    PowerManager powerManager;

    TelephonyManager telephonyManager;
    Sensor sensor;
    /**
     * Created along with the activity, so onCreate, onResume and onStop all register or remove
     * this same instance.
     */
    private SensorEventListener sensorListener = new FaceDownSensorListener();
    /**
     * Index of this photo in the list screen, from the "pos" extra (0 when absent); deleting uses
     * it to remove the matching row there.
     */
    int position;
    String photoPath;
    /**
     * Face-down action read from "selectedPos": 0 goes to the home screen, 1 launches a stored
     * package and 2 opens a stored URL; any other value launches nothing.
     */
    public int actionMode;
    /**
     * Set by the first qualifying sensor reading; nothing in this class clears it, so the
     * face-down action runs at most once per activity instance.
     */
    boolean actionTriggered;
    SharedPreferences preferences;
    String url;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_view_selfie);
        ImageButton btn_back = (ImageButton) findViewById(R.id.btn_back);
        btn_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TimeExpandIntruderActivity.this.onBackPressed();
            }
        });
        ImageButton btn_delete = (ImageButton) findViewById(R.id.btn_delete);
        btn_delete.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {


                final Dialog dialog = new Dialog(TimeExpandIntruderActivity.this, R.style.CustomDialogTheme);
                View confirmationDialog = getLayoutInflater().inflate(R.layout.delete_dialog, null);
                

                TextView tvDelete = (TextView) confirmationDialog.findViewById(R.id.textView1);
                tvDelete.setTypeface(AppLockUtils.typeface);

                TextView tvMsg = (TextView) confirmationDialog.findViewById(R.id.tv_dialogText);
                tvMsg.setText("Delete this intruder selfie picture?");
                tvMsg.setTypeface(AppLockUtils.typeface);
               
                dialog.setContentView(confirmationDialog);


                confirmationDialog.findViewById(R.id.rlConfirm).setOnClickListener(
                        new ConfirmDeleteListener(dialog));

                confirmationDialog.findViewById(R.id.rlCancel).setOnClickListener(new CancelDeleteListener(dialog));

                dialog.show();


            }
        });
        ImageButton btnNext = (ImageButton) findViewById(R.id.btn_next);
        btnNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                

                final Dialog dialog = new Dialog(TimeExpandIntruderActivity.this, R.style.CustomDialogTheme);
                View confirmationDialog = getLayoutInflater().inflate(R.layout.delete_dialog, null);

                TextView textView = (TextView) confirmationDialog.findViewById(R.id.textView1);
                textView.setTypeface(AppLockUtils.typeface);
                textView.setText("Lock Selfie");

                TextView textView2 = (TextView) confirmationDialog.findViewById(R.id.tv_dialogText);

                textView2.setText("Save and lock this intruder photo with your locked picture albums?");
                textView2.setTypeface(AppLockUtils.typeface);

                dialog.setContentView(confirmationDialog);

                confirmationDialog.findViewById(R.id.rlConfirm).setOnClickListener(new ConfirmLockListener(dialog));

                confirmationDialog.findViewById(R.id.rlCancel).setOnClickListener(new CancelLockListener(dialog));

                dialog.show();


            }
        });
        // Both services are kept for LockCheckTask; onStop schedules that check only when the
        // telephony service was obtained.
        this.powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
        this.telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        this.preferences = PreferenceManager.getDefaultSharedPreferences(this);

        String time = getIntent().getStringExtra("time");
        String app = getIntent().getStringExtra("appName");

        photoPath = getIntent().getStringExtra("path");
        position = getIntent().getIntExtra("pos", 0);
        ((TextView) findViewById(R.id.tvTime)).setText(time); 

        ((TextView) findViewById(R.id.tvAppName)).setText("This guy is trying to break in your " + app + ". we catch him.");
        // Glide loads the file at photoPath into the zoomable PhotoView.
        Glide.with(this)
                .load(photoPath)
                .into((PhotoView) findViewById(R.id.ivImage));

        try {
            // Optional face-down action: only when the "faceDown" setting is on. Any failure,
            // including a device with no accelerometer, is ignored and the feature stays
            // off.
            if (this.preferences.getBoolean("faceDown", false)) {
                this.actionMode = this.preferences.getInt("selectedPos", 0);
                this.sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
                // The same listener is registered again in onResume
                // and removed in onStop.
                this.sensor = this.sensorManager.getSensorList(Sensor.TYPE_ACCELEROMETER).get(0);
                this.sensorManager.registerListener(this.sensorListener, this.sensor, SensorManager.SENSOR_DELAY_NORMAL);
            }
        } catch (Exception e) {
        }
    }

    @Override
    public View onCreateView(View parent, String name, Context context, AttributeSet attrs) {
        return super.onCreateView(parent, name, context, attrs);
    }

    @Override
    public View onCreateView(String name, Context context, AttributeSet attrs) {
        return super.onCreateView(name, context, attrs);
    }

    class CancelDeleteListener implements View.OnClickListener {
        private final Dialog dialog;

        CancelDeleteListener(Dialog dialog) {
            this.dialog = dialog;
        }

        @Override
        public void onClick(View view) {
            dialog.dismiss();
        }
    }

    class ConfirmDeleteListener implements View.OnClickListener {
        private final Dialog dialog;

        ConfirmDeleteListener(Dialog dialog) {
            this.dialog = dialog;
        }

        @Override
        public void onClick(View view) {
            // Order: drop the stored record, delete the file, remove the row from the list screen
            // at the same index when that screen is alive, then close this viewer.
            IntruderRecordStore store = new IntruderRecordStore(getApplicationContext());
            store.deleteIntruder(photoPath);
            // The result of delete is not checked, so a file that is already gone does not stop
            // the list update or the close.
            new File(photoPath).delete();
            // The static instance is null when the list screen is not alive; position must still
            // match that list's current order for the right row to be removed.
            if (TimeAppIntruderActivity.instance != null) {
                TimeAppIntruderActivity.instance.removeIntruder(position);
            }
            TimeExpandIntruderActivity.this.finish();
            dialog.dismiss();
        }
    }

    class CancelLockListener implements View.OnClickListener {
        private final Dialog dialog;

        CancelLockListener(Dialog dialog) {
            this.dialog = dialog;
        }

        @Override
        public void onClick(View view) {
            dialog.dismiss();
        }
    }

    /**
     * Copies the shown photo into the app's private IntruderSelfie album and, when that folder was
     * just created, tells the main screen to add it as a new album.
     */
    class ConfirmLockListener implements View.OnClickListener {
        private final Dialog dialog;

        ConfirmLockListener(Dialog dialog) {
            this.dialog = dialog;
        }

        @Override
        public void onClick(View view) {
            boolean exists;
            File dir = new File(TimeExpandIntruderActivity.this.getFilesDir() + "/locker1762/IntruderSelfie");
            // Captured before mkdir so it records whether the album existed before this click; it
            // gates the main screen update below so an existing album is not added again.
            exists = dir.exists();
            if (!exists) {
                // mkdir creates only the last folder, so locker1762 must already exist; otherwise
                // the copy fails and the error toast shows.
                dir.mkdir();
            }
            try {
                // The copy keeps the source file name, so locking the same photo twice overwrites
                // the earlier copy; the source file stays where it is.
                FileUtils.copyFile(new File(TimeExpandIntruderActivity.this.photoPath),  new File(dir, new File(TimeExpandIntruderActivity.this.photoPath).getName()));
                Toast.makeText(TimeExpandIntruderActivity.this.getApplicationContext(), "Photo copied to locker", Toast.LENGTH_SHORT).show();
                if (TimeMainActivity.instance != null && !exists) {
                    TimeMainActivity.instance.addIntruderSelfie(dir.getAbsolutePath());
                }
            } catch (IOException e) {
                Toast.makeText(TimeExpandIntruderActivity.this.getApplicationContext(), "error, not copied", Toast.LENGTH_SHORT).show();
            }
            // The dialog closes on success and on failure alike, while the viewer itself stays
            // open.
            dialog.dismiss();
        }
    }

    @Override
    protected void onPause() {

        // Passing 0 for the enter animation and R.anim.exit for the exit one plays the exit
        // animation as this screen leaves.
        overridePendingTransition(0, R.anim.exit);
        super.onPause();
    }

    @Override
    protected void onResume() {

        try {
            // sensorManager is set only in onCreate when faceDown was on, so without that setting
            // nothing is registered here.
            if (sensorManager != null) {
                sensorManager.registerListener(sensorListener, sensor, SensorManager.SENSOR_DELAY_NORMAL);
            }
        } catch (Exception e) {

        }
        super.onResume();
    }

    @Override
    protected void onStart() {

        super.onStart();
    }

    @Override
    protected void onStop() {

        try {
            if (this.sensorManager != null) {
                // Removing the listener here stops face-down events while the screen is not
                // visible; onResume adds it back.
                this.sensorManager.unregisterListener(this.sensorListener);
            }
        } catch (Exception e) {
        }
        if (this.telephonyManager != null) {
            // LockCheckTask runs once after 1000 ms, so it sees the foreground package, call state
            // and screen state as they are a second after this screen stops.
            AppLockUtils.scheduleOnce(new LockCheckTask(), 1000);
        }
        super.onStop();
    }

    class LockCheckTask extends TimerTask {

        LockCheckTask() {
        }

        @Override
        public void run() {
            try {
                // A call in progress or another package in the foreground counts as leaving; then
                // this screen and every screen with a live static instance are finished.
                if (AppLockUtils.isInCall(telephonyManager) || !AppLockUtils.getForegroundPackage(getApplicationContext()).equals(getPackageName())) {
                    finish();
                    Activity activity = TimeListApplicationActivity.instance;
                    if (activity != null) {
                        activity.finish();
                    }
                    activity = TimeApplockSettingActivity.instance;
                    if (activity != null) {
                        activity.finish();
                    }
                    activity = TimeAppIntruderActivity.instance;
                    if (activity != null) {
                        activity.finish();
                    }
                    activity = TimeSettingActivity.instance;
                    if (activity != null) {
                        activity.finish();
                    }
                    activity = TimeMainActivity.instance;
                    if (activity != null) {
                        activity.finish();
                    }
                }
                // Checked apart from the test above, so both blocks can run; a dark screen also
                // restarts at TimeFirstActivity with CLEAR_TOP, which leads on to the clock lock
                // screen.
                if (!AppLockUtils.isScreenOn(powerManager)) {
                    finish();
                    Activity activity = TimeListApplicationActivity.instance;
                    if (activity != null) {
                        activity.finish();
                    }
                    activity = TimeApplockSettingActivity.instance;
                    if (activity != null) {
                        activity.finish();
                    }
                    activity = TimeAppIntruderActivity.instance;
                    if (activity != null) {
                        activity.finish();
                    }
                    activity = TimeSettingActivity.instance;
                    if (activity != null) {
                        activity.finish();
                    }
                    activity = TimeMainActivity.instance;
                    if (activity != null) {
                        activity.finish();
                    }
                    Intent it = new Intent(getApplicationContext(), TimeFirstActivity.class);
                    it.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(it);
                }
            } catch (Exception ex) {
            	// Any failure, such as a null foreground package reaching equals, is only printed
            	// and nothing is closed after that point.
            	ex.printStackTrace();
            }
        }
    }

    class FaceDownSensorListener implements SensorEventListener {
        FaceDownSensorListener() {
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
        }

        @Override
        public void onSensorChanged(SensorEvent event) {
            try {
                // values[2] is acceleration along the z axis in m/s²; lying face down reads about
                // -9.8, close to minus gravity.
                float value = event.values[2];
                // Acts once when the device lies face down (z-axis between -10 and -9)
                if (((value <= 9.0f || value >= 10.0f) && value <= -10.0f) || value >= -9.0f || TimeExpandIntruderActivity.this.actionTriggered) {
                    return;
                }
                // Set before launching, so later readings return early even when the launch below
                // throws.
                TimeExpandIntruderActivity.this.actionTriggered = true;
                if (TimeExpandIntruderActivity.this.actionMode == 1) {
                    // Mode 1 launches the package stored under Package_Name.
                    AppLockUtils.launchApp(TimeExpandIntruderActivity.this.getApplicationContext(), TimeExpandIntruderActivity.this.getPackageManager(), TimeExpandIntruderActivity.this.preferences.getString("Package_Name", null));
                }
                if (TimeExpandIntruderActivity.this.actionMode == 2) {
                    TimeExpandIntruderActivity.this.url = TimeExpandIntruderActivity.this.preferences.getString("URL_Name", null);
                    TimeExpandIntruderActivity.this.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(TimeExpandIntruderActivity.this.url)));
                }
                if (TimeExpandIntruderActivity.this.actionMode == 0) {
                    Intent startMain = new Intent(Intent.ACTION_MAIN);
                    startMain.addCategory(Intent.CATEGORY_HOME);
                    // CATEGORY_HOME with NEW_TASK sends the user to the launcher and leaves this
                    // screen in the background.
                    startMain.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    TimeExpandIntruderActivity.this.startActivity(startMain);
                }
            } catch (Exception e) {
            }
        }
    }
}
