/*
 * Edits a text note stored at the path in the "filePath" extra. An existing file is loaded into
 * the editor, and a missing one is created empty. The "isnew" extra marks a file that this screen
 * deletes if the user cancels or goes back. Save overwrites the file with the text, renames it
 * after its opening characters and returns RESULT_OK, while cancel and back return
 * RESULT_CANCELED. Opening an existing note can arm a one-shot face-down accelerometer action from
 * preferences. Each onStop schedules a delayed check that closes this screen, TimeMainActivity and
 * TimeImportActivity during a call, when another app is in front, or when the screen turns off.
 */
package droid.timelock.timevault;

import android.app.Activity;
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
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import velrezo.applock.AppDialogs;
import velrezo.applock.AppLockUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.TimerTask;

public class ViewNoteActivity extends Activity implements View.OnClickListener {
    EditText noteText;
    Sensor sensor;
    TelephonyManager telephonyManager;
    SharedPreferences preferences;
    private SensorEventListener sensorListener = new ViewNoteFaceDownListener();
    public int selectedPos;
    String filePath, urlName;
    /**
     * Comes from the "isnew" extra (default false); when true, cancel and back delete noteFile, so
     * an abandoned new note leaves no empty file behind.
     */
    boolean isNew;
    /**
     * Built from filePath in onCreate; saveNote renames the file on disk, but this object keeps
     * pointing at the original path.
     */
    File noteFile;
    boolean actionTriggered;
    SensorManager sensorManager;
    PowerManager powerManager;

    /**
     * Writes the whole EditText content to filePath, replacing the old text, then renames the file
     * and finishes with RESULT_OK. The writer uses the platform default charset. If opening or
     * writing throws, only the stack trace is printed: the activity stays open and nothing is
     * renamed.
     */
    private void saveNote() {

        try {

            // FileOutputStream without append truncates the file first, so a shorter edit leaves
            // none of the old text behind.
            OutputStreamWriter out = new OutputStreamWriter(
                    new FileOutputStream(new File(filePath)));

            out.write(noteText.getText().toString());

            out.close();
            String noteName = noteText.getText().toString();
            if (noteName.length() > 8) {
                noteName = noteName.substring(0, 8);
            }

            // The file is renamed after its first 8 characters. For example, "Shopping list"
            // becomes Shopping.txt in the same folder. A note of 8 characters or fewer uses its
            // whole text. Another file of that name is kept, and the note keeps its own name.
            File renamed = new File(noteFile.getParent() + "/" + noteName
                    + ".txt");
            if (!renamed.exists())
                noteFile.renameTo(renamed);
            // The result is set before finish, so the caller sees RESULT_OK whether or not the
            // rename took place.
            setResult(RESULT_OK);
            finish();

        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

    }

    @Override
    public void onBackPressed() {
        setResult(RESULT_CANCELED);
        // Only a note created for this screen is removed; backing out of an existing note leaves
        // its file unchanged.
        if (isNew) {
            noteFile.delete();
        }
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.rlBtnCancel:
            if (isNew) {
                noteFile.delete();
            }
            setResult(RESULT_CANCELED);
            finish();
            break;
        case R.id.rlBtnSave:
            // Empty text is refused with a message and the screen stays open; the length is not
            // trimmed, so a single space counts as content.
            if (noteText.getText().toString().length() < 1) {
                AppDialogs.showMessage(this, "Can not create empty notes");
                return;
            }
            saveNote();
            // saveNote finishes only once the note is written; a failed write keeps the text here.
            if (!isFinishing())
                return;
            setResult(RESULT_OK);
            finish();
            break;

        default:
            break;
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_view_note);
        preferences = PreferenceManager.getDefaultSharedPreferences(this);
        View viewNightMode = findViewById(R.id.viewNightMode);
        AppLockUtils.applyNightMode(viewNightMode);
        findViewById(R.id.rl_save).setBackgroundColor(
                getResources().getColor(R.color.toolbar_color_unselected));
        powerManager = (PowerManager) getSystemService(POWER_SERVICE);

        telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        TextView tvForDate = (TextView) findViewById(R.id.tv_for_Date);
        tvForDate.setTypeface(AppLockUtils.typeface);
        TextView tvSave = (TextView) findViewById(R.id.tvSave);
        tvSave.setTypeface(AppLockUtils.typeface);
        TextView tvCancel = (TextView) findViewById(R.id.tvCancel);
        tvCancel.setTypeface(AppLockUtils.typeface);
        noteText = (EditText) findViewById(R.id.etText);
        findViewById(R.id.rlBtnSave).setOnClickListener(this);
        findViewById(R.id.rlBtnCancel).setOnClickListener(this);
        Intent intent = getIntent();
        filePath = intent.getStringExtra("filePath");
        isNew = intent.getBooleanExtra("isnew", false);
        // The "filePath" extra is required, because new File(null) throws a NullPointerException
        // and onCreate fails.
        noteFile = new File(filePath);
        // Only an existing note arms the face-down listener below; a freshly created file skips
        // it, so sensorManager stays null and onResume and onStop leave the sensor alone.
        if (noteFile.exists()) {
            StringBuilder text = new StringBuilder();

            try {
                BufferedReader br = new BufferedReader(new FileReader(noteFile));
                String line;

                // readLine drops line terminators, so each line gets "\n" back and the loaded text
                // always ends with a newline: a file "a\nb" loads as "a\nb\n", and saving then
                // writes that trailing newline into the file.
                while ((line = br.readLine()) != null) {
                    text.append(line + "\n");
                }
                // setText is reached only after the whole file has been read, so a read error
                // leaves the editor empty.
                noteText.setText(text);
                br.close();
            } catch (IOException e) {
            }
            try {
                boolean faceDown = preferences.getBoolean("faceDown", false);
                if (faceDown) {
                    selectedPos = preferences.getInt("selectedPos", 0);
                    sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
                    sensor = sensorManager.getSensorList(Sensor.TYPE_ACCELEROMETER)
                            .get(0);
                    sensorManager.registerListener(sensorListener, sensor,
                            SensorManager.SENSOR_DELAY_NORMAL);
                }
            } catch (Exception e) {
            }
        } else {
            try {
                // Creates the empty file right away; it is this file that cancel and back delete
                // when isNew is set.
                noteFile.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // Shows when the screen was opened, not when the file was changed, as month abbreviation,
        // day, 12-hour time and AM/PM marker in the default locale.
        SimpleDateFormat sdf = new SimpleDateFormat("MMM,d hh:mm:a");
        String currentDateandTime = sdf.format(Calendar.getInstance().getTime());
        tvForDate.setText(currentDateandTime);
        noteText.setTypeface(AppLockUtils.typeface);
    }

    @Override
    protected void onDestroy() {
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        // Sets the exit animation used when this screen leaves.
        overridePendingTransition(0, R.anim.exit);
        super.onPause();
    }

    @Override
    protected void onResume() {
        try {
            if (sensorManager != null) {
                // Re-registers the listener that onStop removed, but only when the face-down
                // action was armed in onCreate.
                sensorManager.registerListener(sensorListener, sensor,
                        SensorManager.SENSOR_DELAY_NORMAL);
            }
        } catch (Exception e) {
        }
        super.onResume();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        try {
            if (sensorManager != null) {
                sensorManager.unregisterListener(sensorListener);
            }
        } catch (Exception e) {
        }

        if (telephonyManager != null) {
            // After 1000 ms, ViewNoteSecurityCheckTask looks at the call state, the foreground
            // package and the screen state.
            AppLockUtils.scheduleOnce(new ViewNoteSecurityCheckTask(), 1000);
        }
        super.onStop();
    }

    class ViewNoteFaceDownListener implements SensorEventListener {

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
        }

        @Override
        public void onSensorChanged(SensorEvent event) {
            try {
                float z = event.values[2];
                // Passes only for z strictly between -10 and -9 m/s², which means gravity points
                // out through the screen; nothing here resets actionTriggered, so each activity
                // instance runs one action.
                if ((z <= 9 || z >= 10) && z > -10 && z < -9
                        && !actionTriggered) {
                    actionTriggered = true;
                    // selectedPos selects the action: 1 launches the "Package_Name" app, 2 opens
                    // "URL_Name" as a view intent, 0 goes to the home screen. Any exception is
                    // swallowed after actionTriggered is set, so a failed action is not retried.
                    if (selectedPos == 1) {
                        String packName = preferences.getString("Package_Name",
                                null);
                        AppLockUtils.launchApp(getApplicationContext(),
                                getPackageManager(), packName);
                    }
                    if (selectedPos == 2) {
                        urlName = preferences.getString("URL_Name", null);
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri
                                .parse(urlName)));
                    }
                    if (selectedPos == 0) {
                        Intent startMain = new Intent(Intent.ACTION_MAIN);
                        startMain.addCategory(Intent.CATEGORY_HOME);
                        startMain.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(startMain);
                    }

                }
            } catch (Exception e) {
            }

        }

    }

    class ViewNoteSecurityCheckTask extends TimerTask {

        @Override
        public void run() {
            try {
                // An active call or another app in front finishes TimeMainActivity, then
                // TimeImportActivity, then this screen. If either static instance is null, the
                // NullPointerException skips the rest of that branch and lands in the catch.
                if (AppLockUtils.isInCall(telephonyManager)
                        || (!AppLockUtils
                                .getForegroundPackage(getApplicationContext()).equals(
                                        getPackageName()))) {

                    TimeMainActivity.instance.finish();
                    TimeImportActivity.activeInstance.finish();
                    finish();
                }
                // If the screen went dark while this note was hidden, the user is sent to
                // TimeFirstActivity before the same three activities are closed.
                if (!AppLockUtils.isScreenOn(powerManager)) {

                    startActivity(new Intent(getApplicationContext(),
                            TimeFirstActivity.class));
                    TimeMainActivity.instance.finish();
                    TimeImportActivity.activeInstance.finish();
                    finish();

                }
            } catch (Exception e) {
            }

        }

    }
}
