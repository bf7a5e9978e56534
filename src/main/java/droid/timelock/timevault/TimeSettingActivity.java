/*
 * Settings screen of the vault app. It loads saved choices from the default SharedPreferences into
 * switches and labels, and writes each change back through one shared editor that the handlers
 * commit. Clicking a row toggles its switch, so every switch change passes through
 * onCheckedChanged; the option dialogs (interval, face-down action, website, app picker) write
 * their own keys. While the face-down feature is enabled, an accelerometer listener stays
 * registered and runs the action stored as selectedPos: 0 goes to the home screen, 1 launches the
 * saved package, 2 opens the saved URL. After onStop, a delayed task closes the screens when
 * another package is in front, a call is active or the screen is off.
 */
package droid.timelock.timevault;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.hardware.fingerprint.FingerprintManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.PersistableBundle;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.text.InputType;
import android.util.Patterns;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.SwitchCompat;

import adapter.AppListAdapter;
import app.config.AppConfig;
import velrezo.applock.AppLockUtils;
import velrezo.applock.TimeApplockSettingActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.TimerTask;

public class TimeSettingActivity extends Activity implements View.OnClickListener, CompoundButton.OnCheckedChangeListener, RadioOptionDialogFragment.ActionChoiceListener {
    /**
     * Static handle set in onCreate. The hint and night-mode helpers receive it instead of this.
     */
    public static TimeSettingActivity instance;
    SwitchCompat fingerSwitch, equalSwitch, nightSwitch, faceSwitch;
    TextView emailText, intervalText, actionText;
    /**
     * faceDownEnabled mirrors the "faceDown" preference and decides whether onResume registers the
     * sensor listener and onStop unregisters it. shakeTriggered latches after the first face-down
     * action.
     */
    boolean appSelected = false, faceDownEnabled, hasAccelerometer, shakeTriggered;
    String selectedUrl, selectedPackage, pendingUrl;
    SharedPreferences prefs;
    SharedPreferences.Editor prefsEditor;
    Sensor accelerometer;
    int lastAction;
    /**
     * selectedPos holds the face-down action code (0 home, 1 app, 2 website). The sensor listener
     * reads it when each event arrives, so a choice made in a dialog applies at once.
     */
    public int dialogState, selectedPos;
    PowerManager powerManager;
    TelephonyManager telephonyManager;
    SensorManager sensorManager;
    View nightModeView;
    RelativeLayout adFreeLayout;
    AdManager adManager;
    /**
     * One instance is shared by every disabled fingerprint row; it toasts whatever message was
     * stored in that row's tag.
     */
    View.OnClickListener fingerprintWarningClick = new ToastTagClickListener();

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void showIntervalDialog() {
        // Labels and seconds are parallel arrays indexed by the chosen row. For example, row 6
        // shows "1 min" and stores 60.
        CharSequence[] items = {"1 sec", "2 sec", "4 sec", "8 sec", "20 sec", "40 sec", "1 min"};
        final int[] intervals = {1, 2, 4, 8, 20, 40, 60};
        android.app.AlertDialog.Builder builder;
        // The Material alert theme is used only from Lollipop on; older devices get the default
        // dialog theme.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            builder = new android.app.AlertDialog.Builder(this, android.R.style.Theme_Material_Light_Dialog_Alert);
        } else {
            builder = new android.app.AlertDialog.Builder(this);
        }
        builder.setTitle("Select Slideshow Interval");
        builder.setItems(items, new IntervalClickListener(items, intervals));
        builder.create().show();
    }

    class IntervalClickListener implements DialogInterface.OnClickListener {
        private final CharSequence[] labels;
        private final int[] intervals;

        IntervalClickListener(CharSequence[] items, int[] intervals) {
            this.labels = items;
            this.intervals = intervals;
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            dialog.dismiss();
            intervalText.setText(this.labels[which]);
            // The stored value is in seconds, while the label keeps the item text. onCreate later
            // rebuilds the label as "<seconds> sec", so choosing "1 min" shows as "60 sec" on the
            // next visit.
            prefsEditor.putInt("interval", this.intervals[which]);
            prefsEditor.commit();
        }
    }

    private void refreshAds() {
        adManager.refresh();
    }

    @Override
    public void onActionSelected(int position) {
        switch (position) {
            case 0:
                selectedPos = 0;
                prefsEditor.putString("CloseAppIns", "CLS_APP");
                prefsEditor.putInt("selectedPos", selectedPos);
                prefsEditor.commit();
                actionText.setText(getResources().getString(R.string.action_close_app));
                break;
            case 1:
                showAppPicker();
                break;
            case 2:
                showWebsiteDialog();
                break;
        }
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public void showWebsiteDialog() {
        android.app.AlertDialog.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            builder = new android.app.AlertDialog.Builder(this, android.R.style.Theme_Material_Light_Dialog_Alert);
        else {
            builder = new android.app.AlertDialog.Builder(this);
        }
        builder.setTitle("New Website");
        builder.setMessage("Enter your URL here").setPositiveButton("OK", null).setNegativeButton("CANCEL", null);
        // Because the dialog is not cancelable, it closes only through its two buttons, whose
        // listeners are replaced once it is shown.
        builder.setCancelable(false);
        EditText urlInput = new EditText(getApplicationContext());
        urlInput.setTextColor(Color.BLACK);
        urlInput.setTypeface(AppLockUtils.typeface);
        urlInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        android.app.AlertDialog dialog = builder.create();
        // The input field is attached to the built dialog before show, so it appears under the
        // message.
        dialog.setView(urlInput);
        dialog.setOnShowListener(new WebsiteDialogShowListener(dialog, urlInput));
        dialog.show();
    }


    class WebsiteDialogShowListener implements DialogInterface.OnShowListener {
        private final AlertDialog urlDialog;
        private final EditText urlInput;

        WebsiteDialogShowListener(AlertDialog alertDialog, EditText editText) {
            this.urlDialog = alertDialog;
            this.urlInput = editText;
        }

        @Override
        public void onShow(DialogInterface dialog) {
            // Buttons are wired here so an invalid URL does not close the dialog
            Button acceptButton = this.urlDialog.getButton(AlertDialog.BUTTON_POSITIVE);
            acceptButton.setOnClickListener(new WebsiteSubmitListener(this.urlInput, dialog));
            Button cancelButton = this.urlDialog.getButton(AlertDialog.BUTTON_NEGATIVE);
            cancelButton.setOnClickListener(new CancelClickListener(this.urlDialog));
        }

        class CancelClickListener implements View.OnClickListener {
            private final AlertDialog urlDialog;

            CancelClickListener(AlertDialog dialog) {
                this.urlDialog = dialog;
            }

            @Override
            public void onClick(View v) {
                this.urlDialog.dismiss();
                // Cancel leaves selectedPos and the saved URL untouched.
                appSelected = false;
            }
        }

        class WebsiteSubmitListener implements View.OnClickListener {
            private final EditText urlInput;
            private final DialogInterface dialogInterface;

            WebsiteSubmitListener(EditText editText, DialogInterface dialog) {
                this.urlInput = editText;
                this.dialogInterface = dialog;
            }

            @Override
            public void onClick(View v) {
                String url = this.urlInput.getEditableText().toString();
                // Only text matching Android's WEB_URL pattern is accepted. Anything else shows a
                // toast and keeps the dialog open for editing.
                if (Patterns.WEB_URL.matcher(url).matches()) {
                    if (url.startsWith("https://") || url.startsWith("http://")) {
                        pendingUrl = url;
                    } else {
                        url = "http://" + url;
                        pendingUrl = url;
                    }
                    // The dialog is dismissed only on this valid path, which is what keeps bad
                    // input open for correction.
                    dialogInterface.dismiss();
                    selectedPos = 2;
                    prefsEditor.putString("URL_Name", pendingUrl);
                    prefsEditor.putInt("selectedPos", selectedPos);
                    prefsEditor.commit();
                    // The label shows the normalised URL, the same string saved under "URL_Name".
                    actionText.setText(getResources().getString(R.string.action_website) + url);
                } else {
                    Toast.makeText(getApplicationContext(), "INVALID URL", Toast.LENGTH_SHORT).show();
                    appSelected = false;
                    dialogState = 2;
                }
                // lastAction becomes 2 after both valid and invalid submissions.
                lastAction = 2;
            }
        }
    }


    /**
     * Queries the package manager once per installed package and keeps only those with a launcher
     * intent, so packages without a launchable activity are left out. The order follows
     * getInstalledApplications.
     */
    public List<ApplicationInfo> getLaunchableApps(Context context) {
        PackageManager packageManager = context.getPackageManager();
        List<ApplicationInfo> applications = packageManager.getInstalledApplications(PackageManager.GET_META_DATA);
        List<ApplicationInfo> launchableApplications = new ArrayList<>();
        for (ApplicationInfo application : applications) {
            if (packageManager.getLaunchIntentForPackage(application.packageName) != null) {
                launchableApplications.add(application);
            }
        }
        return launchableApplications;
    }

    public void showAppPicker() {
        // The app list is rebuilt from the package manager each time the picker opens.
        AppListAdapter adapter = new AppListAdapter(this, this.getLaunchableApps(this), this.getPackageManager());
        final Dialog pickerDialog = new Dialog(this);
        pickerDialog.setContentView(R.layout.app_layout);
        final ListView applicationsList = (ListView) pickerDialog.findViewById(R.id.lvApp);
        applicationsList.setAdapter(adapter);
        applicationsList.setOnItemClickListener(new AppItemClickListener(pickerDialog));
        pickerDialog.show();
    }

    class AppItemClickListener implements AdapterView.OnItemClickListener {
        private final Dialog pickerDialog;

        AppItemClickListener(Dialog dialog) {
            this.pickerDialog = dialog;
        }

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // The cast relies on the adapter's items being the ApplicationInfo objects passed in
            // showAppPicker.
            ApplicationInfo app = (ApplicationInfo) parent.getAdapter().getItem(position);
            selectedPackage = app.packageName;
            prefsEditor.putString("Package_Name", selectedPackage);
            // The label is saved next to the package, so onCreate can show the app name without
            // loading it again.
            prefsEditor.putString("app_name", app.loadLabel(getPackageManager()).toString());
            appSelected = true;
            selectedPos = 1;
            prefsEditor.putInt("selectedPos", selectedPos);
            prefsEditor.commit();
            lastAction = 1;
            pickerDialog.dismiss();
            // Reads the label back from prefs after the commit above, so it shows the name just
            // saved.
            actionText.setText(getResources().getString(R.string.action_another_app) + prefs.getString("app_name", ""));
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 87 is the request code used for the recovery e-mail screen. Only an OK result from it
        // reloads the shown e-mail.
        if (requestCode == 87) {
            if (resultCode == RESULT_OK) {

                // The fallback text appears when no recovery e-mail has been saved.
                emailText.setText(prefs.getString("regEmail", "you did not set any e-mailId to recover password"));
            }
        }
        // refreshAds runs on every result, including other request codes and cancelled results.
        refreshAds();
        super.onActivityResult(requestCode, resultCode, data);
    }


    @Override
    @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR1)
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Switch changes made by row clicks also arrive here, because setChecked fires this
        // listener. The commit at the end persists whatever each branch put into the editor.
        switch (buttonView.getId()) {
            case R.id.finger_btn:
                // Only the flag and a toast are handled here; the fingerprint check itself is not
                // done on this screen.
                prefsEditor.putBoolean("isFinger", isChecked);
                String message = "Fingerprint enabled for calculator and App lock";
                if (!isChecked) {
                    message = "Fingerprint Disabled";
                }
                Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show();
                refreshAds();
                break;
            case R.id.night_btn:
                // Updates both the shared AppLockUtils flag and the preference, so the rest of the
                // app sees the new mode without rereading prefs.
                AppLockUtils.nightMode = isChecked;
                prefsEditor.putBoolean("isNightMode", isChecked);
                if (!isChecked) {
                    // Turning the mode off fades the overlay to alpha 0 but leaves it visible.
                    // Turning it on sets VISIBLE first, so an overlay left GONE by onCreate can
                    // appear.
                    nightModeView.animate().alpha(0);
                } else {
                    nightModeView.setVisibility(View.VISIBLE);
                    nightModeView.animate().alpha(1);
                }
                refreshAds();
                break;
            case R.id.face_btn:
                if (isChecked) {
                    // Without an accelerometer the switch is flipped back. That re-enters this
                    // method with isChecked false and runs the disable branch below, so "faceDown"
                    // ends up false.
                    if (!hasAccelerometer) {
                        Toast.makeText(getApplicationContext(), "Accelerometer sensor is not preset to avail this function.", Toast.LENGTH_LONG).show();
                        faceSwitch.setChecked(false);
                        refreshAds();
                        break;
                    }
                    prefsEditor.putBoolean("faceDown", true);
                    prefsEditor.commit();
                    // Registers right away so the setting works without leaving the screen; onStop
                    // and onResume follow faceDownEnabled.
                    faceDownEnabled = true;
                    sensorManager.registerListener(shakeListener,
                            accelerometer,
                            SensorManager.SENSOR_DELAY_NORMAL);
                    refreshAds();
                    break;
                }

                // The disable path clears the flag before unregistering, so onResume will not
                // register the listener again.
                prefsEditor.putBoolean("faceDown", false);
                prefsEditor.commit();
                faceDownEnabled = false;
                sensorManager.unregisterListener(shakeListener);
                refreshAds();
                break;
            case R.id.equal_btn:
                prefsEditor.putBoolean("needEqual", isChecked);
                // The reminder toast appears only when the option is turned on.
                if (isChecked) {
                    Toast.makeText(getApplicationContext(), "Remember to press = button after enter correct password into calculator", Toast.LENGTH_LONG).show();
                    refreshAds();
                    break;
                }
                refreshAds();
                break;
            case R.id.stealth_btn:
                prefsEditor.putBoolean("stealthMode", isChecked);
                refreshAds();
                break;
            default:
                //Do nothing
        }
        prefsEditor.commit();
    }

    private SensorEventListener shakeListener = new SensorEventListener() {
        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
        }

        @Override
        public void onSensorChanged(SensorEvent event) {
            // Fires only when z is strictly between -10 and -9 and the latch is still clear. For
            // example, -9.6 triggers, while a tilted reading of -8.5 does not.
            float currentZ = event.values[2];
            // Device lies face down when gravity on the z axis is about -9.8
            if (!(currentZ > 9.0F && currentZ < 10.0F) && currentZ > -10.0F && currentZ < -9.0F && !TimeSettingActivity.this.shakeTriggered) {
                // This class only ever sets the latch to true, so one activity instance runs the
                // face-down action at most once.
                TimeSettingActivity.this.shakeTriggered = true;
                if (selectedPos == 1) {
                    // Package_Name is read from prefs when the event arrives; null is passed if no
                    // app was ever picked.
                    AppLockUtils.launchApp(getApplicationContext(), getPackageManager(), prefs.getString("Package_Name", null));
                }
                if (selectedPos == 2) {
                    selectedUrl = prefs.getString("URL_Name", null);
                    // The URL comes from prefs rather than pendingUrl, so a choice saved on an
                    // earlier visit still works after the activity is recreated.
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(selectedUrl)));
                    appSelected = true;
                }
                if (selectedPos == 0) {
                    // A home intent with NEW_TASK sends the user to the launcher without finishing
                    // this activity.
                    Intent startMain = new Intent(Intent.ACTION_MAIN);
                    startMain.addCategory(Intent.CATEGORY_HOME);
                    startMain.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(startMain);
                }
            }
        }
    };
    private FingerprintManager fingerprintManager;
    private KeyguardManager keyguardManager;

    @Override
    public void onClick(View v) {
        // Cases that break fall through to the shared transition at the end. Cases that return set
        // their own animation or none.
        switch (v.getId()) {
            case R.id.rlHint:
                // Passes the static instance rather than this; after onCreate both refer to this
                // activity.
                AppHelper.showHint(TimeSettingActivity.instance);
                return;
            case R.id.btnApplocksettings:
                startActivity(new Intent(getApplicationContext(), TimeApplockSettingActivity.class));
                break;
            case R.id.rl_changePassword:
                startActivity(new Intent(getApplicationContext(), TimeChangePasscodeActivity.class));
                overridePendingTransition(R.anim.activitychange, 0);
                return;
            case R.id.rl_interval:
                showIntervalDialog();
                refreshAds();
                return;
            case R.id.rlBack:
                onBackPressed();
                return;
            case R.id.rlFaceDownAction:
                android.app.FragmentManager manager = getFragmentManager();

                android.app.DialogFragment dialogFragment = new RadioOptionDialogFragment();
                Bundle bundle = new Bundle();
                // The dialog receives the current selectedPos under "position", and its answer
                // comes back through onActionSelected.
                bundle.putInt("position", selectedPos);
                dialogFragment.setArguments(bundle);
                dialogFragment.show(manager, "alert_dialog_radio");
                refreshAds();
                return;
            case R.id.rl_rateApp:
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + getPackageName()));
                startActivity(browserIntent);
                return;
            case R.id.rlEqual:
                // Toggling the switch fires onCheckedChanged, which saves the new value.
                equalSwitch.setChecked(!equalSwitch.isChecked());
                refreshAds();
                return;
            case R.id.rlFaceDown:
                faceSwitch.setChecked(!faceSwitch.isChecked());
                refreshAds();
                return;
            case R.id.rlNightMode:
                nightSwitch.setChecked(!nightSwitch.isChecked());
                refreshAds();
                return;
            case R.id.rlFingerMode:
                // This case runs only when onCreate gave the row this listener, which requires
                // enrolled fingerprints and a secure keyguard.
                fingerSwitch.setChecked(!fingerSwitch.isChecked());
                refreshAds();
                return;
            case R.id.rl_recovery:
                Intent emailIntent = new Intent(getApplicationContext(),
                        TimeSetEmailActivity.class);
                emailIntent.putExtra("fromReset", true);
                // Request code 87 is matched in onActivityResult to refresh the e-mail label.
                startActivityForResult(emailIntent, 87);
                break;
            case R.id.rl_uninstall_protection:
                // Clears the "isNew" flag before opening the protection screen.
                prefsEditor.putBoolean("isNew", false);
                prefsEditor.commit();
                startActivity(new Intent(getApplicationContext(),
                        UninstallProtectionActivity.class));
                return;
            default:
                return;
        }
        // Reached only by the app-lock settings and recovery rows, which break instead of
        // returning.
        overridePendingTransition(R.anim.activitychange, android.R.anim.fade_out);
    }

    @Override
    @TargetApi(Build.VERSION_CODES.M)
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.activity_setting);
        // Set before the helpers below that take the static instance, so they see this activity.
        instance = this;
        View toolbar = findViewById(R.id.toolbar1);
        toolbar.setBackgroundColor(getResources().getColor(R.color.toolbar_color_unselected));
        this.powerManager = (PowerManager) getSystemService(POWER_SERVICE);
        telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // The editor is created once here and shared by all handlers, so it must exist before any
        // listener is attached.
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        prefsEditor = prefs.edit();
        nightModeView = findViewById(R.id.viewNightMode);
        adFreeLayout = (RelativeLayout) findViewById(R.id.rlAdFree);
        adFreeLayout.setOnClickListener(this);
        // With a default of true, the ad-free row stays hidden until "hideAd" is stored as false,
        // and it is hidden whenever ads are disabled in AppConfig.
        if (prefs.getBoolean("hideAd", true) || !AppConfig.adsEnabled) {
            adFreeLayout.setVisibility(View.GONE);
        }
        findViewById(R.id.rl_changePassword).setOnClickListener(this);
        findViewById(R.id.rlFaceDown).setOnClickListener(this);
        findViewById(R.id.rlFaceDownAction).setOnClickListener(this);
        findViewById(R.id.rl_uninstall_protection).setOnClickListener(this);
        findViewById(R.id.rl_recovery).setOnClickListener(this);
        findViewById(R.id.rlNightMode).setOnClickListener(this);
        findViewById(R.id.rl_interval).setOnClickListener(this);
        findViewById(R.id.rlEqual).setOnClickListener(this);
        findViewById(R.id.rl_rateApp).setOnClickListener(this);
        findViewById(R.id.btnApplocksettings).setOnClickListener(this);
        findViewById(R.id.rlBack).setOnClickListener(this);
        findViewById(R.id.rlHint).setOnClickListener(this);
        nightSwitch = (SwitchCompat) findViewById(R.id.night_btn);
        AppLockUtils.loadNightMode(TimeSettingActivity.instance);
        // Each switch gets its saved state before its listener is attached, so restoring state
        // does not fire onCheckedChanged, show toasts or rewrite preferences.
        nightSwitch.setChecked(AppLockUtils.nightMode);
        // The overlay is hidden before it is handed to applyNightMode.
        this.nightModeView.setVisibility(View.GONE);
        AppLockUtils.applyNightMode(nightModeView);
        fingerSwitch = (SwitchCompat) findViewById(R.id.finger_btn);
        nightSwitch.setOnCheckedChangeListener(this);
        faceSwitch = (SwitchCompat) findViewById(R.id.face_btn);
        faceDownEnabled = prefs.getBoolean("faceDown", false);
        faceSwitch.setChecked(faceDownEnabled);
        faceSwitch.setOnCheckedChangeListener(this);
        equalSwitch = (SwitchCompat) findViewById(R.id.equal_btn);
        equalSwitch.setChecked(prefs.getBoolean("needEqual", false));
        equalSwitch.setOnCheckedChangeListener(this);
        ((TextView) findViewById(R.id.tvQue)).setText(prefs.getString("seq_question", "Doesn't save any question yet."));
        ((TextView) findViewById(R.id.tvAns)).setText(prefs.getString("seq_answer", "default"));
        View fingerModeRow = findViewById(R.id.rlFingerMode);
        // Fingerprint support needs API 23, detected hardware, a secure keyguard and at least one
        // enrolled print. Otherwise the switch is disabled and the row toasts its tag text through
        // fingerprintWarningClick.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            this.keyguardManager = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
            this.fingerprintManager = (FingerprintManager) getSystemService(Context.FINGERPRINT_SERVICE);
            if (this.fingerprintManager.isHardwareDetected()) {
                if (this.keyguardManager.isKeyguardSecure() && this.fingerprintManager.hasEnrolledFingerprints()) {
                    fingerModeRow.setOnClickListener(this);
                    fingerSwitch.setChecked(prefs.getBoolean("isFinger", false));
                    fingerSwitch.setOnCheckedChangeListener(this);
                } else {
                    fingerSwitch.setClickable(false);
                    fingerSwitch.setEnabled(false);
                    fingerModeRow.setTag("Please set atLeast one fingerprint on your phone");
                    fingerModeRow.setOnClickListener(this.fingerprintWarningClick);
                }
            } else {
                fingerSwitch.setClickable(false);
                fingerSwitch.setEnabled(false);
                fingerModeRow.setTag("Suitable FingerPrint hardware not detected in your phone");
                fingerModeRow.setOnClickListener(this.fingerprintWarningClick);
            }
        } else {
            fingerSwitch.setClickable(false);
            fingerSwitch.setEnabled(false);
            fingerModeRow.setTag("Suitable FingerPrint hardware not detected in your phone");
            fingerModeRow.setOnClickListener(this.fingerprintWarningClick);
        }
        emailText = (TextView) findViewById(R.id.textView5);
        emailText.setText(prefs.getString("regEmail", "you did not set any e-mailId to recover password"));
        emailText.setTypeface(AppLockUtils.typeface);
        intervalText = (TextView) findViewById(R.id.tvIntervalTime);
        actionText = (TextView) findViewById(R.id.tvFDAction);

        intervalText.setTypeface(AppLockUtils.typeface);
        actionText.setTypeface(AppLockUtils.typeface);
        // The default of 2 matches the "2 sec" entry in the interval list.
        intervalText.setText(String.valueOf(prefs.getInt("interval", 2)) + " sec");
        selectedPos = prefs.getInt("selectedPos", 0);
        // Builds the label from the action code: 0 gives the close-app text, 1 the app text plus
        // the saved app name, and 2 the website text plus the saved URL. Any other value also
        // falls through to the website text.
        actionText.setText(selectedPos == 0 ? getResources().getString(R.string.action_close_app) : (selectedPos == 1 ? getResources().getString(R.string.action_another_app) + prefs.getString("app_name", "") : getResources().getString(R.string.action_website) + prefs.getString("URL_Name", "")));
        // Any exception while reading sensors is swallowed, which leaves hasAccelerometer false.
        try {
            sensorManager = (SensorManager)
                    getSystemService(Context.SENSOR_SERVICE);
            // The first accelerometer in the list is used. An empty list makes the face switch
            // turn itself back off in onCheckedChanged.
            List<Sensor> sensors = sensorManager.getSensorList(Sensor.TYPE_ACCELEROMETER);
            if (sensors.size() > 0) {
                hasAccelerometer = true;
                accelerometer = sensors.get(0);
            } else {
                hasAccelerometer = false;
            }
        } catch (Exception e) {
        }
        // Restores listening for a saved face-down setting; onResume registers again right after
        // this.
        if (faceDownEnabled) {
            sensorManager.registerListener(shakeListener,
                    accelerometer, SensorManager.SENSOR_DELAY_NORMAL);
        }
        adManager = new AdManager();
        RelativeLayout adView = (RelativeLayout) findViewById(R.id.adContainer);
        // init runs before loadBanner, which fills the adContainer layout.
        adManager.init(this, getApplicationContext());
        adManager.loadBanner(getApplicationContext(), adView, false);
    }

    @Override
    public void onCreate(Bundle bundle, PersistableBundle persistableBundle) {
        super.onCreate(bundle, persistableBundle);
    }

    @Override
    protected void onPause() {
        // The exit animation is requested on every pause, including when another screen opens on
        // top.
        overridePendingTransition(0, R.anim.exit);
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Re-registers after onStop dropped the listener, so the sensor is active only while the
        // screen is visible.
        if (faceDownEnabled) {
            sensorManager.registerListener(shakeListener,
                    accelerometer, SensorManager.SENSOR_DELAY_NORMAL);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Matching unregister for the registrations in onCreate, onResume and the face switch.
        if (faceDownEnabled) {
            sensorManager.unregisterListener(shakeListener);
        }
        // The lock check is scheduled with a one-second delay, and only when the telephony service
        // was obtained.
        if (telephonyManager != null) {
            AppLockUtils.scheduleOnce(new LockCheckTask(), 1000);
        }
    }

    class LockCheckTask extends TimerTask {
        @Override
        public void run() {
            try {
                // Finishes both this screen and the main screen when a call is active or another
                // package is in the foreground.
                if (AppLockUtils.isInCall(telephonyManager) || !AppLockUtils.getForegroundPackage(getApplicationContext()).equals(getPackageName())) {
                    TimeMainActivity.instance.finish();
                    TimeSettingActivity.this.finish();

                }
                // A screen-off result starts TimeFirstActivity before finishing both screens. This
                // check still runs when the first condition has already finished them.
                if (!AppLockUtils.isScreenOn(powerManager)) {
                    startActivity(new Intent(getApplicationContext(), TimeFirstActivity.class));
                    TimeMainActivity.instance.finish();
                    TimeSettingActivity.this.finish();

                }

            } catch (Exception err) {
                // Any exception from the checks or the finish calls is printed, and the task ends.
                err.printStackTrace();
            }
        }
    }

    class ToastTagClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // Relies on the tag being the String set in onCreate; a tag of another type would make
            // the cast fail.
            Toast.makeText(TimeSettingActivity.this.getApplicationContext(),
                    (String) v.getTag(), Toast.LENGTH_LONG).show();
        }
    }
}
