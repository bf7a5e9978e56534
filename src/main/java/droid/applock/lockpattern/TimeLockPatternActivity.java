/*
 * Shows a pattern grid and runs one of three flows picked by the intent action: setting a new
 * pattern in two drawings, comparing a drawing with a stored pattern, or redrawing a generated
 * captcha pattern. Drawn cells go to background tasks that encrypt or compare them; their
 * onPostExecute updates the prompt and buttons, and on success reports through setResult, an
 * optional ResultReceiver and optional PendingIntents before finishing. When launched as a lock
 * screen ("isFromLock") it can also unlock by fingerprint, show a fake crash cover, re-enable
 * Wi-Fi or Bluetooth, and photograph after a set number of wrong tries. The EXTRA_PATTERN intent
 * extra doubles as scratch storage between drawings. SharedPreferences and the static
 * locked-package collections of two services are shared with other code.
 */
package droid.applock.lockpattern;

import android.Manifest;
import android.animation.Animator;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.KeyguardManager;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.hardware.Camera;
import android.hardware.fingerprint.FingerprintManager;
import android.media.AudioManager;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.os.ResultReceiver;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewAnimationUtils;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.OvershootInterpolator;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.DrawableRequestBuilder;

import droid.timelock.timevault.FingerprintHelper;
import droid.timelock.timevault.IntruderRecordStore;
import droid.timelock.timevault.R;

import velrezo.applock.AppLockUtils;
import velrezo.applock.CameraPreviewView;
import velrezo.applock.TimeBackGroundsActivity;
import velrezo.applock.TimeMyAppLockService;
import velrezo.applock.WindowChangeDetectingService;

import droid.applock.lockpattern.Settings.Display;
import droid.applock.lockpattern.Settings.Security;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.KeyStore;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.cert.CertificateException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;

/**
 * NewApi is suppressed for the whole class; the fingerprint and keystore calls it covers run only
 * from the onCreate branch that needs both the "isFinger" preference and isFromLock.
 */
@SuppressLint("NewApi")

public class TimeLockPatternActivity extends Activity {

    // Constants and Enums
    private static final String TAG = TimeLockPatternActivity.class.getName();

    /**
     * Every action is prefixed with the class name and matched with equals against
     * getIntent().getAction(). With an action that matches none of the three, no footer is shown
     * and drawn patterns are never checked.
     */
    public static final String CREATE_PATTERN_ACTION =
            TAG + ".CREATE_PATTERN";

    public static final String COMPARE_PATTERN_ACTION =
            TAG + ".COMPARE_PATTERN";

    public static final String VERIFY_CAPTCHA_ACTION =
            TAG + ".VERIFY_CAPTCHA";

    /**
     * Wrong-attempt count in the result. finishWithResult adds it only for the compare action, and
     * saveAndFinish reports retryCount + 1 so the successful try is counted too.
     */
    public static final String EXTRA_RETRY_COUNT = TAG + ".RETRY_COUNT";

    /**
     * Style resource id applied in onCreate before super.onCreate. It defaults to the dark theme
     * only when the key exists but holds no int.
     */
    public static final String EXTRA_THEME = TAG + ".THEME";

    /**
     * Holds different types per action. For create and compare it is a char[] (encrypted form, or
     * the patternToString form when no encrypter is set). For captcha it is an ArrayList of cells.
     * In create mode it is written after the first drawing and removed whenever a new first
     * drawing starts.
     */
    public static final String EXTRA_PATTERN = TAG + ".PATTERN";

    /**
     * Optional ResultReceiver that gets the same result code as setResult. Its Bundle holds the
     * pattern or the retry count, or it is null for non-OK codes outside the compare action.
     */
    public static final String EXTRA_RESULT_RECEIVER = TAG + ".RESULT_RECEIVER";

    /**
     * Sent by saveAndFinish with RESULT_OK and resultIntent. Send failures are logged, not
     * rethrown.
     */
    public static final String EXTRA_PENDING_INTENT_OK = TAG + ".PENDING_INTENT_OK";

    /**
     * Sent by finishWithResult for every non-OK code: RESULT_CANCELED, 2 after too many wrong
     * tries, and 3 after "forgot pattern".
     */
    public static final String EXTRA_PENDING_INTENT_CANCELLED = TAG + ".PENDING_INTENT_CANCELLED";

    /**
     * Its presence alone turns the compare-mode confirm button into an enabled "forgot pattern"
     * button. The PendingIntent itself is sent when that button is clicked.
     */
    public static final String EXTRA_PENDING_INTENT_FORGOT_PATTERN = TAG +
            ".PENDING_INTENT_FORGOT_PATTERN";

    /**
     * The four fingerprint fields below are set only in the onCreate fingerprint branch.
     * initKeyStore must fill keyStore before initCipher reads it.
     */
    private KeyguardManager keyguardManager;
    private FingerprintManager fingerprintManager;
    private KeyStore keyStore;
    private Cipher cipher;
    /**
     * Request code for the background picker, matched in onActivityResult to reload the lock
     * background.
     */
    private final static int PICK_IMAGE_REQUEST = 999;
    private KeyGenerator keyGenerator;

    /**
     * Used only by the create action. CONTINUE means the first drawing is being recorded and DONE
     * means the confirming redraw. initViews sets CONTINUE when stage is still null.
     */
    private enum Stage {
        CONTINUE,
        FORGOT_PATTERN,
        DONE
    }

    // Child Widgets
    private TextView infoTextView;
    /**
     * All widget fields are looked up again by initViews after every setContentView, so no old
     * view reference outlives a rebuild.
     */
    private TimeLockPatternView patternView;
    private View footerView;
    private Button cancelButton;
    private Button confirmButton;
    /**
     * Progress overlay passed to each LoadingTask as its full-layout view.
     */
    private View progressBarView;

    // Variables
    private AsyncTask<?, ?, ?> currentTask;
    /**
     * Kept across initViews calls so a rebuilt screen shows the right button label for the current
     * step.
     */
    private Stage stage;
    /**
     * Optional pluggable encrypter from loadMetaData. When null, patterns are stored and compared
     * as PatternUtils.patternToString char arrays.
     */
    private Encrypter encrypter;
    /**
     * Wrong drawings in compare or captcha mode. Reaching maxRetries ends the activity with result
     * code 2.
     */
    private int retryCount = 0;
    /**
     * Created in onCreate and registered at once as the RESULT_CANCELED result, so any exit
     * without success reports cancel. Extras are added to it later.
     */
    private Intent resultIntent;
    /**
     * When true, the confirmed new pattern is also stored through Security.setPattern before
     * returning.
     */
    private boolean autoSavePattern;
    /**
     * Number of cells in a generated captcha pattern.
     */
    private int captchaWiredDots;

    // Meta-data
    private int maxRetries;
    /**
     * Fewest cells a new pattern may have in create mode. Shorter drawings are rejected before any
     * task runs.
     */
    private int minWiredDots;
    private boolean stealthMode;

    /**
     * The single listener instance; ResetPatternRunnable also calls its onPatternCleared directly.
     */
    private final TimeLockPatternView.OnPatternListener patternListener = new PatternListener();
    /**
     * Locked app's package from the "packName" extra. When null the app-info row is hidden and no
     * icon task runs.
     */
    private String packageName;
    /**
     * wifiLock and btLock mean the lock guards a radio instead of an app. On unlock the radio is
     * switched back on, and animateRevealAndFinish's end path leaves the locked-package
     * collections untouched.
     */
    private boolean wifiLock;
    private boolean btLock;
    private SharedPreferences prefs;
    /**
     * One shared editor; every put in this class is followed by commit, so writes are synchronous.
     */
    private SharedPreferences.Editor editor;
    /**
     * Directory for intruder photos, created on first save. Each file is named after its capture
     * time.
     */
    private String vaultPath;
    /**
     * Counted by captureIntruderSelfie, which photographs only when it equals tryLimit exactly, so
     * at most once per activity instance. Since the call happens only while retryCount <
     * maxRetries, with maxRetries 5 a tryLimit of 3 fires on the third wrong try, while a tryLimit
     * of 5 never fires.
     */
    private int tryCounter;
    private int tryLimit;
    /**
     * Picks which service's locked-package set an unlock removes the package from:
     * WindowChangeDetectingService when true, TimeMyAppLockService otherwise.
     */
    private boolean fromAccess;
    /**
     * Lock-screen launch. It enables the fingerprint branch, the fake cover and the photo, and
     * makes back go to the home screen.
     */
    private boolean isFromLock;
    /**
     * Switches the compare prompt to asking for the old pattern.
     */
    private boolean fromReset;
    /**
     * Touch positions of the fake-cover swipe, read by SwipeTouchListener.
     */
    protected int touchDownX;
    protected int touchUpX;
    /**
     * Swipe distance needed to dismiss the fake cover. It is 45% of the button width once laid
     * out, and 200 when that value is below 50.
     */
    private int buttonWidth;
    /**
     * Read from "isMute", default true. Only when false is the system stream muted before the
     * photo and unmuted afterwards.
     */
    boolean muteSound;
    /**
     * Root layout that the unlock animation shrinks and then hides.
     */
    private RelativeLayout mainLayout;
    /**
     * Target size for the downsampled intruder photo.
     */
    private int screenWidth;
    private int screenHeight;

    /**
     * Opened lazily by captureIntruderSelfie and released in onDestroy.
     */
    private Camera camera;
    /**
     * Rotation applied to the saved photo; computed once when the camera opens.
     */
    private int rotationDegrees;

    private final View.OnClickListener cancelClickListener =
            new CancelClickListener();
    private final View.OnClickListener confirmClickListener =
            new ConfirmClickListener();
    private CameraPreviewView previewView;
    /**
     * Posted one second after a wrong or too-short drawing to clear it. onPatternStart and
     * onPatternCleared remove it so a pending reset never wipes a drawing the user has just
     * started.
     */
    private final Runnable resetPatternRunnable = new ResetPatternRunnable();
    /**
     * A click listener makes the progress overlay clickable, so taps on it are consumed instead of
     * reaching the grid beneath while a task runs.
     */
    private final View.OnClickListener progressClickListener =
            new EmptyClickListener();
    /**
     * The photo chain runs in this order: autofocus result, then takePicture with the shutter and
     * JPEG callbacks, then SaveSelfieTask on a background thread.
     */
    Camera.AutoFocusCallback autoFocusCallback = new AutoFocusListener();
    Camera.ShutterCallback shutterCallback = new ShutterSoundCallback();
    Camera.PictureCallback pictureCallback = new SelfiePictureCallback();

    /**
     * Circular reveal centred at the view's bottom middle. The radius shrinks from the larger side
     * to zero over 500 ms with an overshoot. For a 1080x1920 layout the centre is (540, 1920) and
     * the start radius is 1920. Completion and cancellation both finish the activity without a
     * transition.
     */
    private void animateRevealAndFinish(View view) {
        Animator anim =
                ViewAnimationUtils.createCircularReveal(view, view.getWidth() / 2, view.getHeight(), Math.max(view.getWidth(), view.getHeight()), 0);
        anim.setInterpolator(new OvershootInterpolator());
        anim.setDuration(500);
        view.setVisibility(View.VISIBLE);
        anim.start();

        // The listener is attached right after start; the end and cancel callbacks arrive later on
        // the UI thread.
        anim.addListener(new Animator.AnimatorListener() {

            @Override
            public void onAnimationStart(Animator animation) {
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // Hidden before finish so the layout does not flash back at full size.
                mainLayout.setVisibility(View.GONE);
                // Radio locks skip removal. Otherwise the package goes from the access-service
                // set, or from the lock service set when both of its static fields are non-null.
                if (!wifiLock && !btLock) {
                    if (fromAccess) {
                        WindowChangeDetectingService.lockedPackages
                                .remove(packageName);
                    } else {
                        if (TimeMyAppLockService.lockedPackage != null) {
                            if (TimeMyAppLockService.lockedPackages != null)
                                TimeMyAppLockService.lockedPackages
                                        .remove(packageName);
                        }
                    }
                }

                finish();
                overridePendingTransition(0, 0);


            }

            @Override
            public void onAnimationCancel(Animator animation) {
                // On cancel the access-service removal happens even for radio locks; only the
                // lock-service removal checks wifiLock and btLock here.
                mainLayout.setVisibility(View.GONE);
                if (fromAccess) {
                    WindowChangeDetectingService.lockedPackages
                            .remove(packageName);
                } else {
                    if (TimeMyAppLockService.lockedPackage != null) {
                        if (TimeMyAppLockService.lockedPackages != null && !wifiLock && !btLock)
                            TimeMyAppLockService.lockedPackages
                                    .remove(packageName);
                    }
                }
                finish();
                overridePendingTransition(0, 0);


            }
        });

    }

    /**
     * Create-mode handler. For example, with minWiredDots 4 a 3-cell drawing shows the "connect at
     * least 4 dots" plural message in Wrong mode and is cleared after one second.
     */
    private void onPatternDetected(List<TimeLockPatternView.Cell> pattern) {
        if (pattern.size() < minWiredDots) {
            patternView.setDisplayMode(TimeLockPatternView.DisplayMode.Wrong);

            String message = getResources().getQuantityString(
                    R.plurals.alp_42447968_pmsg_connect_x_dots, minWiredDots,
                    minWiredDots);
            infoTextView.setText(message);
            patternView.postDelayed(resetPatternRunnable, 1000);
            return;
        }

        // An existing EXTRA_PATTERN means the first drawing was already recorded, so this drawing
        // is the confirmation and is compared. Otherwise it is encrypted and stored as the first
        // drawing.
        if (getIntent().hasExtra(EXTRA_PATTERN)) {
            currentTask = new VerifyPatternTask(this, progressBarView, pattern)
                    .execute();
        } else {
            currentTask = new EncryptPatternTask(this, progressBarView, pattern)
                    .execute();
        }
    }

    /**
     * Compare and captcha handler. A null list starts no task.
     */
    private void checkPattern(List<TimeLockPatternView.Cell> pattern) {
        if (pattern != null) {
            currentTask = new CheckPatternTask(this, progressBarView, pattern)
                    .execute();
        }
    }

    /**
     * Unlock path used by fingerprint success. It clears the "wifiDisabled" or "btDisabled" flag
     * before turning the radio on, and any failure only shows a toast, so finishing still goes
     * ahead.
     */
    private void restoreWifiOrBluetoothAndFinish() {

        try {
            if (wifiLock) {
                editor.putBoolean("wifiDisabled", false);
                editor.commit();
                WifiManager wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
                wifiManager.setWifiEnabled(true);
            } else if (btLock) {
                editor.putBoolean("btDisabled", false);
                editor.commit();
                BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
                bluetoothAdapter.enable();
            }
        } catch (Exception e) {

            Toast.makeText(
                    getApplicationContext(),
                    "not able to start "
                            + ((wifiLock) ? "WiFi" : "Bluetooth"),
                    Toast.LENGTH_SHORT).show();
        }

        // The reveal is queued on the layout's message queue instead of being started inside the
        // caller's callback.
        mainLayout.post(new Runnable() {

            @Override
            public void run() {
                try {
                    animateRevealAndFinish(mainLayout);
                } catch (Exception e) {
                    // Fallback when the reveal throws: the same package removal and finish are
                    // done at once, with the fade-out transition instead of none.
                    if (!wifiLock && !btLock) {
                        if (fromAccess) {
                            WindowChangeDetectingService.lockedPackages
                                    .remove(packageName);
                        } else {
                            if (TimeMyAppLockService.lockedPackage != null) {
                                if (TimeMyAppLockService.lockedPackages != null)
                                    TimeMyAppLockService.lockedPackages
                                            .remove(packageName);
                            }
                        }
                    }
                    finish();
                    overridePendingTransition(0, R.anim.lock_fade_out);
                }
            }
        });
    }

    /**
     * Ends the activity with a non-OK code: RESULT_CANCELED, 2 for too many tries or 3 for "forgot
     * pattern". The same code goes to the result intent, the optional receiver and the CANCELLED
     * PendingIntent.
     */
    private void finishWithResult(int resultCode) {
        if (COMPARE_PATTERN_ACTION.equals(getIntent().getAction())) {
            resultIntent.putExtra(EXTRA_RETRY_COUNT, retryCount);
        }
        setResult(resultCode, resultIntent);

        ResultReceiver resultReceiver = getIntent().getParcelableExtra(
                EXTRA_RESULT_RECEIVER);
        if (resultReceiver != null) {
            // Stays null for actions other than compare, so the receiver then gets only the code.
            Bundle resultData = null;

            if (COMPARE_PATTERN_ACTION.equals(getIntent().getAction())) {
                resultData = new Bundle();
                resultData.putInt(EXTRA_RETRY_COUNT, retryCount);
            }

            resultReceiver.send(resultCode, resultData);
        }

        PendingIntent pendingIntent = getIntent().getParcelableExtra(
                EXTRA_PENDING_INTENT_CANCELLED);
        if (pendingIntent != null) {
            try {
                pendingIntent.send(this, resultCode, resultIntent);
            } catch (Throwable th) {
                Log.e(TAG, "Error sending PendingIntent: " + pendingIntent, th);
            }
        }

        finish();
    }

    /**
     * Success exit. In create mode the new pattern is returned. Otherwise the retry count is
     * returned and the package is unlocked, directly in the access-service set or by an
     * ACTION_REMOVE_PACKAGE broadcast carrying "packName". CheckPatternTask calls it with null
     * because compare and captcha return no pattern.
     */
    private void saveAndFinish(char[] pattern) {
        if (CREATE_PATTERN_ACTION.equals(getIntent().getAction())) {
            resultIntent.putExtra(EXTRA_PATTERN, pattern);
        } else {
            resultIntent.putExtra(EXTRA_RETRY_COUNT, retryCount + 1);
            if (packageName != null) {
                if (fromAccess) {
                    WindowChangeDetectingService.lockedPackages
                            .remove(packageName);
                } else {
                    Intent intent = new Intent(AppLockUtils.ACTION_REMOVE_PACKAGE);
                    intent.putExtra("packName", packageName);
                    sendBroadcast(intent);
                }
            }
        }
        // Replaces the RESULT_CANCELED result registered in onCreate.
        setResult(RESULT_OK, resultIntent);

        ResultReceiver resultReceiver = getIntent().getParcelableExtra(
                EXTRA_RESULT_RECEIVER);
        if (resultReceiver != null) {
            Bundle resultData = new Bundle();

            if (CREATE_PATTERN_ACTION.equals(getIntent().getAction())) {
                resultData.putCharArray(EXTRA_PATTERN, pattern);
            } else {
                resultData.putInt(EXTRA_RETRY_COUNT, retryCount + 1);
            }

            resultReceiver.send(RESULT_OK, resultData);
        }

        PendingIntent pendingIntent = getIntent().getParcelableExtra(
                EXTRA_PENDING_INTENT_OK);
        if (pendingIntent != null) {
            try {
                pendingIntent.send(this, RESULT_OK, resultIntent);
            } catch (Throwable th) {
                Log.e(TAG, "Error sending PendingIntent: " + pendingIntent, th);
            }
        }

        finish();
    }

    /**
     * Builds or rebuilds the screen. The old widgets' text, confirm state, display mode and drawn
     * cells are read before setContentView replaces them, then applied to the new views. On the
     * first call they are all null, so defaults apply.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void initViews() {
        CharSequence savedInfoText = infoTextView == null ? null
                : infoTextView.getText();
        Boolean confirmButtonState = confirmButton == null ? null
                : confirmButton.isEnabled();
        TimeLockPatternView.DisplayMode patternViewDisplayMode = patternView == null ? null
                : patternView.getDisplayMode();
        List<TimeLockPatternView.Cell> pattern = patternView == null ? null : patternView.getPattern();

        setContentView(R.layout.alp_42447968_lock_pattern_activity);
        infoTextView = (TextView) findViewById(R.id.alp_42447968_textview_info);
        patternView = (TimeLockPatternView) findViewById(R.id.alp_42447968_view_lock_pattern);
        footerView = findViewById(R.id.alp_42447968_viewgroup_footer);
        cancelButton = (Button) findViewById(R.id.alp_42447968_button_cancel);
        confirmButton = (Button) findViewById(R.id.alp_42447968_button_confirm);
        progressBarView = findViewById(R.id.alp_42447968_view_group_progress_bar);
        progressBarView.setOnClickListener(progressClickListener);

        // Status bar colouring needs API 21, hence the version check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = this.getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(Color.BLACK);
        }

        // Icon and label are loaded off the UI thread; the row is hidden when no package was
        // given.
        packageName = getIntent().getStringExtra("packName");
        if (packageName != null) {
            new LoadAppIconTask(packageName).execute();
        } else {
            findViewById(R.id.llAppInfo).setVisibility(View.GONE);
        }
        UI.adjustDialogSizeForLargeScreens(getWindow());


        // Custom background saved as lock_bg.jpg in the files dir. The Glide signature is the
        // file's lastModified, so a replaced file is not served from cache. When the file is
        // missing the bundled lock_bg drawable shows, with a dark grey placeholder while loading.
        File file = new File(getFilesDir() + "/lock_bg.jpg");
        DrawableRequestBuilder builder = com.bumptech.glide.Glide
                .with(getApplicationContext()).load(file);
        builder.centerCrop();
        builder.dontAnimate();
        builder.error(R.drawable.lock_bg);
        builder.signature(new com.bumptech.glide.signature.StringSignature("" + file.lastModified()));
        builder.placeholder(new ColorDrawable(Color.DKGRAY));
        builder.into((ImageView) findViewById(R.id.imageView1));

        // The masked screenLayout value is compared against the LARGE and XLARGE size buckets.
        int screenSize = getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;

        // Are we on a large device?
        if (screenSize == Configuration.SCREENLAYOUT_SIZE_LARGE
                || screenSize == Configuration.SCREENLAYOUT_SIZE_XLARGE) {
            int patternSize = getResources().getDimensionPixelSize(
                    R.dimen.alp_42447968_lockpatternview_size);

            ViewGroup.LayoutParams lp = patternView.getLayoutParams();
            lp.width = patternSize;
            lp.height = patternSize;
            patternView.setLayoutParams(lp);
        }

        // The system haptic setting, defaulting to 0 (off). Any failure reading it leaves feedback
        // off.
        boolean isTactileFeedbackEnabled = false;
        try {
            isTactileFeedbackEnabled = (Settings.System.getInt(
                    getContentResolver(), Settings.System.HAPTIC_FEEDBACK_ENABLED,
                    0) != 0);
        } catch (Throwable th) {
            th.printStackTrace();
        }

        patternView.setTactileFeedbackEnabled(isTactileFeedbackEnabled);

        // In stealth mode nothing is set up here for the captcha action
        if (stealthMode) {
            // Outside the captcha action the grid hides drawn lines and restores any previously
            // drawn cells.
            if (!VERIFY_CAPTCHA_ACTION.equals(getIntent().getAction())) {
                patternView.setInStealthMode(true);
                patternView.setOnPatternListener(patternListener);
                if (pattern != null && patternViewDisplayMode != null) {
                    patternView.setPattern(patternViewDisplayMode, pattern);
                }
            }
        } else {
            // Display line-pattern if stealthMode is turned off
            patternView.setInStealthMode(false);
            patternView.setOnPatternListener(patternListener);
            if (pattern != null && patternViewDisplayMode != null) {
                patternView.setPattern(
                        patternViewDisplayMode, pattern);
            }
        }

        // Create mode shows the footer with cancel and a confirm button whose label follows the
        // current stage.
        if (CREATE_PATTERN_ACTION.equals(getIntent().getAction())) {

            cancelButton.setOnClickListener(cancelClickListener);
            confirmButton.setOnClickListener(confirmClickListener);

            cancelButton.setVisibility(View.VISIBLE);
            footerView.setVisibility(View.VISIBLE);

            // A null saved text means a first build, so the initial prompt is shown; otherwise the
            // rebuilt screen keeps the previous message.
            if (savedInfoText == null) {
                infoTextView
                        .setText(R.string.alp_42447968_msg_draw_an_unlock_pattern);
            } else {
                infoTextView.setText(savedInfoText);
            }

            if (stage == null) {
                stage = Stage.CONTINUE;
            }

            // FORGOT_PATTERN leaves the layout's default label.
            switch (stage) {
                case CONTINUE:
                    confirmButton
                            .setText(R.string.alp_42447968_cmd_continue);
                    break;
                case FORGOT_PATTERN:
                    break;
                case DONE:
                    confirmButton
                            .setText(R.string.alp_42447968_cmd_confirm);
                    break;
            }

            // Restores the enabled state only on a rebuild; on the first build the layout default
            // applies until a task enables it.
            if (confirmButtonState != null) {
                confirmButton.setEnabled(confirmButtonState);
            }
        } else if (COMPARE_PATTERN_ACTION.equals(getIntent().getAction())) {
            // An empty saved text also counts as none, so the default compare prompt is shown.
            if (!TextUtils.isEmpty(savedInfoText)) {
                infoTextView.setText(savedInfoText);
            } else {
                if (fromReset)
                    infoTextView.setText(R.string.alp_42447968_msg_draw_an_old_pattern);
                else
                    infoTextView
                            .setText(R.string.alp_42447968_msg_draw_pattern_to_unlock);
            }

            // Only the presence of the extra is checked here; the PendingIntent is read on click.
            if (getIntent().hasExtra(
                    EXTRA_PENDING_INTENT_FORGOT_PATTERN)) {
                confirmButton.setOnClickListener(confirmClickListener);
                confirmButton
                        .setText(R.string.alp_42447968_cmd_forgot_pattern);
                confirmButton.setEnabled(true);

                footerView.setVisibility(View.VISIBLE);
            }
        } else if (VERIFY_CAPTCHA_ACTION.equals(getIntent().getAction())) {
            infoTextView
                    .setText(R.string.alp_42447968_msg_redraw_pattern_to_confirm);

            List<TimeLockPatternView.Cell> captchaPattern;
            // The captcha is generated once and written into the intent, so rebuilds and
            // onPatternCleared replay the same cells instead of making a new one.
            if (!getIntent()
                    .hasExtra(EXTRA_PATTERN)) {
                captchaPattern = PatternUtils
                        .generateCaptchaPattern(captchaWiredDots);
                getIntent().putParcelableArrayListExtra(EXTRA_PATTERN,
                        (ArrayList<? extends Parcelable>) captchaPattern);
            } else {
                captchaPattern = getIntent().getParcelableArrayListExtra(
                        EXTRA_PATTERN);
            }
            // Animate mode plays the captcha; onPatternDetected ignores drawings while the grid is
            // in this mode.
            patternView.setPattern(
                    TimeLockPatternView.DisplayMode.Animate, captchaPattern);
        }

    }

    /**
     * Each setting uses the activity's meta-data value when that key exists, validated by Display.
     * Otherwise it falls back to the stored default. A missing component leaves metaData null, so
     * every setting falls back.
     */
    @SuppressWarnings("deprecation")
    private void loadMetaData() {
        Bundle metaData = null;

        try {
            PackageManager packageManager = getPackageManager();
            ActivityInfo info = packageManager.getActivityInfo(getComponentName(),
                    PackageManager.GET_META_DATA);
            metaData = info.metaData;
        } catch (NameNotFoundException e) {
            e.printStackTrace();
        }

        // Load Min Wired Dots
        minWiredDots = metaData != null
                && metaData.containsKey("minWiredDots") ? Display
        .validateMinWiredDots(this, metaData.getInt("minWiredDots"))
                : Display.getMinWiredDots(this);

        // Load Max Retries
        maxRetries = metaData != null
                && metaData.containsKey("maxRetries") ? Display
        .validateMaxRetries(this, metaData.getInt("maxRetries"))
                : Display.getMaxRetries(this);

        // Load Auto Save Pattern
        autoSavePattern = metaData != null
                && metaData.containsKey("autoSavePattern") ? metaData
                .getBoolean("autoSavePattern") : Security
                .isAutoSavePattern(this);

        // Load Captcha Wired Dots
        captchaWiredDots = metaData != null
                && metaData.containsKey("captchaWiredDots") ? Display
        .validateCaptchaWiredDots(this, metaData.getInt("captchaWiredDots"))
                : Display.getCaptchaWiredDots(this);

        // Load Stealth Mode
        stealthMode = metaData != null
                && metaData.containsKey("stealthMode") ? metaData
                .getBoolean("stealthMode") : Display.isStealthMode(this);


        // The encrypter class name comes from meta-data or from Security, as a char array.
        char[] encrypterClass = metaData != null
                && metaData.containsKey("encrypterClass") ? metaData.getString(
                "encrypterClass").toCharArray() : Security
                .getEncrypterClass(this);

        // The class is loaded without initialising and built with its no-argument constructor. Any
        // failure, including a class that is not an Encrypter, becomes InvalidEncrypterException,
        // which onCreate does not catch.
        if (encrypterClass != null) {
            try {
                Class<?> clazz = Class.forName(new String(encrypterClass),
                        false, getClassLoader());
                encrypter = (Encrypter) clazz.newInstance();
            } catch (Throwable th) {
                throw new InvalidEncrypterException();
            }
        }
    }

    /**
     * Returns a new filtered bitmap rotated by the given degrees and leaves the original as it is.
     * A 640x480 source rotated by 90 comes back 480x640.
     */
    public static Bitmap rotateBitmap(Bitmap original, float degrees) {
        Matrix matrix = new Matrix();
        matrix.postRotate(degrees);
        return Bitmap.createBitmap(original, 0, 0, original.getWidth(), original.getHeight(), matrix, true);
    }

    /**
     * Prepares an AES/CBC/PKCS7 encrypt cipher with the key that initKeyStore generated under
     * "example_key", for use as a fingerprint CryptoObject. A failure to load or init shows a
     * toast and returns false, so no fingerprint listening starts. A missing algorithm or padding
     * is rethrown as RuntimeException.
     */
    @TargetApi(Build.VERSION_CODES.M)
    public boolean initCipher() {

        try {
            cipher = Cipher
                    .getInstance(KeyProperties.KEY_ALGORITHM_AES + "/"
                            + KeyProperties.BLOCK_MODE_CBC + "/"
                            + KeyProperties.ENCRYPTION_PADDING_PKCS7);

            try {
                // load(null) only initialises the AndroidKeyStore instance; no stream or password
                // is used.
                keyStore.load(null);
                SecretKey key = (SecretKey) keyStore.getKey(
                        "example_key", null);
                cipher.init(Cipher.ENCRYPT_MODE, key);
                return true;
            } catch (Exception e) {
                Toast.makeText(getApplicationContext(),
                        "Failed to init Cipher", Toast.LENGTH_SHORT)
                        .show();
            }

        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException("Failed to get Cipher", e);
        } catch (NoSuchPaddingException e) {
            throw new RuntimeException("Failed to get Cipher", e);
        }
        return false;
    }

    /**
     * Generates a fresh AES key under "example_key" on each call. The key allows CBC with PKCS7
     * and needs user authentication, which is why the cipher is handed to the fingerprint API
     * instead of being used directly. Keystore load and generator failures are rethrown as
     * RuntimeException.
     */
    @TargetApi(Build.VERSION_CODES.M)
    protected void initKeyStore() {
        try {
            keyStore = KeyStore.getInstance("AndroidKeyStore");
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            keyGenerator = KeyGenerator.getInstance(
                    KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
            try {
                keyStore.load(null);
                keyGenerator.init(new KeyGenParameterSpec.Builder(
                        "example_key", KeyProperties.PURPOSE_ENCRYPT
                        | KeyProperties.PURPOSE_DECRYPT)
                        .setBlockModes(KeyProperties.BLOCK_MODE_CBC)
                        .setUserAuthenticationRequired(true)
                        .setEncryptionPaddings(
                                KeyProperties.ENCRYPTION_PADDING_PKCS7)
                        .build());
                keyGenerator.generateKey();
            } catch (NoSuchAlgorithmException
                    | InvalidAlgorithmParameterException
                    | CertificateException | IOException exc) {
                throw new RuntimeException(exc);
            }
        } catch (NoSuchAlgorithmException
                | NoSuchProviderException e) {
            throw new RuntimeException(
                    "Failed to get KeyGenerator instance", e);
        }
    }

    /**
     * Starts the photo chain; the camera must already be open.
     */
    public void triggerAutoFocus() {
        camera.autoFocus(autoFocusCallback);
    }

    /**
     * After the background picker returns OK, the same Glide chain as initViews reloads
     * lock_bg.jpg; the lastModified signature makes the new file show.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == PICK_IMAGE_REQUEST && resultCode == RESULT_OK) {

            File file = new File(getFilesDir() + "/lock_bg.jpg");
            DrawableRequestBuilder builder = com.bumptech.glide.Glide
                    .with(getApplicationContext()).load(file);
            builder.centerCrop();
            builder.dontAnimate();
            builder.placeholder(new ColorDrawable(Color.DKGRAY));
            builder.signature(new com.bumptech.glide.signature.StringSignature("" + file.lastModified()));
            builder.error(R.drawable.lock_bg);
            builder.into((ImageView) findViewById(R.id.imageView1));
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        // In lock mode the home screen is launched first, so finishing this screen does not reveal
        // the locked app.
        if (isFromLock) {
            Intent startMain = new Intent(Intent.ACTION_MAIN);
            startMain.addCategory(Intent.CATEGORY_HOME);
            startMain.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(startMain);
        }
        super.onBackPressed();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Relies on initViews to carry the drawing and prompt over to the new layout.
        super.onConfigurationChanged(newConfig);

        // Re-initialize views for the new configuration.
        initViews();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme, and then the required theme resources style, must be applied before
        // super.onCreate and setContentView for the layout's attributes to resolve.
        if (getIntent().hasExtra(EXTRA_THEME)) {
            setTheme(getIntent().getIntExtra(EXTRA_THEME,
                    R.style.Alp_42447968_Theme_Dark));
        }
        fromAccess = getIntent().getBooleanExtra("fromAccess", false);
        int themeResources = UI.resolveAttribute(this,
                R.attr.alp_42447968_theme_resources);

        // A zero result means the theme lacks the attribute, and the layout cannot be styled
        // without it.
        if (themeResources == 0) {
            throw new RuntimeException(
                    "Please provide theme resource via attribute "
                            + "`alp_42447968_theme_resources`. "
                            + "For example: "
                            + "<item name=\"alp_42447968_theme_resources\">@style/Alp_42447968.ThemeResources.Light</item>");
        }

        getTheme().applyStyle(themeResources, true);

        super.onCreate(savedInstanceState);

        // Auto-save is forced on in stored Security settings before loadMetaData reads it. Only an
        // "autoSavePattern" meta-data key can override it.
        Security.setAutoSavePattern(this, true);
        boolean isStealthMode = getIntent().getBooleanExtra("isStealthMode", false);
        isFromLock = getIntent().getBooleanExtra("isFromLock", false);
        fromReset = getIntent().getBooleanExtra("fromReset", false);
        // Stored before loadMetaData so the stealth default read there is the value from the
        // intent.
        Display.setStealthMode(this, isStealthMode);
        loadMetaData();

        // Init result intent
        resultIntent = new Intent();
        // Any exit before a success now reports RESULT_CANCELED.
        setResult(RESULT_CANCELED, resultIntent);

        // Must be read before initViews, whose LoadAppIconTask reads wifiLock and btLock.
        wifiLock = getIntent().getBooleanExtra("wifiLock", false);
        btLock = getIntent().getBooleanExtra("btLock", false);
        initViews();

        // Preferences are read only after the first initViews; nothing called from initViews uses
        // prefs.
        prefs = PreferenceManager.getDefaultSharedPreferences(TimeLockPatternActivity.this);
        muteSound = prefs.getBoolean("isMute", true);
        editor = prefs.edit();

        vaultPath = getFilesDir() + "/selfieVault/";
        // Wrong tries before a photo, default 1, so the first wrong try photographs by default.
        tryLimit = prefs.getInt("tryCount", 1);
        // Looked up after initViews, since setContentView created it.
        mainLayout = (RelativeLayout) findViewById(R.id.rll_main);

        DisplayMetrics displaymetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
        screenWidth = displaymetrics.widthPixels;
        screenHeight = displaymetrics.heightPixels;
        // Fingerprint unlock is tried only for lock-screen launches with the "isFinger"
        // preference. Each failed check shows a toast and leaves pattern entry as the only way in.
        if (prefs.getBoolean("isFinger", false) && isFromLock) {

            keyguardManager = (KeyguardManager) getSystemService(KEYGUARD_SERVICE);
            fingerprintManager = (FingerprintManager) getSystemService(Context.FINGERPRINT_SERVICE);
            // checks if device has hardware available for Fingerprint
            if (!fingerprintManager.isHardwareDetected()) {
                Toast.makeText(getApplicationContext(), "FingerPrint Hardware not found", Toast.LENGTH_LONG).show();

            } else {
                if (!keyguardManager.isKeyguardSecure()
                        || !fingerprintManager.hasEnrolledFingerprints()) {

                    // checks for a secure lock screen and the registered fingerprints in device.
                    Toast.makeText(
                            this,
                            "Register at least one fingerprint in Settings",
                            Toast.LENGTH_LONG).show();

                // checks for fingerprint permissions.
                } else if (androidx.core.content.ContextCompat.checkSelfPermission(
                        this, Manifest.permission.USE_FINGERPRINT) != PackageManager.PERMISSION_GRANTED) {

                    Toast.makeText(this,
                            "Fingerprint authentication permission not enabled",
                            Toast.LENGTH_LONG).show();

                } else {
                    // Order matters: initKeyStore creates the key and keyStore that initCipher
                    // reads.
                    initKeyStore();
                    if (initCipher()) {
                        cryptoObject = new FingerprintManager.CryptoObject(
                                cipher);
                        fingerprintHelper = new FingerprintHelper(
                                this);

                        // Only success acts; failed readings are ignored, so the user can keep
                        // trying a finger or draw the pattern.
                        fingerprintHelper.startAuth(fingerprintManager,
                                cryptoObject,
                                new FingerprintHelper.Callback() {

                                    @Override
                                    public void onAuthenticateFailed() {
                                    }

                                    @Override
                                    public void onAuthenticated() {

                                        restoreWifiOrBluetoothAndFinish();
                                    }
                                });
                    }
                }

            }
        }

        // The fake cover is a stubbed view that pretends the app stopped, labelled with the app
        // name or "Wifi" or "Bluetooth". It is dismissed by a long enough swipe on its button.
        if (prefs.getBoolean("isFakeCover", false) && isFromLock) {
            View view = ((ViewStub) findViewById(R.id.stub1)).inflate();
            String appName = "App";
            if (wifiLock) {
                appName = "Wifi";
            } else if (btLock) {
                appName = "Bluetooth";
            } else {
                // A missing package keeps the generic "App" label.
                try {
                    ApplicationInfo applicationInfo = getPackageManager()
                            .getApplicationInfo(packageName, 0);
                    appName = applicationInfo.loadLabel(getPackageManager()).toString();
                } catch (NameNotFoundException ignored) {
                }
            }
            ((TextView) view.findViewById(R.id.textView1))
                    .setText("Unfortunately, " + appName
                            + " has stopped");
            Button buttonSwipe = (Button) view
                    .findViewById(R.id.button1);
            // Posted so the button has been measured when its width is read.
            buttonSwipe.post(new ButtonWidthRunnable(buttonSwipe));
            buttonSwipe.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // The first click shows a swipe hint once, recorded in "isFirstFake". Later
                    // clicks run onBackPressed, which goes home when isFromLock.
                    if (prefs.getBoolean("isFirstFake", true)) {
                        Toast.makeText(getApplicationContext(), "Swipe from left to right on button.", Toast.LENGTH_SHORT).show();
                        editor.putBoolean("isFirstFake", false);
                        editor.commit();
                    } else
                        onBackPressed();
                }
            });
            // SwipeTouchListener decides whether a touch was a dismissing swipe before the click
            // listener sees it.
            buttonSwipe.setOnTouchListener(new SwipeTouchListener(view));
        }

        // Opens the background picker; its result is handled in onActivityResult under
        // PICK_IMAGE_REQUEST.
        findViewById(R.id.rlThemeIcon).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent backgrounds = new Intent(getApplicationContext(),
                        TimeBackGroundsActivity.class);
                backgrounds.putExtra("fromLock", true);
                startActivityForResult(backgrounds, PICK_IMAGE_REQUEST);
            }
        });

    }

    @Override
    protected void onDestroy() {

        // Cancels the running task so its onPostExecute does not touch views of a destroyed
        // activity.
        if (currentTask != null) {
            currentTask.cancel(true);
        }


        try {
            // The preview is stopped before release and the field is cleared so it cannot be used
            // again. Any camera exception is ignored so super.onDestroy still runs.
            if (camera != null) {
                camera.stopPreview();
                camera.release();
                camera = null;
            }
            System.gc();
        } catch (Exception e) {
        }
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is handled here only in compare mode: the task is cancelled, lock mode goes home,
        // and the result is RESULT_CANCELED. Returning true stops default back handling; other
        // actions use the default.
        if (keyCode == KeyEvent.KEYCODE_BACK
                && COMPARE_PATTERN_ACTION.equals(getIntent().getAction())) {
            if (currentTask != null) {
                currentTask.cancel(true);
            }
            if (isFromLock) {
                onBackPressed();
            }
            finishWithResult(RESULT_CANCELED);
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    /**
     * Non-null only after the onCreate fingerprint branch reached initCipher successfully.
     */
    private FingerprintHelper fingerprintHelper;
    private FingerprintManager.CryptoObject cryptoObject;

    @Override
    protected void onPause() {

        // Listening stops while the screen is not in front, only if an auth session had been
        // started.
        if (fingerprintHelper != null
                && fingerprintHelper.cancellationSignal != null)
            fingerprintHelper.stopAuth();

        // Applies the fade-out to any transition started while pausing.
        overridePendingTransition(0, R.anim.lock_fade_out);
        super.onPause();
    }

    @Override
    protected void onResume() {

        // Disables the enter transition for this screen.
        overridePendingTransition(0, 0);

        // Listening restarts with the same CryptoObject only when an earlier session left a
        // cancellation signal. Success calls the same unlock path as onCreate.
        if (fingerprintHelper != null
                && fingerprintHelper.cancellationSignal != null) {
            fingerprintHelper.resetAuth();
            fingerprintHelper.startAuth(fingerprintManager,
                    cryptoObject, new FingerprintHelper.Callback() {

                        @Override
                        public void onAuthenticateFailed() {
                        }

                        @Override
                        public void onAuthenticated() {

                            restoreWifiOrBluetoothAndFinish();
                        }
                    });
        }

        super.onResume();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Only before API 11. A tap outside the window, widened by the window touch slop, cancels.
        // With a slop of 16, a tap at x = -20 counts as outside.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                // This Window
                View decor = getWindow().peekDecorView();
                if (decor != null) {
                    int mLastX = (int) event.getX();
                    int mLastY = (int) event.getY();

                    int TOUCH_SLOP = ViewConfiguration.get(this)
                            .getScaledWindowTouchSlop();
                    boolean isOutSize = mLastX < -TOUCH_SLOP // OUT!
                            || mLastY < -TOUCH_SLOP
                            || mLastX > (decor.getWidth() + TOUCH_SLOP)
                            || mLastY > (decor.getHeight() + TOUCH_SLOP);
                    if (isOutSize) {
                        // Cancelled
                        finishWithResult(RESULT_CANCELED);
                        return true;
                    }
                }
            }
        }
        return super.onTouchEvent(event);
    }

    // Undoes the selfie's mute: after the picture is saved, or when none comes.
    private void unmuteSystemSound() {
        // Mirrors captureIntruderSelfie, which mutes only when muteSound is false.
        if (!muteSound) {
            try {
                AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
                audioManager.setStreamMute(AudioManager.STREAM_SYSTEM,
                        false);
            } catch (Exception e) {
            }
        }
    }

    /**
     * Called on each wrong try that does not end the activity. The photo happens only on the try
     * where tryCounter reaches tryLimit, only when the "isSelfie" preference (default true) is
     * set, and only in lock mode.
     */
    public void captureIntruderSelfie() {

        tryCounter++;
        if (tryCounter == tryLimit
                && prefs.getBoolean("isSelfie", true) && isFromLock) {

            // A camera preview view is inflated into flMain because a preview surface is attached
            // before taking a picture. Any failure while opening is ignored, and the delayed step
            // below still runs.
            try {
                ((FrameLayout) findViewById(R.id.flMain))
                        .addView(previewView = new CameraPreviewView(this,
                                (SurfaceView) ((ViewStub) findViewById(R.id.viewStub1))
                                        .inflate()
                                        .findViewById(R.id.KutCameraFragment)));
                previewView.setKeepScreenOn(true);

                if (camera == null) {
                    // Camera index 0 is used when the device reports fewer than two cameras,
                    // otherwise index 1.
                    int cameraId = Camera.getNumberOfCameras() < 2 ? 0 : 1;
                    camera = Camera.open(cameraId);
                    Camera.CameraInfo info = new Camera.CameraInfo();
                    Camera.getCameraInfo(cameraId, info);
                    int orientation = getResources().getConfiguration().orientation;
                    // configuration.orientation is the constant 1 (portrait) or 2 (landscape),
                    // then one is added. With a sensor orientation of 270 in portrait: (270 - 1 +
                    // 360) % 360 = 269, then 270.
                    rotationDegrees = (info.orientation - orientation + 360) % 360;
                    ++rotationDegrees;
                    camera.startPreview();
                    // If the camera reports an error, it is released and the same id is reopened.
                    camera.setErrorCallback(new CameraErrorCallback(
                            cameraId));
                }
                if (camera != null)
                    previewView.setCamera(camera);
            } catch (Exception e) {

            }
            // Waits one second for the preview to run, then mutes (when muteSound is false) and
            // starts autofocus. If autofocus throws, for example with no camera open, the sound is
            // unmuted at once because no picture will come.
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {

                @Override
                public void run() {
                    try {
                        if (!muteSound) {
                            AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
                            audioManager.setStreamMute(AudioManager.STREAM_SYSTEM, true);
                        }

                    } catch (Exception e) {
                    }
                    try {
                        triggerAutoFocus();
                    } catch (Exception e) {
                        unmuteSystemSound();
                    }
                }
            }, 1000);
        }
    }

    /**
     * First drawing in create mode. The background step produces the stored form. onPostExecute
     * puts it in EXTRA_PATTERN, announces it was recorded and enables Continue.
     */
    @SuppressWarnings("rawtypes")
    class EncryptPatternTask extends
            LoadingTask<Void, Void, Object> {
        private final List cells;

        EncryptPatternTask(Context context, View fullLayoutView,
                           List cells) {
            super(context, fullLayoutView);
            this.cells = cells;
        }

        @Override
        protected Object doInBackground(Void... args) {

            // With an encrypter, its encrypt output is used. Otherwise it is the patternToString
            // form, which is what the no-encrypter branches of the other tasks compare against.
            return encrypter != null ? encrypter.encrypt(
                    TimeLockPatternActivity.this, cells) : PatternUtils
                    .patternToString(cells).toCharArray();
        }

        protected void onPostExecute(Object result) {
            super.onPostExecute(result);

            getIntent().putExtra(EXTRA_PATTERN, (char[]) result);

            infoTextView
                    .setText(R.string.alp_42447968_msg_pattern_recorded);
            confirmButton.setEnabled(true);
        }

    }

    /**
     * Confirming drawing in create mode. It is compared with the first drawing stored in
     * EXTRA_PATTERN; a match enables Confirm, and a mismatch shows Wrong and clears after one
     * second.
     */
    @SuppressWarnings("rawtypes")
    class VerifyPatternTask extends
            LoadingTask<Void, Void, Object> {
        private final List cells;

        VerifyPatternTask(Context context, View fullLayoutView,
                          List cells) {
            super(context, fullLayoutView);
            this.cells = cells;
        }

        @Override
        protected Object doInBackground(Void... args) {
            boolean match;
            if (encrypter != null) {
                // With an encrypter, the stored value is decrypted back to cells and compared with
                // List.equals. Otherwise both sides are compared as char arrays.
                match = cells.equals(encrypter
                        .decrypt(TimeLockPatternActivity.this,
                                getIntent().getCharArrayExtra(EXTRA_PATTERN)));
            } else {
                match = Arrays
                        .equals(getIntent().getCharArrayExtra(EXTRA_PATTERN),
                                PatternUtils.patternToString(cells)
                                        .toCharArray());
            }

            return match;
        }

        protected void onPostExecute(Object result) {
            super.onPostExecute(result);

            if ((Boolean) result) {
                infoTextView
                        .setText(R.string.alp_42447968_msg_your_new_unlock_pattern);
                confirmButton.setEnabled(true);
            } else {
                infoTextView
                        .setText(R.string.alp_42447968_msg_redraw_pattern_to_confirm);
                confirmButton.setEnabled(false);

                patternView
                        .setDisplayMode(TimeLockPatternView.DisplayMode.Wrong);
                patternView.postDelayed(resetPatternRunnable, 1000);
            }
        }

    }

    /**
     * Checks a drawing in compare or captcha mode. Success unlocks and finishes. A failure counts
     * a retry and either ends the activity or shows Wrong and may take a photo.
     */
    @SuppressWarnings("rawtypes")
    class CheckPatternTask extends LoadingTask<Void, Void, Object> {
        private final List cells;

        CheckPatternTask(Context context, View fullLayoutView, List cells) {
            super(context, fullLayoutView);
            this.cells = cells;
        }

        @Override
        protected Object doInBackground(Void... args) {
            if (COMPARE_PATTERN_ACTION.equals(getIntent().getAction())) {
                char[] pattern = getIntent().getCharArrayExtra(
                        EXTRA_PATTERN);

                // If no pattern was passed in, fall back to the saved one.
                if (pattern == null) {
                    pattern = Security.getPattern(TimeLockPatternActivity.this);
                }

                // When neither the intent nor Security holds a pattern, the method falls through
                // to false, so every drawing counts as wrong.
                if (pattern != null) {
                    return encrypter != null ? cells
                            .equals(encrypter.decrypt(
                                    TimeLockPatternActivity.this, pattern))
                            : Arrays.equals(pattern, PatternUtils.patternToString(cells)
                            .toCharArray());
                }
            } else if (VERIFY_CAPTCHA_ACTION.equals(getIntent().getAction())) {
                // The captcha list stored by initViews is compared cell by cell with List.equals.
                List captchaPattern = getIntent()
                        .getParcelableArrayListExtra(EXTRA_PATTERN);
                return cells.equals(captchaPattern);
            }

            return false;
        }

        protected void onPostExecute(Object result) {
            super.onPostExecute(result);

            if ((Boolean) result) {

                // Same radio restore as restoreWifiOrBluetoothAndFinish, but this path finishes
                // through saveAndFinish without the reveal animation.
                try {
                    if (wifiLock) {
                        editor.putBoolean("wifiDisabled", false);
                        editor.commit();
                        WifiManager wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
                        wifiManager.setWifiEnabled(true);
                    } else if (btLock) {
                        editor.putBoolean("btDisabled", false);
                        editor.commit();
                        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
                        bluetoothAdapter.enable();
                    }
                } catch (Exception e) {

                    Toast.makeText(getApplicationContext(),
                            "not able to start "
                                    + ((wifiLock) ? "WiFi" : "Bluetooth"),
                            Toast.LENGTH_SHORT).show();
                }

                saveAndFinish(null);
            } else {
                // Stored in resultIntent at once, so the count is returned even if the activity is
                // left another way.
                ++retryCount;
                resultIntent.putExtra(EXTRA_RETRY_COUNT, retryCount);

                // With maxRetries 5, the fifth wrong drawing ends the activity with code 2 and no
                // photo. onBackPressed then also goes home in lock mode.
                if (retryCount >= maxRetries) {
                    Toast.makeText(getApplicationContext(),
                            "Maximum Try Over", Toast.LENGTH_LONG).show();
                    finishWithResult(2);
                    onBackPressed();
                } else {
                    // Counts toward the photo threshold, then shows Wrong and clears after one
                    // second.
                    captureIntruderSelfie();

                    patternView
                            .setDisplayMode(TimeLockPatternView.DisplayMode.Wrong);
                    infoTextView
                            .setText(R.string.alp_42447968_msg_try_again);
                    patternView.postDelayed(resetPatternRunnable, 1000);
                }

            }
        }
    }

    class EmptyClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // NO-OP
        }
    }

    /**
     * Clears the grid and re-runs the cleared handler so prompts and stored state match an empty
     * grid.
     */
    class ResetPatternRunnable implements Runnable {
        @Override
        public void run() {
            patternView.clearPattern();
            patternListener.onPatternCleared();
        }
    }

    /**
     * Create mode moves through two steps. Compare mode turns the button into "forgot pattern".
     */
    class ConfirmClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            if (CREATE_PATTERN_ACTION.equals(getIntent().getAction())) {
                // After the first drawing the grid is cleared for a redraw. Confirm stays disabled
                // until VerifyPatternTask finds a match.
                if (stage == Stage.CONTINUE) {
                    stage = Stage.DONE;
                    patternView.clearPattern();

                    infoTextView
                            .setText(R.string.alp_42447968_msg_redraw_pattern_to_confirm);
                    confirmButton
                            .setText(R.string.alp_42447968_cmd_confirm);
                    confirmButton.setEnabled(false);
                } else {
                    // In the DONE step the extra still holds the first drawing's stored form,
                    // which is what gets saved and returned.
                    char[] pattern = getIntent().getCharArrayExtra(
                            EXTRA_PATTERN);
                    if (autoSavePattern) {
                        Security.setPattern(TimeLockPatternActivity.this,
                                pattern);
                    }
                    saveAndFinish(pattern);
                }
            } else if (COMPARE_PATTERN_ACTION.equals(getIntent().getAction())) {
                // Sending failures are logged, and the activity still finishes with code 3.
                try {
                    PendingIntent pendingIntent = getIntent()
                            .getParcelableExtra(
                                    EXTRA_PENDING_INTENT_FORGOT_PATTERN);
                    if (pendingIntent != null) {
                        pendingIntent.send();
                    }
                } catch (Throwable th) {
                    Log.e(TAG, "Error sending pending intent: null", th);
                }
                finishWithResult(3);
            }
        }
    }

    class CancelClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            finishWithResult(RESULT_CANCELED);
        }
    }

    /**
     * Routes grid events by action; prompts and button states change here while drawing.
     */
    class PatternListener implements TimeLockPatternView.OnPatternListener {
        @Override
        public void onPatternCleared() {
            // Removed so a reset still pending from an earlier wrong drawing does not fire later.
            patternView.removeCallbacks(resetPatternRunnable);

            if (CREATE_PATTERN_ACTION.equals(getIntent().getAction())) {

                patternView
                        .setDisplayMode(TimeLockPatternView.DisplayMode.Correct);
                infoTextView
                        .setText(R.string.alp_42447968_msg_redraw_pattern_to_confirm);
                confirmButton.setEnabled(false);

                // In the CONTINUE step clearing drops the recorded first drawing, and the prompt
                // set just above is replaced by the initial one. In DONE the redraw prompt stays.
                if (stage == Stage.CONTINUE) {
                    getIntent().removeExtra(EXTRA_PATTERN);
                    infoTextView
                            .setText(R.string.alp_42447968_msg_draw_an_unlock_pattern);
                }
            } else if (COMPARE_PATTERN_ACTION.equals(getIntent().getAction())) {
                patternView
                        .setDisplayMode(TimeLockPatternView.DisplayMode.Correct);
                if (fromReset)
                    infoTextView
                            .setText(R.string.alp_42447968_msg_draw_an_old_pattern);
                else
                    infoTextView
                            .setText(R.string.alp_42447968_msg_draw_pattern_to_unlock);
            } else if (VERIFY_CAPTCHA_ACTION.equals(getIntent().getAction())) {
                // The captcha is replayed from the intent so the user sees it again after each
                // clear.
                infoTextView
                        .setText(R.string.alp_42447968_msg_redraw_pattern_to_confirm);

                List pattern = getIntent().getParcelableArrayListExtra(
                        EXTRA_PATTERN);

                patternView.setPattern(
                        TimeLockPatternView.DisplayMode.Animate, pattern);
            }


        }

        /**
         * The && binds before ||, so the Animate check applies only to captcha. Compare drawings
         * are always checked, while captcha drawings are ignored during the replay.
         */
        @Override
        public void onPatternDetected(List<TimeLockPatternView.Cell> pattern) {
            if (CREATE_PATTERN_ACTION.equals(getIntent().getAction())) {
                TimeLockPatternActivity.this.onPatternDetected(pattern);
            } else if (COMPARE_PATTERN_ACTION.equals(getIntent().getAction())
                    || VERIFY_CAPTCHA_ACTION.equals(getIntent().getAction())
                    && !TimeLockPatternView.DisplayMode.Animate
                    .equals(patternView.getDisplayMode())) {
                checkPattern(pattern);
            }
        }

        @Override
        public void onPatternCellAdded(
                List<TimeLockPatternView.Cell> pattern) {
            // NO-OP
        }

        @Override
        public void onPatternStart() {
            // A new stroke cancels any pending reset and switches the grid from Wrong back to
            // Correct.
            patternView.removeCallbacks(resetPatternRunnable);


            patternView.setDisplayMode(TimeLockPatternView.DisplayMode.Correct);

            if (CREATE_PATTERN_ACTION.equals(getIntent().getAction())) {
                infoTextView
                        .setText(R.string.alp_42447968_msg_release_finger_when_done);
                confirmButton.setEnabled(false);

                // Starting a new first drawing discards the one recorded before, so the later
                // compare uses only the latest.
                if (stage == Stage.CONTINUE) {
                    getIntent().removeExtra(EXTRA_PATTERN);
                }
            } else if (COMPARE_PATTERN_ACTION.equals(getIntent().getAction())) {
                if (fromReset)
                    infoTextView
                            .setText(R.string.alp_42447968_msg_draw_an_old_pattern);
                else
                    infoTextView
                            .setText(R.string.alp_42447968_msg_draw_pattern_to_unlock);
            } else if (VERIFY_CAPTCHA_ACTION.equals(getIntent().getAction())) {
                infoTextView
                        .setText(R.string.alp_42447968_msg_redraw_pattern_to_confirm);
            }
        }


    }

    /**
     * The picture is taken whether focusing succeeded or not. If takePicture throws, the sound is
     * unmuted because no picture callback will come.
     */
    class AutoFocusListener implements Camera.AutoFocusCallback {
        @Override
        public void onAutoFocus(boolean success, Camera camera) {


            try {
                camera.takePicture(shutterCallback, null,
                        pictureCallback);
            } catch (Exception e) {
                unmuteSystemSound();
            }

        }
    }

    class SelfiePictureCallback implements Camera.PictureCallback {
        @Override
        public void onPictureTaken(byte[] data, Camera camera) {
            // JPEG bytes are handed to a background task so writing and decoding stay off the UI
            // thread.
            new SaveSelfieTask(data).execute();
        }

        /**
         * Saves the photo as a downsampled, rotated JPEG in the vault and adds a record with the
         * time and app label. It also sets "isNew". Every path returns null, and onPostExecute
         * unmutes.
         */
        class SaveSelfieTask extends AsyncTask<Void, Void, Void> {
            private final byte[] jpegData;

            SaveSelfieTask(byte[] data) {
                this.jpegData = data;
            }

            @Override
            protected Void doInBackground(Void... params) {
                // mkdirs creates the vault directory on the first photo; its result is not
                // checked, and failure surfaces when the file is opened.
                File vaultDir = new File(vaultPath);
                if (!vaultDir.exists()) {
                    vaultDir.mkdirs();
                }
                Calendar now = Calendar.getInstance();
                // The time pattern uses underscores instead of colons, which also forms the file
                // name and record time.
                SimpleDateFormat formatter = new SimpleDateFormat(
                        "yyyy-MM-dd HH_mm_ss");
                String datetime = formatter.format(now.getTime());
                String imageFileName = vaultPath + datetime + ".jpg";
                FileOutputStream fos = null;
                try {
                    // Opening the file can throw FileNotFoundException, which the outer catch
                    // handles by trying the whole write once more.
                    fos = new FileOutputStream(imageFileName);
                    // The raw JPEG is written first; if the write throws, the branches below
                    // decode, rotate and write it again, then add the record.
                    try {
                        fos.write(jpegData);
                        fos.close();
                        fos.flush();
                    } catch (FileNotFoundException e) {
                        e.printStackTrace();

                        // Bounds-only decode reads the size without allocating pixels.
                        // calculateInSampleSize then picks a sample size for the screen size with
                        // 100 pixels less height, and the real decode uses it.
                        BitmapFactory.Options mOptions = new BitmapFactory.Options();
                        mOptions.inJustDecodeBounds = true;
                        BitmapFactory
                                .decodeByteArray(jpegData, 0, jpegData.length, mOptions);
                        mOptions.inSampleSize = AppLockUtils.calculateInSampleSize(
                                mOptions, screenWidth, screenHeight - 100);

                        mOptions.inJustDecodeBounds = false;
                        // The purgeable and input-shareable flags are set for each real decode.
                        mOptions.inPurgeable = true;
                        mOptions.inInputShareable = true;
                        Bitmap bitmap = rotateBitmap(BitmapFactory.decodeByteArray(jpegData, 0,
                                jpegData.length, mOptions), rotationDegrees);

                        fos = new FileOutputStream(imageFileName);
                        bitmap.compress(Bitmap.CompressFormat.JPEG, 90,
                                fos);
                        fos.close();
                        fos.flush();

                        IntruderRecordStore intruderRecordStore = new IntruderRecordStore(
                                getApplicationContext());
                        String appName;
                        if (wifiLock) {
                            appName = "Wifi";
                        } else if (btLock) {
                            appName = "Bluetooth";
                        } else {
                            // Starts null so a missing package records no app name.
                            appName = null;
                            try {
                                ApplicationInfo applicationInfo = getPackageManager()
                                        .getApplicationInfo(
                                                packageName, 0);
                                appName = applicationInfo.loadLabel(getPackageManager()).toString();
                            } catch (NameNotFoundException ignored) {
                            }
                        }
                        intruderRecordStore.addRecord(
                                imageFileName, datetime, appName);

                        editor.putBoolean("isNew", true);
                        editor.commit();
                        // Recycled once compressed, since the rotated bitmap is no longer needed.
                        bitmap.recycle();
                        return null;
                    } catch (IOException e) {
                        e.printStackTrace();
                        // Closes the stream whose write failed before reopening the same file for
                        // the re-encoded image.
                        fos.close();

                        BitmapFactory.Options mOptions = new BitmapFactory.Options();
                        mOptions.inJustDecodeBounds = true;
                        BitmapFactory
                                .decodeByteArray(jpegData, 0, jpegData.length, mOptions);
                        mOptions.inSampleSize = AppLockUtils.calculateInSampleSize(
                                mOptions, screenWidth, screenHeight - 100);

                        mOptions.inJustDecodeBounds = false;
                        mOptions.inPurgeable = true;
                        mOptions.inInputShareable = true;
                        Bitmap bitmap = BitmapFactory.decodeByteArray(jpegData, 0,
                                jpegData.length, mOptions);
                        bitmap = rotateBitmap(bitmap,
                                rotationDegrees);

                        fos = new FileOutputStream(imageFileName);
                        bitmap.compress(Bitmap.CompressFormat.JPEG, 90,
                                fos);
                        fos.close();
                        fos.flush();

                        IntruderRecordStore intruderRecordStore = new IntruderRecordStore(
                                getApplicationContext());
                        String appName;
                        if (wifiLock) {
                            appName = "Wifi";
                        } else if (btLock) {
                            appName = "Bluetooth";
                        } else {
                            try {
                                ApplicationInfo applicationInfo = getPackageManager()
                                        .getApplicationInfo(
                                                packageName, 0);
                                appName = applicationInfo.loadLabel(getPackageManager()).toString();
                            } catch (NameNotFoundException e1) {
                                e1.printStackTrace();
                                appName = null;
                            }
                        }
                        intruderRecordStore.addRecord(
                                imageFileName, datetime, appName);

                        editor.putBoolean("isNew", true);
                        editor.commit();
                        bitmap.recycle();
                        return null;
                    }

                    // The raw data was written; store a scaled and rotated copy
                    BitmapFactory.Options mOptions = new BitmapFactory.Options();
                    // Same bounds-then-sample decode as the fallback branches; the re-encoded
                    // image overwrites the raw bytes just written.
                    mOptions.inJustDecodeBounds = true;
                    BitmapFactory
                            .decodeByteArray(jpegData, 0, jpegData.length, mOptions);
                    mOptions.inSampleSize = AppLockUtils.calculateInSampleSize(
                            mOptions, screenWidth, screenHeight - 100);

                    mOptions.inJustDecodeBounds = false;
                    mOptions.inPurgeable = true;
                    mOptions.inInputShareable = true;
                    Bitmap bitmap = BitmapFactory.decodeByteArray(jpegData, 0,
                            jpegData.length, mOptions);
                    // If rotation throws, the unrotated downsampled bitmap is saved instead.
                    try {
                        bitmap = rotateBitmap(bitmap,
                                rotationDegrees);
                    } catch (Exception e2) {
                    }

                    try {

                        fos = new FileOutputStream(imageFileName);
                        bitmap.compress(Bitmap.CompressFormat.JPEG, 90,
                                fos);
                        fos.close();
                        fos.flush();

                        IntruderRecordStore intruderRecordStore = new IntruderRecordStore(
                                getApplicationContext());
                        // Defaults to "Bluetooth", replaced by "Wifi" for radio locks or by the
                        // app label for app locks; a failed lookup records null.
                        String appName = "Bluetooth";
                        if (wifiLock) {
                            appName = "Wifi";
                        } else if (!btLock) {
                            try {
                                ApplicationInfo applicationInfo = getPackageManager()
                                        .getApplicationInfo(
                                                packageName, 0);
                                appName = applicationInfo.loadLabel(getPackageManager()).toString();
                            } catch (NameNotFoundException e1) {
                                e1.printStackTrace();
                                appName = null;
                            }
                        }
                        intruderRecordStore.addRecord(
                                imageFileName, datetime, appName);

                        editor.putBoolean("isNew", true);
                        editor.commit();
                        bitmap.recycle();
                        return null;
                    } catch (FileNotFoundException e1) {
                        e1.printStackTrace();
                        return null;
                    } catch (IOException e1) {
                        e1.printStackTrace();
                        return null;
                    }
                } catch (FileNotFoundException e) {
                    e.printStackTrace();

                    BitmapFactory.Options mOptions = new BitmapFactory.Options();
                    mOptions.inJustDecodeBounds = true;
                    BitmapFactory
                            .decodeByteArray(jpegData, 0, jpegData.length, mOptions);
                    mOptions.inSampleSize = AppLockUtils.calculateInSampleSize(
                            mOptions, screenWidth, screenHeight - 100);

                    mOptions.inJustDecodeBounds = false;
                    mOptions.inPurgeable = true;
                    mOptions.inInputShareable = true;
                    Bitmap bitmap = rotateBitmap(BitmapFactory.decodeByteArray(jpegData, 0,
                            jpegData.length, mOptions), rotationDegrees);
                    try {
                        fos = new FileOutputStream(imageFileName);
                    } catch (FileNotFoundException e1) {
                        e1.printStackTrace();
                        return null;
                    }
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 90, fos);
                    // close and flush are in separate blocks so a failure in one still lets the
                    // record be added.
                    try {
                        fos.close();
                    } catch (IOException e1) {
                        e1.printStackTrace();
                    }
                    try {
                        fos.flush();
                    } catch (IOException e1) {
                        e1.printStackTrace();
                    }

                    IntruderRecordStore intruderRecordStore = new IntruderRecordStore(
                            getApplicationContext());
                    String appName = "Bluetooth";
                    if (wifiLock) {
                        appName = "Wifi";
                    } else if (!btLock) {
                        try {
                            ApplicationInfo applicationInfo = getPackageManager()
                                    .getApplicationInfo(
                                            packageName, 0);
                            appName = applicationInfo.loadLabel(getPackageManager()).toString();
                        } catch (NameNotFoundException e1) {
                            e1.printStackTrace();
                            appName = null;
                        }
                    }
                    intruderRecordStore.addRecord(
                            imageFileName, datetime, appName);

                    editor.putBoolean("isNew", true);
                    editor.commit();
                    bitmap.recycle();
                    return null;
                } catch (IOException e) {
                    e.printStackTrace();

                    BitmapFactory.Options mOptions = new BitmapFactory.Options();
                    mOptions.inJustDecodeBounds = true;
                    BitmapFactory
                            .decodeByteArray(jpegData, 0, jpegData.length, mOptions);
                    mOptions.inSampleSize = AppLockUtils.calculateInSampleSize(
                            mOptions, screenWidth, screenHeight - 100);

                    mOptions.inJustDecodeBounds = false;
                    mOptions.inPurgeable = true;
                    mOptions.inInputShareable = true;
                    Bitmap bitmap = rotateBitmap(BitmapFactory.decodeByteArray(jpegData, 0,
                            jpegData.length, mOptions), rotationDegrees);
                    try {
                        fos = new FileOutputStream(imageFileName);
                    } catch (FileNotFoundException e1) {
                        e1.printStackTrace();
                        return null;
                    }
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 90, fos);
                    try {
                        fos.close();
                        fos.flush();
                    } catch (IOException e1) {
                        e1.printStackTrace();
                    }

                    IntruderRecordStore intruderRecordStore = new IntruderRecordStore(
                            getApplicationContext());
                    String appName;
                    if (wifiLock) {
                        appName = "Wifi";
                    } else if (btLock) {
                        appName = "Bluetooth";
                    } else {
                        try {
                            ApplicationInfo applicationInfo = getPackageManager()
                                    .getApplicationInfo(
                                            packageName, 0);
                            appName = applicationInfo.loadLabel(getPackageManager()).toString();
                        } catch (NameNotFoundException e1) {
                            e1.printStackTrace();
                            appName = null;
                        }
                    }
                    intruderRecordStore.addRecord(
                            imageFileName, datetime, appName);

                    editor.putBoolean("isNew", true);
                    editor.commit();
                    bitmap.recycle();
                    return null;
                }
            }

            /**
             * Runs on the UI thread after every path and undoes the mute set before the photo.
             */
            @Override
            protected void onPostExecute(Void result) {
                unmuteSystemSound();
            }
        }
    }

    /**
     * Loads the icon off the UI thread. Radio locks get bundled drawables; apps get their own icon
     * and label. A missing package returns null, leaving the icon and label unset.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    private class LoadAppIconTask extends AsyncTask<Void, Void, Drawable> {
        String packageName;

        public LoadAppIconTask(String packageName) {
            super();
            this.packageName = packageName;
        }

        @Override
        protected Drawable doInBackground(Void... params) {
            if (wifiLock) {
                return getResources().getDrawable(R.drawable.wifi);
            } else if (btLock) {
                return getResources().getDrawable(R.drawable.bluetooth);
            }
            try {
                ApplicationInfo applicationInfo = getPackageManager()
                        .getApplicationInfo(packageName, 0);

                // The label is set on the UI thread from the worker, since views cannot be touched
                // here.
                runOnUiThread(new AppLabelRunnable(applicationInfo));

                return applicationInfo.loadIcon(getPackageManager());
            } catch (NameNotFoundException ignored) {
                return null;
            }
        }

        @SuppressWarnings("deprecation")
        @Override
        protected void onPostExecute(Drawable icon) {
            // The app info is looked up again on the UI thread only to read the label for the
            // "Settings" choice below.
            ApplicationInfo applicationInfo = null;
            try {
                applicationInfo = getPackageManager()
                        .getApplicationInfo(packageName, 0);
            } catch (NameNotFoundException e) {
                e.printStackTrace();
            }

            if (icon != null) {

                // Before API 16 only setBackgroundDrawable exists.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                    ((ImageView) findViewById(R.id.ivAppIcon))
                            .setBackgroundDrawable(icon);
                } else {

                    // An app labelled "Settings" has its icon set as the image; all others set it
                    // as the view background.
                    if (applicationInfo != null && applicationInfo.loadLabel(getPackageManager()).equals(
                            "Settings")) {
                        ((ImageView) findViewById(R.id.ivAppIcon))
                                .setImageDrawable(icon);
                    } else {
                        ((ImageView) findViewById(R.id.ivAppIcon))
                                .setBackground(icon);
                    }
                }
            }

            // Radio locks never post AppLabelRunnable, so their name is set here.
            if (wifiLock) {
                ((TextView) findViewById(R.id.tvAppName))
                        .setText("Wifi");
            } else if (btLock) {
                ((TextView) findViewById(R.id.tvAppName))
                        .setText("Bluetooth");
            }

            super.onPostExecute(icon);
        }

        /**
         * Sets the app name on the UI thread; also handles radio locks, though only app locks post
         * it.
         */
        class AppLabelRunnable implements Runnable {
            private final ApplicationInfo appInfo;

            AppLabelRunnable(ApplicationInfo appInfo) {
                this.appInfo = appInfo;
            }

            @Override
            public void run() {
                String appName = wifiLock ? "Wifi"
                        : btLock ? "Bluetooth" : appInfo.loadLabel(getPackageManager()).toString();
                ((TextView) findViewById(R.id.tvAppName)).setText(appName);
            }
        }
    }

    /**
     * A rightward swipe of at least buttonWidth hides the cover. A shorter swipe of 50 pixels or
     * more is consumed without hiding it, and anything shorter passes on as a click. With a
     * 600-pixel button, buttonWidth is 270: a 300-pixel swipe hides the cover, a 100-pixel swipe
     * does nothing, and a 30-pixel move clicks.
     */
    class SwipeTouchListener implements View.OnTouchListener {
        private final View view;

        SwipeTouchListener(View view) {
            this.view = view;
        }

        @Override
        public boolean onTouch(View v, MotionEvent event) {

            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    touchDownX = (int) event.getX();
                    // Covers the case where the width was read before layout and gave 0, so a
                    // stroke can still dismiss the cover.
                    if (buttonWidth < 50)
                        buttonWidth = 200;
                    break;
                case MotionEvent.ACTION_UP:
                    touchUpX = (int) event.getX();
                    if (touchUpX - touchDownX >= buttonWidth) {
                        view.setVisibility(View.GONE);
                        return true;
                    } else if (touchUpX - touchDownX >= 50) {
                        return true;
                    }
            }
            // DOWN returns false so the button's own handling still runs and it keeps receiving
            // the stroke.
            return false;
        }
    }

    class ButtonWidthRunnable implements Runnable {
        private final Button button;

        ButtonWidthRunnable(Button button) {
            this.button = button;
        }

        @Override
        public void run() {
            // 45% of the measured width in integer arithmetic: a 600-pixel button gives 270.
            buttonWidth = (button.getWidth() * 45) / 100;
        }
    }

    /**
     * A shutter callback is passed to takePicture, though it does nothing itself.
     */
    class ShutterSoundCallback implements Camera.ShutterCallback {
        @Override
        public void onShutter() {

        }
    }

    /**
     * Keeps the camera id so the error handler can reopen the same camera.
     */
    class CameraErrorCallback implements Camera.ErrorCallback {
        private final int cameraId;


        CameraErrorCallback(int cameraId) {
            this.cameraId = cameraId;
        }

        @Override
        public void onError(int error, Camera camera) {
            // The activity's camera field is released and replaced, not the camera passed to the
            // callback.
            TimeLockPatternActivity.this.camera.release();
            TimeLockPatternActivity.this.camera = Camera.open(cameraId);
        }
    }
}
