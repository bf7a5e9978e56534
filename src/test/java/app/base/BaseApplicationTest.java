/*
 * Robolectric tests for the settings, language and sound behaviour that the application's base
 * class provides. The settings tests first wait for the application's own settings load, then run
 * a SettingsLoader directly, so rows written into the settings table afterwards are picked up by a
 * second load. The language test sets a language through LanguageManager, overrides the locale by
 * hand, and checks that opening TimeFirstActivity restores the stored one. A finally block resets
 * the language to index 0.
 */
package app.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import app.vault.data.AppConstants;
import droid.timelock.timevault.TimeFirstActivity;
import droid.timelock.timevault.TimeLockApplication;
import java.util.Locale;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The app.base rules the jobs rest on: settings from mbs.db, setSetting/getBooleanSetting, language, sounds. */
@RunWith(RobolectricTestRunner.class)
public class BaseApplicationTest {

    private final TimeLockApplication app = (TimeLockApplication) RuntimeEnvironment.getApplication();

    /**
     * This is the same object as app, typed as BaseApplication to reach getSettingsTable and the
     * inner SettingsLoader.
     */
    private final BaseApplication base = app;

    /** Waits for the load that the application started itself, then loads again from mbs.db. */
    private void loadSettings() throws InterruptedException {
        // Polls every 10 ms for up to 200 rounds, about 2 seconds, until the table exists and
        // holds SETTING_KEYS[6]. If that never happens, the loop simply ends.
        for (int i = 0; i < 200 && (base.getSettingsTable() == null
                || !base.getSettingsTable().containsKey(AppConstants.SETTING_KEYS[6])); i++) {
            Thread.sleep(10);
        }
        // doInBackground is called directly on the test thread, so the reload has finished before
        // this method returns.
        base.new SettingsLoader().doInBackground();
    }

    @Test
    public void settingsAreReadFromTheDatabaseAndDefaultKeysForcedOn() throws Exception {
        loadSettings();
        SQLiteDatabase db = new SettingsDatabase(app).getWritableDatabase();
        ContentValues row = new ContentValues();
        row.put("name", "wipeOnBoot");
        row.put("value", "TRUE");
        db.insert("settings", null, row);
        // The same ContentValues is reused; put overwrites both columns, so this inserts a second
        // row holding "false".
        row.put("name", AppConstants.SETTING_KEYS[2]);
        row.put("value", "false");
        db.insert("settings", null, row);
        db.close();

        loadSettings();

        // Uppercase "TRUE" is expected to read as true.
        assertTrue(app.getBooleanSetting("wipeOnBoot"));
        assertFalse(app.getBooleanSetting(AppConstants.SETTING_KEYS[2]));
        // Keys 0, 1 and 6 are expected to be true without being written here, while key 2 keeps
        // its stored false.
        assertTrue(app.getBooleanSetting(AppConstants.SETTING_KEYS[0]));
        assertTrue(app.getBooleanSetting(AppConstants.SETTING_KEYS[1]));
        assertTrue(app.getBooleanSetting(AppConstants.SETTING_KEYS[6]));
        // A key that was never stored reads as false.
        assertFalse(app.getBooleanSetting("never-stored"));
    }

    @Test
    public void setSettingStoresTextAndIgnoresUnsupportedValues() throws Exception {
        loadSettings();
        app.setSetting("count", 42);
        // An Integer is stored as its text, so 42 becomes "42".
        assertEquals("42", base.getSettingsTable().get("count").value);
        app.setSetting("flag", Boolean.TRUE);
        assertTrue(app.getBooleanSetting("flag"));
        app.setSetting("flag", "no");
        assertFalse(app.getBooleanSetting("flag"));
        // A Double is not stored, so the value stays "no" from the previous call.
        app.setSetting("flag", 1.5d);
        assertEquals("no", base.getSettingsTable().get("flag").value);
        // null clears the value of an existing entry but keeps its key. For a key that was never
        // stored, null adds nothing.
        app.setSetting("flag", null);
        assertNull(base.getSettingsTable().get("flag").value);
        app.setSetting("absent", null);
        assertFalse(base.getSettingsTable().containsKey("absent"));
    }

    @Test
    public void storedLanguageIsReappliedWhenAScreenOpens() {
        Locale startup = app.getResources().getConfiguration().locale;
        // Index 3 is expected to select French and to be saved as languageIndex in the
        // "MeobuLanguage" preferences.
        LanguageManager.getInstance().setLanguage(app, 3);
        assertEquals(Locale.FRENCH, app.getResources().getConfiguration().locale);
        assertEquals(3, app.getSharedPreferences("MeobuLanguage", 0).getInt("languageIndex", 0));
        try {
            android.content.res.Configuration config = app.getResources().getConfiguration();
            // The resource locale is forced to English, so the assertion after the activity opens
            // shows that the stored French was reapplied.
            config.locale = Locale.ENGLISH;
            app.getResources().updateConfiguration(config, app.getResources().getDisplayMetrics());

            Robolectric.buildActivity(TimeFirstActivity.class).create();

            assertEquals(Locale.FRENCH, app.getResources().getConfiguration().locale);
        } finally {
            // Setting index 0 brings back the startup locale, which the last assertion checks.
            LanguageManager.getInstance().setLanguage(app, 0);
        }
        assertEquals(startup, app.getResources().getConfiguration().locale);
    }

    @Test
    public void theSixSoundsAreLoadedUnderIdsOneToSix() {
        SoundPlayer player = SoundPlayer.getInstance();
        // Exactly six sounds are expected, keyed 1 to 6.
        assertEquals(6, player.soundIds.size());
        for (int id = 1; id <= 6; id++) {
            assertTrue(player.soundIds.indexOfKey(id) >= 0);
        }
    }
}
