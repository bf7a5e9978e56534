/*
 * Lets the user pick a new passcode as an hour and a minute on two number pickers, which start at
 * the stored "hour" and "minute" preferences (0 when unset). Saving hands the pair to
 * TimeLockApplication.setTimeAndSave, writes the same pair back to the preferences and closes the
 * screen.
 */
package droid.timelock.timevault;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.NumberPicker;
import android.widget.Toast;


import velrezo.applock.AppLockUtils;

/**
 * Sets a new clock passcode: hour 0-11 and minute 0-59, the range the clock can show.
 */
public class TimeChangePasscodeActivity extends Activity {

    SharedPreferences prefs;
    NumberPicker hourPicker, minutePicker;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_change_passcode);
        AppLockUtils.applyNightMode(findViewById(R.id.viewNightMode));
        prefs = PreferenceManager.getDefaultSharedPreferences(this);

        // Pads to two digits, so 7 shows as 07, as on a clock face.
        NumberPicker.Formatter twoDigits = new NumberPicker.Formatter() {
            @Override
            public String format(int value) {
                return String.format("%02d", value);
            }
        };
        hourPicker = (NumberPicker) findViewById(R.id.np_hour);
        hourPicker.setMinValue(0);
        hourPicker.setMaxValue(11);
        hourPicker.setFormatter(twoDigits);
        // The range is set before the value, so the stored hour is applied against 0-11.
        hourPicker.setValue(prefs.getInt("hour", 0));
        minutePicker = (NumberPicker) findViewById(R.id.np_minute);
        minutePicker.setMinValue(0);
        minutePicker.setMaxValue(59);
        minutePicker.setFormatter(twoDigits);
        minutePicker.setValue(prefs.getInt("minute", 0));

        findViewById(R.id.rlBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        findViewById(R.id.save_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int hour = hourPicker.getValue();
                int minute = minutePicker.getValue();
                ((TimeLockApplication) getApplication()).setTimeAndSave(hour, minute);
                // commit writes synchronously, so the values are stored before finish runs.
                prefs.edit().putInt("hour", hour).putInt("minute", minute).commit();
                Toast.makeText(getApplicationContext(), "Passcode changed", Toast.LENGTH_SHORT).show();
                finish();
            }
        });
    }

    @Override
    protected void onStop() {
        super.onStop();
        // The settings and main screens are the ones under this screen; the close check skips a
        // null entry.
        AppLockUtils.scheduleCloseCheck(this, TimeSettingActivity.instance, TimeMainActivity.instance);
    }
}
