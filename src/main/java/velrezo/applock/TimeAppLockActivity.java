/*
 * Shows a four-digit keypad and checks the entered digits against the "password" string in the
 * default shared preferences. Each key press updates enteredDigits, mirrors it into a disabled
 * text field and four toggle dots, and the fourth digit triggers the check. A match runs one of
 * three unlock paths chosen by the launching intent's extras, then finishes. A mismatch clears the
 * input, shakes the dots and vibrates, and the shake listener restores the prompt. Close and back
 * both open the home screen.
 */
package velrezo.applock;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import droid.timelock.timevault.R;

/**
 * PIN lock screen shown over a locked app (or a locked Wi-Fi/Bluetooth switch). Four digits are
 * checked against the stored "password".
 */
public class TimeAppLockActivity extends Activity implements View.OnClickListener {

    /**
     * Index i in both arrays belongs to digit i. onClick appends that index as the digit, so the
     * order must match the keypad.
     */
    private static final int[] DIGIT_IDS = {R.id.r0, R.id.r1, R.id.r2, R.id.r3, R.id.r4,
            R.id.r5, R.id.r6, R.id.r7, R.id.r8, R.id.r9};
    private static final int[] TEXT_IDS = {R.id.textView0, R.id.textView1, R.id.textView2,
            R.id.textView3, R.id.textView4, R.id.textView5, R.id.textView6, R.id.textView7,
            R.id.textView8, R.id.textView9};

    SharedPreferences prefs;
    EditText passcodeField;
    TextView messageView;
    ToggleButton[] dots;
    Animation shakeAnimation;
    Vibrator vibrator;
    String enteredDigits = "";

    /**
     * These flags are read once from the launching intent. unlock tests wifiLock, then btLock,
     * then fromAccess, so only the first true flag takes effect.
     */
    boolean fromAccess, wifiLock, btLock;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_set_app_pwd);
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        fromAccess = getIntent().getBooleanExtra("fromAccess", false);
        wifiLock = getIntent().getBooleanExtra("wifiLock", false);
        btLock = getIntent().getBooleanExtra("btLock", false);
        vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);

        passcodeField = (EditText) findViewById(R.id.lock_editText1);
        // The field is disabled so that digits arrive only through the keypad buttons.
        passcodeField.setEnabled(false);
        messageView = (TextView) findViewById(R.id.lock_textView1);
        messageView.setText("Enter Passcode");
        messageView.setTypeface(AppLockUtils.typeface);

        for (int i = 0; i < DIGIT_IDS.length; i++) {
            findViewById(DIGIT_IDS[i]).setOnClickListener(this);
            findViewById(DIGIT_IDS[i]).setOnTouchListener(new ScaleTouchListener(getApplicationContext()));
            ((TextView) findViewById(TEXT_IDS[i])).setTypeface(AppLockUtils.typeface);
        }
        findViewById(R.id.rClose).setOnClickListener(this);
        findViewById(R.id.rDelete).setOnClickListener(this);

        dots = new ToggleButton[]{(ToggleButton) findViewById(R.id.imageView1),
                (ToggleButton) findViewById(R.id.imageView2),
                (ToggleButton) findViewById(R.id.imageView3),
                (ToggleButton) findViewById(R.id.imageView4)};

        shakeAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.shake);
        shakeAnimation.setAnimationListener(new ShakeAnimationListener());
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.rClose) {
            onBackPressed();
            return;
        }
        if (id == R.id.rDelete) {
            if (enteredDigits.length() > 0) {
                enteredDigits = enteredDigits.substring(0, enteredDigits.length() - 1);
            }
        } else {
            for (int i = 0; i < DIGIT_IDS.length; i++) {
                // The length check stops input at four digits. For example, pressing 7 after "12"
                // gives "127", but pressing a key after "1274" changes nothing.
                if (DIGIT_IDS[i] == id && enteredDigits.length() < 4) {
                    enteredDigits += i;
                }
            }
        }
        passcodeField.setText(enteredDigits);
        updateDots();
        // The check runs only at exactly four digits, right after the fourth dot has been set.
        if (enteredDigits.length() == 4) {
            checkPasscode();
        }
    }

    private void checkPasscode() {
        // If no password is stored, the lookup returns null and equals is false, so every entry is
        // refused.
        if (enteredDigits.equals(prefs.getString("password", null))) {
            unlock();
        } else {
            messageView.setText("Wrong Passcode");
            messageView.setTextColor(Color.RED);
            // The input is cleared here, but the dots are refreshed only when the shake ends,
            // through ShakeAnimationListener.
            enteredDigits = "";
            passcodeField.setText("");
            findViewById(R.id.ll_dots).startAnimation(shakeAnimation);
            vibrator.vibrate(100);
        }
    }

    private void unlock() {
        if (wifiLock || btLock) {
            // The radio that was switched off while locked is switched on again.
            try {
                if (wifiLock) {
                    // The disabled flag is committed synchronously before the radio is switched
                    // back on.
                    prefs.edit().putBoolean("wifiDisabled", false).commit();
                    ((WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE))
                            .setWifiEnabled(true);
                } else {
                    prefs.edit().putBoolean("btDisabled", false).commit();
                    BluetoothAdapter.getDefaultAdapter().enable();
                }
            } catch (Exception e) {
                // An exception from either radio call ends in this toast, and the activity still
                // finishes afterwards.
                Toast.makeText(getApplicationContext(),
                        "not able to start " + (wifiLock ? "WiFi" : "Bluetooth"),
                        Toast.LENGTH_SHORT).show();
            }
        } else if (fromAccess) {
            // Removes the current package from WindowChangeDetectingService's static
            // lockedPackages collection.
            WindowChangeDetectingService.lockedPackages.remove(WindowChangeDetectingService.lockedPackage);
        } else {
            // Otherwise the package held in TimeMyAppLockService.lockedPackage is broadcast with
            // ACTION_REMOVE_PACKAGE under the extra "packName".
            Intent intent = new Intent(AppLockUtils.ACTION_REMOVE_PACKAGE);
            intent.putExtra("packName", TimeMyAppLockService.lockedPackage);
            sendBroadcast(intent);
        }
        finish();
    }

    void updateDots() {
        for (int i = 0; i < dots.length; i++) {
            // Dot i is on when at least i + 1 digits are entered. With "12", the first two dots
            // are checked and the last two are not.
            dots[i].setChecked(i < enteredDigits.length());
        }
    }

    @Override
    public void onBackPressed() {
        // Leaving by back or close first starts the launcher home screen, and then the default
        // handling finishes this activity.
        Intent home = new Intent(Intent.ACTION_MAIN);
        home.addCategory(Intent.CATEGORY_HOME);
        home.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(home);
        super.onBackPressed();
    }

    class ShakeAnimationListener implements Animation.AnimationListener {

        @Override
        public void onAnimationEnd(Animation animation) {
            // This runs after the shake ends. enteredDigits is already empty by then, so every dot
            // clears.
            updateDots();
            messageView.setText("Enter Passcode");
            messageView.setTextColor(Color.WHITE);
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
        }

        @Override
        public void onAnimationStart(Animation animation) {
        }
    }
}
