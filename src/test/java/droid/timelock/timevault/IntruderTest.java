/*
 * Tests for intruder photos: the list screen, the viewer with its delete and lock-into-vault
 * actions, and the intruder settings screen. The photo helper writes a 3-byte file under
 * selfieVault and adds a record for it through IntruderRecordStore. The tests then check the
 * store, the files on disk, the list adapter and the viewer's text. The viewer is built from the
 * intent that a list-row click starts, and its confirmation dialogs are accepted through
 * rlConfirm. Settings are checked against keys in the default SharedPreferences.
 */
package droid.timelock.timevault;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import app.config.AppConfig;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.ListView;
import android.widget.TextView;
import java.io.File;
import java.nio.file.Files;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** Intruder list, viewer with delete and lock into the vault, intruder settings. */
@RunWith(RobolectricTestRunner.class)
public class IntruderTest {

    private final android.app.Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);

    /**
     * The name serves both as the time text and, prefixed with "App ", as the app label stored in
     * the record; the helper returns the written file.
     */
    private File photo(String name) throws Exception {
        File f = new File(app.getFilesDir(), "selfieVault/" + name + ".jpg");
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), new byte[] {1, 2, 3});
        new IntruderRecordStore(app).addRecord(f.getPath(), name, "App " + name);
        return f;
    }

    private TimeExpandIntruderActivity openNewestRow(TimeAppIntruderActivity list) {
        ListView lv = list.findViewById(R.id.listView1);
        // Row 0 holds the newest record, so clicking it opens the latest photo.
        shadowOf(lv).performItemClick(0);
        Intent row = shadowOf(list).getNextStartedActivity();
        return Robolectric.buildActivity(TimeExpandIntruderActivity.class, row).setup().get();
    }

    private void confirmLatestDialog() {
        Dialog d = ShadowDialog.getLatestDialog();
        d.findViewById(R.id.rlConfirm).performClick();
        // Idling runs work posted to the main looper by the confirm click.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void listClearsNewOpensNewestAndDeleteRemovesRecordFileAndRow() throws Exception {
        File older = photo("2026-01-01 10_00_00");
        File newer = photo("2026-01-02 11_00_00");
        // isNew is set true first so the test can see that opening the list clears it.
        prefs.edit().putBoolean("isNew", true).commit();

        TimeAppIntruderActivity list = Robolectric.buildActivity(TimeAppIntruderActivity.class).setup().get();
        assertFalse(prefs.getBoolean("isNew", true));
        ListView lv = list.findViewById(R.id.listView1);
        assertEquals(2, lv.getAdapter().getCount());

        TimeExpandIntruderActivity view = openNewestRow(list);
        assertEquals(newer.getPath(), view.getIntent().getStringExtra("path"));
        assertEquals(0, view.getIntent().getIntExtra("pos", -1));
        assertEquals("2026-01-02 11_00_00", ((TextView) view.findViewById(R.id.tvTime)).getText().toString());
        assertTrue(((TextView) view.findViewById(R.id.tvAppName)).getText().toString().contains("App 2026-01-02 11_00_00"));

        // Delete removes only this photo's file and record, the open list drops to one row, and
        // the viewer finishes.
        view.findViewById(R.id.btn_delete).performClick();
        confirmLatestDialog();
        assertFalse(newer.exists());
        assertTrue(older.exists());
        assertEquals(1, new IntruderRecordStore(app).getAll().size());
        assertEquals(older.getPath(), new IntruderRecordStore(app).getAll().get(0).path);
        assertEquals(1, lv.getAdapter().getCount());
        assertTrue(view.isFinishing());
    }

    @Test
    public void deleteInAViewerWhoseListScreenIsGoneStillDeletes() throws Exception {
        File shot = photo("2026-01-04 09_00_00");
        // Clearing the static instance leaves the viewer with no list screen to update; the delete
        // must still remove the file and the record.
        TimeAppIntruderActivity.instance = null;
        Intent row = new Intent(app, TimeExpandIntruderActivity.class).putExtra("path", shot.getPath()).putExtra("pos", 0);
        TimeExpandIntruderActivity view = Robolectric.buildActivity(TimeExpandIntruderActivity.class, row).setup().get();
        view.findViewById(R.id.btn_delete).performClick();
        confirmLatestDialog();
        assertFalse(shot.exists());
        assertTrue(new IntruderRecordStore(app).getAll().isEmpty());
        assertTrue(view.isFinishing());
    }

    @Test
    public void lockCopiesThePhotoIntoTheVaultFolderIntruderSelfieShownByTheVault() throws Exception {
        File shot = photo("2026-01-03 12_00_00");
        // the vault is open under the intruder list; it makes its root folder locker1762
        AppConfig.currentPath = null;
        TimeMainActivity vault = Robolectric.buildActivity(TimeMainActivity.class).setup().get();
        // Polls up to 300 times at 10 ms, about 3 s in all, for the vault's adapter, so that the
        // vault root folder exists before the lock action.
        for (int i = 0; i < 300 && vault.adapter == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        TimeAppIntruderActivity list = Robolectric.buildActivity(TimeAppIntruderActivity.class).setup().get();
        TimeExpandIntruderActivity view = openNewestRow(list);

        // The lock action copies the photo into IntruderSelfie under the vault root, keeping its
        // name and all 3 bytes, and leaves the original in place.
        view.findViewById(R.id.btn_next).performClick();
        confirmLatestDialog();
        File copy = new File(app.getFilesDir(), "locker1762/IntruderSelfie/" + shot.getName());
        assertTrue(copy.exists());
        assertEquals(3, copy.length());
        assertEquals("Photo copied to locker", ShadowToast.getTextOfLatestToast());
        assertTrue(shot.exists());
        // The vault's static list now starts with the IntruderSelfie folder entry.
        FileItem shown = TimeMainActivity.fileItems.get(0);
        assertEquals("IntruderSelfie", shown.name);
        assertEquals(copy.getParent(), shown.path);
    }

    @Test
    public void settingsSwitchesTryCountAndHelp() {
        // A stored count of 3 shows as "3 times", and the enable switch starts out checked.
        prefs.edit().putInt("tryCount", 3).commit();
        TimeIntruderSettingActivity s = Robolectric.buildActivity(TimeIntruderSettingActivity.class).setup().get();
        TextView count = s.findViewById(R.id.tvCount);
        assertEquals("3 times", count.getText().toString());
        androidx.appcompat.widget.SwitchCompat enable = s.findViewById(R.id.enable_btn);
        assertTrue(enable.isChecked());

        // After one tap on each row, isSelfie and isMute both read false.
        s.findViewById(R.id.rlEnable).performClick();
        assertFalse(prefs.getBoolean("isSelfie", true));
        s.findViewById(R.id.rlSound).performClick();
        assertFalse(prefs.getBoolean("isMute", true));

        // the last choice is labelled "10 times": the stored count is the count shown
        s.findViewById(R.id.rl_tryCount).performClick();
        android.app.AlertDialog picker = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(picker).clickOnItem(8);
        assertEquals(10, prefs.getInt("tryCount", 0));
        assertEquals("10 times", count.getText().toString());

        // The shutter sound's resource URI is registered with ShadowMediaPlayer, which fails to
        // prepare data sources it has no media info for, before the help row is tapped.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://" + app.getPackageName() + "/" + R.raw.shuttersound),
                new ShadowMediaPlayer.MediaInfo());
        s.findViewById(R.id.rl_help).performClick();
        Dialog help = ShadowDialog.getLatestDialog();
        assertTrue(help.isShowing());
        // button1 closes the help dialog.
        help.findViewById(R.id.button1).performClick();
        assertFalse(help.isShowing());
    }
}
