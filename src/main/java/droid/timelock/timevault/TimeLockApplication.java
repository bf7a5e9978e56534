/*
 * Configures the app-wide base application: turns on memory and disk caching, language, sound and
 * settings support, and supplies the settings store, cache initializer, sound resources and a map
 * from language id to locale. Once settings are loaded it keeps their table and sets three entries
 * to true through setSetting. It also holds a static hour and minute, changed by setTime and reset
 * to -1 by resetTime. cleanAll empties the folder, content, note and voice-memo stores and deletes
 * their files, while deleteAllFiles deletes the files listed in a contents cache built on demand.
 * A few getters read flags from the private "setting" preferences file.
 */
package droid.timelock.timevault;

import android.util.Log;

import app.base.BaseApplication;
import app.base.SettingsStore;
import app.vault.data.AppConstants;
import app.vault.data.AppDatabase;
import app.vault.data.ContentStore;
import app.vault.data.FolderStore;
import app.vault.data.MediaItem;
import app.vault.data.MediaList;
import app.vault.data.NoteStore;
import app.vault.data.VoiceMemo;
import app.vault.data.VoiceMemoStore;

import java.io.File;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;

public class TimeLockApplication extends BaseApplication {
    /**
     * -2 never matches a real time or the -1 used by resetTime, so the first setTime call always
     * stores its time.
     */
    public static int currentHour = -2;
    private static int currentMinute = -2;
    /**
     * Built on demand by getContentsCache and set back to null by both cleanup methods, so the
     * next use starts from an empty table.
     */
    private Hashtable<Integer, MediaList> contentsCache;
    Hashtable<String, SettingsStore.Setting> settingsTable;
    /**
     * getSoundIds returns this array itself.
     */
    private final int[] soundIds = new int[]{
            R.raw.click,
            R.raw.wrongpass,
            R.raw.selfdestruction,
            R.raw.open,
            R.raw.delete,
            R.raw.close};

    /**
     * Lets deleteAllFiles delete an item's file and then clear its path, so the null check skips
     * that item on a later pass.
     */
    public interface ManagedFile {
        String getPath();

        void setPath(String path);
    }

    /**
     * Stores the time only when the hour or minute changes. Repeated calls with the same time do
     * nothing.
     */
    public static void setTime(int hour, int minute) {
        if (currentHour != hour || currentMinute != minute) {
            currentHour = hour;
            currentMinute = minute;
        }
    }

    @Override
    protected boolean usesMemoryCache() {
        return true;
    }

    @Override
    protected boolean usesDiskCache() {
        return true;
    }

    @Override
    public boolean isCacheEnabled() {
        return true;
    }

    @Override
    protected boolean usesLanguage() {
        return true;
    }

    @Override
    public boolean usesSound() {
        return true;
    }

    @Override
    protected Hashtable<String, SettingsStore.Setting> getSettingsTable() {
        return this.settingsTable;
    }

    @Override
    protected void onSettingsLoaded(Hashtable<String, SettingsStore.Setting> settings) {
        // initDefaults runs right after the table is stored and sets its three keys on top of the
        // loaded values.
        this.settingsTable = settings;
        initDefaults();
    }

    @Override
    protected boolean isSettingsEnabled() {
        return true;
    }

    @Override
    public int[] getSoundIds() {
        return this.soundIds;
    }

    @Override
    protected SettingsStore createSettingsStore() {
        return new AppConstants(this);
    }

    public void onCreate() {
        super.onCreate();
    }

    @Override
    public Locale getLocale(int langId) {
        // Ids 1 to 7 map to English, Spanish, French, German, Brazilian Portuguese, Italian and
        // Simplified Chinese; any other id, such as 0, returns null.
        switch (langId) {

            case 1: {
                return Locale.ENGLISH;
            }

            case 2: {
                return new Locale("es");
            }

            case 3: {
                return Locale.FRENCH;
            }

            case 4: {
                return Locale.GERMAN;
            }

            case 5: {
                return new Locale("pt", "BR");
            }

            case 6: {
                return Locale.ITALIAN;
            }

            case 7: {
                return Locale.SIMPLIFIED_CHINESE;
            }
        }

        return null;
    }

    private Hashtable<Integer, MediaList> getContentsCache() {
        if (this.contentsCache == null) {
            this.contentsCache = new Hashtable<>();
        }
        return this.contentsCache;
    }

    public void cleanAll(ContentStore contentsDs, FolderStore foldersDs, NoteStore notesDs, VoiceMemoStore voicesDs) {
        // The cache is dropped first, so no stale list survives even if a later step fails.
        this.contentsCache = null;
        // Each store is cleared in its own try, so a failure in one still lets the rest run.
        try {
            foldersDs.clearFolders();
        } catch (Exception ignored) {
        }
        try {
            // Rows are read before clearing because this list is the only source of the file paths
            // deleted below.
            ArrayList<MediaItem> allContents = contentsDs.queryPage(0, Integer.MAX_VALUE);
            int cleaned = contentsDs.clearContents();
            // A differing count, for example 3 cleared of 5 read, is only logged, and cleanup
            // continues.
            if (cleaned != allContents.size()) {
                Log.e("meobuerror", "TimeLockApplication.cleanAll(TimeLockContentsDataSource)#Cleaned not clear! " + cleaned + "/" + allContents.size());
            }
            for (int i = 0; i < allContents.size(); i++) {
                MediaItem item = allContents.get(i);
                try {
                    // Each of an item's three files is deleted in its own try, so one bad path
                    // doesn't skip the others.
                    new File(item.getPath2()).delete();
                } catch (Exception ignored) {
                }
                try {
                    new File(item.getSourcePath()).delete();
                } catch (Exception ignored) {
                }
                try {
                    new File(item.getThumbnail()).delete();
                } catch (Exception ignored) {
                }
            }
        } catch (Exception ignored) {
        }
        try {
            notesDs.clearNotes();
        } catch (Exception ignored) {
        }
        try {
            ArrayList<VoiceMemo> allVoices = voicesDs.queryPage(0, Integer.MAX_VALUE);
            int cleaned = voicesDs.clearMemos();
            if (cleaned != allVoices.size()) {
                Log.e("meobuerror", "TimeLockApplication.cleanAll(TimeLockVoicesDataSource)#Cleaned not clear! " + cleaned + "/" + allVoices.size());
            }
            for (int i = 0; i < allVoices.size(); i++) {
                VoiceMemo memo = allVoices.get(i);
                try {
                    // Both the memo's path and its name are deleted as file paths.
                    new File(memo.getPath()).delete();
                } catch (Exception ignored) {
                }
                try {
                    new File(memo.getName()).delete();
                } catch (Exception ignored) {
                }
            }
        } catch (Exception ignored) {
        }
    }

    public void deleteAllFiles() {
        app.cache.CacheManager.getInstance().clearMemoryCache();
        // getContentsCache creates an empty table when none exists, so with no cache the loop does
        // nothing.
        Enumeration<MediaList> contentLists = getContentsCache().elements();
        while (contentLists.hasMoreElements()) {
            List<ManagedFile> allFiles = contentLists.nextElement().getItems();
            for (ManagedFile managed : allFiles) {
                if (managed.getPath() != null) {
                    new File(managed.getPath()).delete();
                    managed.setPath(null);
                }
            }
        }
        this.contentsCache = null;
    }

    public void resetTime() {
        // -1 differs from any real time and from the starting -2, so both fields end at -1.
        setTime(-1, -1);
    }

    protected void initDefaults() {
        String[] keys = AppConstants.SETTING_KEYS;
        setSetting(keys[1], Boolean.TRUE);
        setSetting(keys[0], Boolean.TRUE);
        setSetting(keys[6], Boolean.TRUE);
    }

    public boolean isSelfDestructionActivated() {
        // Each getter reads the private "setting" file: self-destruction and spy camera default to
        // off, and the two sound flags default to on.
        return getSharedPreferences("setting", MODE_PRIVATE).getBoolean("self_destruction_activate", false);
    }

    public boolean isSoundIndicatorActivated() {
        return getSharedPreferences("setting", MODE_PRIVATE).getBoolean("sound_indicator_activate", true);
    }

    public boolean isSoundSafeActivated() {
        return getSharedPreferences("setting", MODE_PRIVATE).getBoolean("sound_safe_activate", true);
    }

    public boolean isSpyCameraActivated() {
        return getSharedPreferences("setting", MODE_PRIVATE).getBoolean("spy_camera_activated", false);
    }

    public void setTimeAndSave(int hour, int minute) {
        // The key built from the time is saved as the password before the time is stored; for
        // 10:30, generateKey(10, 30) is saved and currentHour becomes 10.
        String key = ClockLockActivity.generateKey(hour, minute);
        ClockLockActivity.savePassword(this, key);
        applyTime(hour, minute, key);
    }

    public void applyTime(int hours, int minutes, String password) {
        setTime(hours, minutes);
    }

    @Override
    protected app.cache.init.CacheInitializer createCacheInitializer() {
        // Built with the application context.
        return new AppDatabase(getApplicationContext());
    }
}
