/*
 * Settings screen for the app lock. Its rows open the PIN, pattern, cover, intruder and background
 * screens, and four switches write boolean preferences immediately. The PIN and pattern screens
 * are started for a result, and only a RESULT_OK reply records which method is active in
 * "isPattern". Toggling the "isAccess" or "isFrozen" switch also decides again whether the polling
 * lock service should run. On stop, a close check is scheduled together with the other screens'
 * static instances.
 */
package velrezo.applock;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.CompoundButton;

import androidx.appcompat.widget.SwitchCompat;

import droid.applock.lockpattern.TimeLockPatternActivity;
import droid.timelock.timevault.R;
import droid.timelock.timevault.TimeAppIntruderActivity;
import droid.timelock.timevault.TimeCoverActivity;
import droid.timelock.timevault.TimeIntruderSettingActivity;
import droid.timelock.timevault.TimeMainActivity;
import droid.timelock.timevault.TimeSettingActivity;


/**
 * App-lock settings: PIN or pattern, fake cover, intruder photos, lock background, and the switches
 * the lock services read.
 */
public class TimeApplockSettingActivity extends Activity implements View.OnClickListener,
        CompoundButton.OnCheckedChangeListener {

    /**
     * These request codes let onActivityResult tell the PIN reply from the pattern reply.
     */
    static final int REQUEST_PIN = 1;
    static final int REQUEST_PATTERN = 2;

    /**
     * Set to the current screen in onCreate so that other screens can reach it statically.
     */
    public static Activity instance;

    SharedPreferences prefs;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_applock_setting);
        instance = this;
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        AppLockUtils.applyNightMode(findViewById(R.id.viewNightMode));

        findViewById(R.id.rlBack).setOnClickListener(this);
        findViewById(R.id.rl_pin).setOnClickListener(this);
        findViewById(R.id.rl_pattern).setOnClickListener(this);
        findViewById(R.id.rl_cover).setOnClickListener(this);
        findViewById(R.id.rl_intruder_setting).setOnClickListener(this);
        findViewById(R.id.rl_intruders).setOnClickListener(this);
        findViewById(R.id.rl_background).setOnClickListener(this);

        // Each switch shows the stored value before its listener is attached.
        initSwitch(R.id.sw_immediately, "immediately", true);
        initSwitch(R.id.sw_access, "isAccess", false);
        initSwitch(R.id.stealth_btn, "stealthMode", false);
        initSwitch(R.id.sw_frozen, "isFrozen", false);
    }

    private void initSwitch(int id, String key, boolean defaultValue) {
        SwitchCompat sw = (SwitchCompat) findViewById(id);
        // The listener is attached only after setChecked, so restoring the stored value triggers
        // no preference write and no updateLockService call.
        sw.setChecked(prefs.getBoolean(key, defaultValue));
        sw.setOnCheckedChangeListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.rlBack:
                onBackPressed();
                break;
            case R.id.rl_pin:
                startActivityForResult(new Intent(this, TimeSetAppPwdActivity.class), REQUEST_PIN);
                break;
            case R.id.rl_pattern:
                // The pattern screen opens in create mode because of its CREATE_PATTERN_ACTION
                // intent action.
                startActivityForResult(new Intent(TimeLockPatternActivity.CREATE_PATTERN_ACTION,
                        null, this, TimeLockPatternActivity.class), REQUEST_PATTERN);
                break;
            case R.id.rl_cover:
                startActivity(new Intent(this, TimeCoverActivity.class));
                break;
            case R.id.rl_intruder_setting:
                startActivity(new Intent(this, TimeIntruderSettingActivity.class));
                break;
            case R.id.rl_intruders:
                startActivity(new Intent(this, TimeAppIntruderActivity.class));
                break;
            case R.id.rl_background:
                startActivity(new Intent(this, TimeBackGroundsActivity.class));
                break;
            default:
                break;
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        switch (buttonView.getId()) {
            case R.id.sw_immediately:
                prefs.edit().putBoolean("immediately", isChecked).commit();
                break;
            case R.id.stealth_btn:
                prefs.edit().putBoolean("stealthMode", isChecked).commit();
                break;
            case R.id.sw_access:
                prefs.edit().putBoolean("isAccess", isChecked).commit();
                // Only the access and frozen switches affect whether the polling service runs, so
                // only these two cases call updateLockService.
                updateLockService();
                break;
            case R.id.sw_frozen:
                prefs.edit().putBoolean("isFrozen", isChecked).commit();
                updateLockService();
                break;
            default:
                break;
        }
    }

    /** Runs the polling lock service only while isFrozen and isAccess are both off and any app is locked. */
    private void updateLockService() {
        // Either flag stops the service by broadcast. For example, isAccess on with three locked
        // apps still sends the stop broadcast.
        if (prefs.getBoolean("isFrozen", false) || prefs.getBoolean("isAccess", false)) {
            sendBroadcast(new Intent(AppLockUtils.ACTION_STOP_SERVICE));
        } else if (new LockedPackagesLoader(this).loadLockedPackages().size() > 0) {
            startService(new Intent(this, TimeMyAppLockService.class));
            // ACTION_RELOAD_LOCKS is broadcast right after startService, whether or not the
            // service was already running.
            sendBroadcast(new Intent(AppLockUtils.ACTION_RELOAD_LOCKS));
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled PIN or pattern screen leaves isPattern unchanged.
        if (resultCode != RESULT_OK) {
            return;
        }
        if (requestCode == REQUEST_PIN) {
            prefs.edit().putBoolean("isPattern", false).commit();
        } else if (requestCode == REQUEST_PATTERN) {
            // Choosing a pattern also clears passSet in the same commit.
            prefs.edit().putBoolean("isPattern", true).putBoolean("passSet", false).commit();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Each time this screen stops, it hands scheduleCloseCheck the static instances of the
        // list, settings and main screens.
        AppLockUtils.scheduleCloseCheck(this, TimeListApplicationActivity.instance, TimeSettingActivity.instance, TimeMainActivity.instance);
    }
}
