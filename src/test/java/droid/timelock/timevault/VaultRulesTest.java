/*
 * Checks the vault screen's secondary behaviour on the same vault that VaultTest builds. It covers
 * the sort popup, the toolbar buttons, the timed hint and rate prompts, the intruder flag, the
 * face-down action and closing on stop. Each test starts from VaultTest.reset() and
 * VaultTest.openVault(), so both classes share VaultTest's static root and preferences. Delayed
 * prompts are reached by advancing looper time. The stop checks run on a timer thread and are
 * waited for with real sleeps.
 */
package droid.timelock.timevault;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import app.config.AppConfig;
import java.io.File;
import java.io.FileWriter;
import java.time.Duration;
import java.util.ArrayList;
import java.util.function.BooleanSupplier;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The rules around the vault screen: sort order, buttons and prompts, intruder flag, face-down and auto-close. */
@RunWith(RobolectricTestRunner.class)
public class VaultRulesTest {
    SharedPreferences prefs;

    @Before
    public void setUp() {
        // AppConfig's static paths outlive a single test, so they are cleared before each one.
        VaultTest.reset();
        prefs = VaultTest.prefs;
    }

    @Test
    public void sortPopupStoresOrderAndReorders() throws Exception {
        TimeMainActivity vault = VaultTest.openVault();
        vault.findViewById(R.id.rlSort).performClick();
        // Checking a radio button applies that choice at once.
        View popup = vault.sortPopup.getContentView();
        ((android.widget.RadioButton) popup.findViewById(R.id.radioFiles)).setChecked(true);
        assertFalse(prefs.getBoolean("foldersFirst", true));
        // With folders no longer first, the folder Trips moves to the last of the four places.
        assertEquals("Trips", TimeMainActivity.fileItems.get(3).name);
        assertFalse(vault.sortPopup.isShowing());
        String firstFile = TimeMainActivity.fileItems.get(0).name;
        vault.findViewById(R.id.rlSort).performClick();
        ((android.widget.RadioButton) vault.sortPopup.getContentView().findViewById(R.id.radioNew)).setChecked(true);
        assertTrue(prefs.getBoolean("isNewFirst", false));
        // Under newest-first ordering, the file that was first now sits at index 2.
        assertEquals(firstFile, TimeMainActivity.fileItems.get(2).name);
    }

    @Test
    public void buttonsOpenSettingsAppLockInfoAndCalcCloses() throws Exception {
        TimeMainActivity vault = VaultTest.openVault();
        vault.findViewById(R.id.rlSetting).performClick();
        assertEquals(TimeSettingActivity.class.getName(), shadowOf(vault).getNextStartedActivity().getComponent().getClassName());
        vault.findViewById(R.id.btn_applock).performClick();
        assertEquals(velrezo.applock.TimeListApplicationActivity.class.getName(),
                shadowOf(vault).getNextStartedActivity().getComponent().getClassName());
        vault.findViewById(R.id.rlInfo).performClick();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        vault.findViewById(R.id.add_btn).performClick();
        assertEquals(TimeImportActivity.class.getName(), shadowOf(vault).getNextStartedActivity().getComponent().getClassName());
        vault.findViewById(R.id.rlCalc).performClick();
        assertTrue(vault.isFinishing());
    }

    @Test
    public void hintOnFirstUseAndRatePromptAtFifthImport() throws Exception {
        // The hint is due on this visit, and the rate counter is set so that the next successful
        // import reaches the prompt.
        prefs.edit().putBoolean("showHinttNew", true).putInt("rateCount", 5).commit();
        TimeMainActivity vault = VaultTest.openVault();
        // The hint appears only after a delay, so one second of looper time is allowed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        android.app.AlertDialog hint = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Hint", shadowOf(hint).getTitle().toString());
        // The negative button stores "forget" and clears the show flag, so the hint is not offered
        // again.
        hint.getButton(android.content.DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(prefs.getBoolean("forgetHintNew", false));
        assertFalse(prefs.getBoolean("showHinttNew", true));

        vault.findViewById(R.id.add_btn).performClick();
        Intent add = shadowOf(vault).getNextStartedActivity();
        // An OK import result raises rateCount from 5 to 6 and shows the rate prompt. Two seconds
        // later the "How to use" dialog follows, and addCount becomes 1.
        shadowOf(vault).receiveResult(add, Activity.RESULT_OK, null);
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString().startsWith("Rate "));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        android.app.AlertDialog info = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("How to use", shadowOf(info).getTitle().toString());
        assertEquals(6, prefs.getInt("rateCount", 0));
        assertEquals(1, prefs.getInt("addCount", 0));
        // A cancelled import and then an OK one: only the OK result counts, so rateCount reaches 7
        // and no new dialog replaces the info dialog.
        for (int result : new int[] {Activity.RESULT_CANCELED, Activity.RESULT_OK}) {
            vault.findViewById(R.id.add_btn).performClick();
            shadowOf(vault).receiveResult(shadowOf(vault).getNextStartedActivity(), result, null);
        }
        assertSame(info, ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(7, prefs.getInt("rateCount", 0));
    }

    @Test
    public void intruderFlagOpensIntruderScreen() throws Exception {
        prefs.edit().putBoolean("isNew", true).commit();
        TimeMainActivity vault = VaultTest.openVault();
        ArrayList<String> started = new ArrayList<>();
        // All started intents are drained, because the vault may start others besides the intruder
        // screen.
        for (Intent i; (i = shadowOf(vault).getNextStartedActivity()) != null; )
            started.add(i.getComponent().getClassName());
        assertTrue(started.toString(), started.contains(TimeAppIntruderActivity.class.getName()));
    }

    @Test
    public void faceDownOpensUrlAndScreenOffClosesVault() throws Exception {
        // Position 2 is the website action, so face-down should open the stored URL.
        prefs.edit().putBoolean("faceDown", true).putInt("selectedPos", 2).putString("URL_Name", "http://example.com").commit();
        android.hardware.SensorManager sm = (android.hardware.SensorManager) RuntimeEnvironment.getApplication()
                .getSystemService(android.content.Context.SENSOR_SERVICE);
        android.hardware.Sensor accel = org.robolectric.shadows.ShadowSensor.newInstance(android.hardware.Sensor.TYPE_ACCELEROMETER);
        shadowOf(sm).addSensor(accel);
        TimeMainActivity vault = VaultTest.openVault();
        android.hardware.SensorEvent event = org.robolectric.shadows.SensorEventBuilder.newBuilder()
                .setSensor(accel).setValues(new float[] {0f, 0f, -9.5f}).build();
        shadowOf(sm).sendSensorEventToListeners(event);
        Intent url = shadowOf(vault).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, url.getAction());
        assertEquals("http://example.com", url.getDataString());

        // A screen that is no longer interactive makes the stop check close the vault and go back
        // to the first screen.
        shadowOf((android.os.PowerManager) vault.getSystemService(android.content.Context.POWER_SERVICE)).setIsInteractive(false);
        vault.onStop();
        // the stop check runs on a java.util.Timer thread 1 s later
        for (int i = 0; i < 60 && !vault.isFinishing(); i++)
            Thread.sleep(50);
        assertTrue(vault.isFinishing());
        // The return to TimeFirstActivity is posted to the main looper, so idling is needed before
        // the application records it.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(TimeFirstActivity.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aCallClosesVaultWithoutReturningToFirstScreen() throws Exception {
        TimeMainActivity vault = VaultTest.openVault();
        // An active call also closes the vault on stop, but in this case no screen is started
        // afterwards.
        shadowOf((android.telephony.TelephonyManager) vault.getSystemService(android.content.Context.TELEPHONY_SERVICE))
                .setCallState(android.telephony.TelephonyManager.CALL_STATE_OFFHOOK);
        vault.onStop();
        for (int i = 0; i < 60 && !vault.isFinishing(); i++)
            Thread.sleep(50);
        assertTrue(vault.isFinishing());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(null, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }
}
