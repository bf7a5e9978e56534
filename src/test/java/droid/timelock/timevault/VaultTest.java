/*
 * Builds the vault screen as the clock unlock opens it, over real files in filesDir/locker1762,
 * and drives browsing, selection and the workers for delete, unhide and move. It also drives the
 * note, image and video viewers. Listing and file work finish on other threads, so waitFor
 * advances looper time and sleeps until the static TimeMainActivity.fileItems list reaches an
 * expected state. root and prefs are static and reset before every test; VaultRulesTest reuses
 * them together with openVault, tap-free selection and waitFor.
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

/** The vault screen, entered from the clock unlock, on files put into filesDir/locker1762. */
@RunWith(RobolectricTestRunner.class)
public class VaultTest {
    /**
     * Shared with VaultRulesTest and set again by each reset().
     */
    static File root;
    static SharedPreferences prefs;

    @Before
    public void setUp() {
        reset();
    }

    /** A fresh vault state: no current or restore path, the hint already seen. */
    static void reset() {
        // These static paths would otherwise carry one test's folder into the next.
        AppConfig.currentPath = null;
        AppConfig.restorePath = null;
        root = new File(RuntimeEnvironment.getApplication().getFilesDir(), "locker1762");
        prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        // The hint flag is turned off so that no delayed hint dialog interferes with the tests.
        prefs.edit().putBoolean("showHinttNew", false).commit();
    }

    /**
     * Runs at most 300 rounds of 50 ms of looper time plus 10 ms of real sleep. That is 15 s of
     * looper time, letting both posted main-thread work and background threads progress. The test
     * fails if the condition is still false at the end.
     */
    static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(10);
        }
        assertTrue(done.getAsBoolean());
    }

    /**
     * Runs a delete or unhide worker from edit mode, once its layout is done, until the worker has
     * ended on the main thread: fileItems has the expected size and edit mode is left.
     */
    static void runWorker(TimeMainActivity vault, Runnable start, int size) throws InterruptedException {
        // Two seconds of looper time let the edit-mode layout settle before the worker starts. The
        // size given is the number of entries expected once the worker has finished.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        start.run();
        waitFor(() -> TimeMainActivity.fileItems.size() == size && !vault.inEditMode);
    }

    /**
     * Creates missing parent folders and overwrites any existing file.
     */
    static File write(File file, String text) throws Exception {
        file.getParentFile().mkdirs();
        try (FileWriter w = new FileWriter(file)) {
            w.write(text);
        }
        return file;
    }

    /** The vault as ClockLockActivity starts it, with a.jpg, b.mp4, c.txt and the folder Trips (holding x.txt). */
    static TimeMainActivity openVault() throws Exception {
        // Four entries at the root: three files and the folder Trips. The file inside Trips is not
        // listed at the root.
        write(new File(root, "a.jpg"), "img");
        write(new File(root, "b.mp4"), "vid");
        write(new File(root, "c.txt"), "hello");
        write(new File(root, "Trips/x.txt"), "x");
        Intent unlock = new Intent(RuntimeEnvironment.getApplication(), TimeMainActivity.class)
                .putExtra("intent_cache_passcode1", 10).putExtra("intent_cache_passcode2", 10);
        // The two passcode extras are the ones the clock passes when it unlocks.
        TimeMainActivity vault = Robolectric.buildActivity(TimeMainActivity.class, unlock).setup().get();
        // The listing loads off the main thread, so the test waits for both the adapter and all
        // four entries.
        waitFor(() -> vault.adapter != null && TimeMainActivity.fileItems.size() == 4);
        return vault;
    }

    /**
     * Fails with the name as the message when no entry has it.
     */
    static int indexOf(String name) {
        for (int i = 0; i < TimeMainActivity.fileItems.size(); i++)
            if (TimeMainActivity.fileItems.get(i).name.equals(name))
                return i;
        throw new AssertionError(name);
    }

    static Intent tap(TimeMainActivity vault, String name) {
        ListView list = vault.listView;
        int pos = indexOf(name);
        // A row view is built from the adapter because the click listener receives it, and the
        // position doubles as the id.
        list.performItemClick(list.getAdapter().getView(pos, null, list), pos, pos);
        shadowOf(Looper.getMainLooper()).idle();
        // Returns null when the tap started no activity.
        return shadowOf(vault).getNextStartedActivity();
    }

    static void select(TimeMainActivity vault, String name) {
        int pos = indexOf(name);
        // Calls the long-click listener directly with a null view, which enters edit mode with
        // that entry selected.
        vault.listView.getOnItemLongClickListener().onItemLongClick(vault.listView, null, pos, pos);
    }

    @Test
    public void browseListsTypesOpensFolderGoesBackAndLeavesOnDoubleBack() throws Exception {
        TimeMainActivity vault = openVault();
        // Folders are listed before files by default.
        assertEquals("Trips", TimeMainActivity.fileItems.get(0).name);
        assertEquals(AppConfig.TYPE_FOLDER, TimeMainActivity.fileItems.get(0).type);
        assertEquals(AppConfig.TYPE_IMAGE, TimeMainActivity.fileItems.get(indexOf("a.jpg")).type);
        assertEquals(AppConfig.TYPE_VIDEO, TimeMainActivity.fileItems.get(indexOf("b.mp4")).type);
        assertEquals(AppConfig.TYPE_NOTE, TimeMainActivity.fileItems.get(indexOf("c.txt")).type);
        assertEquals(View.VISIBLE, vault.listView.getVisibility());

        vault.findViewById(R.id.grid_style).performClick();
        assertTrue(prefs.getBoolean("isGrid", false));
        assertEquals(View.VISIBLE, vault.gridView.getVisibility());
        vault.findViewById(R.id.list_style).performClick();
        assertFalse(prefs.getBoolean("isGrid", true));

        tap(vault, "Trips");
        waitFor(() -> TimeMainActivity.fileItems.size() == 1 && vault.adapter.getCount() == 1);
        assertEquals(new File(root, "Trips").getPath(), AppConfig.currentPath);
        // The app-lock button is hidden inside a subfolder.
        assertEquals(View.GONE, vault.applockButton.getVisibility());

        vault.onBackPressed();
        waitFor(() -> TimeMainActivity.fileItems.size() == 4);
        assertEquals(root.getPath(), AppConfig.currentPath);
        // At the root, the first back press only shows a toast; the second one finishes the vault.
        vault.onBackPressed();
        assertEquals("back twice to exit", ShadowToast.getTextOfLatestToast());
        assertFalse(vault.isFinishing());
        vault.onBackPressed();
        assertTrue(vault.isFinishing());
    }

    @Test
    public void longPressSelectsAndDeleteRemovesFromDisk() throws Exception {
        TimeMainActivity vault = openVault();
        // The long press puts Trips into the selection; a.jpg is added through the adapter.
        select(vault, "Trips");
        assertTrue(vault.inEditMode);
        vault.adapter.selectPosition(indexOf("a.jpg"));
        vault.findViewById(R.id.rlDelete).performClick();
        Dialog ask = ShadowDialog.getLatestDialog();
        runWorker(vault, () -> ask.findViewById(R.id.rlConfirm).performClick(), 2);
        // Deleting the folder also removes the file inside it, leaving b.mp4 and c.txt.
        assertFalse(new File(root, "Trips").exists());
        assertFalse(new File(root, "a.jpg").exists());
        assertFalse(vault.inEditMode);
        assertTrue(new File(root, "c.txt").exists());
    }

    @Test
    public void deleteOrMoveWithNothingSelectedSaysSoAndKeepsFiles() throws Exception {
        TimeMainActivity vault = openVault();
        vault.findViewById(R.id.rlDelete).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.rlConfirm).performClick();
        assertEquals("No items selected to delete", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        vault.findViewById(R.id.rlMove).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        assertEquals("Select atleast one item", ShadowToast.getTextOfLatestToast());
        // All four entries are still on disk after both refusals.
        assertEquals(4, root.list().length);
    }

    @Test
    public void unhideMovesSelectedOutToChosenFolder() throws Exception {
        TimeMainActivity vault = openVault();
        select(vault, "a.jpg");
        vault.findViewById(R.id.rlRestore).performClick();
        // restorePath is set when the folder dialog opens, and the picked entry's files go there.
        String target = AppConfig.restorePath;
        ListView dirs = ShadowDialog.getLatestDialog().findViewById(R.id.lvDirs);
        assertTrue(dirs.getAdapter().getCount() >= 1);
        // Choosing the first listed folder runs the unhide worker; three entries remain.
        runWorker(vault, () -> dirs.performItemClick(null, 0, 0), 3);
        assertTrue(new File(target, "a.jpg").exists());
        assertFalse(new File(root, "a.jpg").exists());
        assertEquals("Files are restored", ShadowToast.getTextOfLatestToast());
        assertFalse(vault.inEditMode);
    }

    @Test
    public void moveOpensMoveScreenWhichMovesIntoChosenFolder() throws Exception {
        TimeMainActivity vault = openVault();
        select(vault, "a.jpg");
        vault.findViewById(R.id.rlMove).performClick();
        Intent move = shadowOf(vault).getNextStartedActivity();
        assertEquals(TimeMoveFileActivity.class.getName(), move.getComponent().getClassName());
        TimeMoveFileActivity mover = Robolectric.buildActivity(TimeMoveFileActivity.class, move).setup().get();
        // The move screen starts in the vault root and lists the same four entries.
        waitFor(() -> mover.fileAdapter != null && TimeMoveFileActivity.fileItems.size() == 4);
        assertEquals(root.getPath(), mover.currentDir);
        // Index 0 is Trips, because folders come first.
        mover.onItemClick(null, null, 0, 0); // the folder Trips
        waitFor(() -> TimeMoveFileActivity.fileItems.size() == 1);
        mover.findViewById(R.id.rlMove).performClick();
        assertTrue(new File(root, "Trips/a.jpg").exists());
        assertEquals(Activity.RESULT_OK, shadowOf(mover).getResultCode());

        // The move screen's result is handed back by hand; the vault then reloads to three entries
        // and shows its toast after about a second.
        shadowOf(vault).receiveResult(move, Activity.RESULT_OK, null);
        waitFor(() -> TimeMainActivity.fileItems.size() == 3);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        assertEquals("File(s) Moved", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void noteOpensEditsSavesRenamedAndEmptyNewNoteIsRefused() throws Exception {
        TimeMainActivity vault = openVault();
        Intent open = tap(vault, "c.txt");
        assertEquals(ViewNoteActivity.class.getName(), open.getComponent().getClassName());
        ViewNoteActivity note = Robolectric.buildActivity(ViewNoteActivity.class, open).setup().get();
        EditText text = note.findViewById(R.id.etText);
        // The loaded text carries a trailing newline that the file itself does not have.
        assertEquals("hello\n", text.getText().toString());
        text.setText("Shopping list");
        note.findViewById(R.id.rlBtnSave).performClick();
        assertTrue(note.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(note).getResultCode());
        assertFalse(new File(root, "c.txt").exists());
        // The saved note is renamed after its text: "Shopping list" ends up in Shopping.txt, and
        // c.txt is gone.
        assertEquals("Shopping list", new String(java.nio.file.Files.readAllBytes(new File(root, "Shopping.txt").toPath())));

        File fresh = new File(root, "new.txt");
        ViewNoteActivity empty = Robolectric.buildActivity(ViewNoteActivity.class, new Intent()
                .putExtra("filePath", fresh.getPath()).putExtra("isnew", true)).setup().get();
        // A new note's file exists as soon as the screen opens, and cancelling removes it again.
        assertTrue(fresh.exists());
        empty.findViewById(R.id.rlBtnSave).performClick();
        assertEquals("Can not create empty notes", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        assertFalse(empty.isFinishing());
        empty.findViewById(R.id.rlBtnCancel).performClick();
        assertFalse(fresh.exists());
    }

    @Test
    public void imageAndVideoOpenTheirViewers() throws Exception {
        TimeMainActivity vault = openVault();
        Intent image = tap(vault, "a.jpg");
        assertEquals(ViewImageActivity.class.getName(), image.getComponent().getClassName());
        assertEquals("a.jpg", image.getStringExtra("name"));
        java.awt.image.BufferedImage picture = new java.awt.image.BufferedImage(7, 5, java.awt.image.BufferedImage.TYPE_INT_RGB);
        // A real 7×5 JPEG replaces the placeholder text after the tap but before the viewer is
        // built, so the image can be decoded.
        javax.imageio.ImageIO.write(picture, "jpg", new File(root, "a.jpg"));
        android.widget.ImageView shown = Robolectric.buildActivity(ViewImageActivity.class, image).setup().get().findViewById(R.id.ivImage);
        // The viewer loads the image with Glide off the main thread, so the test waits for the
        // bitmap drawable.
        waitFor(() -> shown.getDrawable() instanceof com.bumptech.glide.load.resource.bitmap.GlideBitmapDrawable);
        // the 7x5 picture, scaled to the view
        assertEquals(5.0 / 7, shown.getDrawable().getIntrinsicHeight() / (double) shown.getDrawable().getIntrinsicWidth(), 0.02);

        Intent video = tap(vault, "b.mp4");
        assertEquals(VideoViewNEWActivity.class.getName(), video.getComponent().getClassName());
        VideoViewNEWActivity player = Robolectric.buildActivity(VideoViewNEWActivity.class, video).setup().get();
        // The video view is given the file path itself as its URI.
        assertEquals(new File(root, "b.mp4").getPath(),
                shadowOf((android.widget.VideoView) player.findViewById(R.id.videoView1)).getVideoURIString());
    }

    /** A layout pass as the list runs it between frames, without measuring again. */
    static void relayout(View list) {
        // Growing the bottom edge by one pixel changes the bounds, so the list's layout pass
        // actually runs against the current adapter contents.
        list.layout(list.getLeft(), list.getTop(), list.getRight(), list.getBottom() + 1);
    }

    @Test
    public void listsBehindShownRowsChangeOnlyOnTheMainThread() throws Exception {
        TimeMainActivity vault = openVault();
        select(vault, "a.jpg");
        shadowOf(Looper.getMainLooper()).idle();
        // each worker ends before the main thread goes on, as when a frame comes between
        org.robolectric.shadows.ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        vault.findViewById(R.id.rlDelete).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.rlConfirm).performClick();
        relayout(vault.listView);
        waitFor(() -> TimeMainActivity.fileItems.size() == 3 && !vault.inEditMode);
        // After the delete, index 0 is still the folder Trips, which holds one entry.
        vault.onItemClick(null, null, 0, 0); // the folder Trips
        relayout(vault.listView);
        waitFor(() -> TimeMainActivity.fileItems.size() == 1);
    }

    @Test
    public void listModeTakesLongPressAfterStartingInGrid() throws Exception {
        // The vault starts in grid mode; switching to the list must still make long presses work.
        prefs.edit().putBoolean("isGrid", true).commit();
        TimeMainActivity vault = openVault();
        vault.findViewById(R.id.list_style).performClick();
        select(vault, "c.txt");
        assertTrue(vault.inEditMode);
    }

    @Test
    public void moveScreenWithoutCurrentFolderMovesIntoTheShownRoot() throws Exception {
        // Root holds only Trips here, so the root listing has one entry.
        File x = write(new File(root, "Trips/x.txt"), "x");
        ArrayList<String> paths = new ArrayList<>(java.util.List.of(x.getPath()));
        // The move screen gets only file paths and no current folder, so it shows the vault root
        // and moves x.txt there.
        TimeMoveFileActivity mover = Robolectric.buildActivity(TimeMoveFileActivity.class,
                new Intent().putStringArrayListExtra("filePaths", paths)).setup().get();
        waitFor(() -> mover.fileAdapter != null && TimeMoveFileActivity.fileItems.size() == 1);
        mover.findViewById(R.id.rlMove).performClick();
        assertTrue(new File(root, "x.txt").exists());
        assertEquals(Activity.RESULT_OK, shadowOf(mover).getResultCode());
    }

    static String read(File file) throws Exception {
        return new String(java.nio.file.Files.readAllBytes(file.toPath()));
    }

    @Test
    public void noteSaveKeepsOtherNotesAndKeepsTextWhenWritingFails() throws Exception {
        // An existing Shopping.txt must survive another note saved with text starting "Shopping".
        // The edited note keeps its own file, c.txt.
        File other = write(new File(root, "Shopping.txt"), "old");
        File c = write(new File(root, "c.txt"), "hello");
        ViewNoteActivity note = Robolectric.buildActivity(ViewNoteActivity.class, new Intent().putExtra("filePath", c.getPath())).setup().get();
        ((EditText) note.findViewById(R.id.etText)).setText("Shopping list");
        note.findViewById(R.id.rlBtnSave).performClick();
        assertEquals("old", read(other));
        assertEquals("Shopping list", read(c));
        assertEquals(Activity.RESULT_OK, shadowOf(note).getResultCode());

        File x = write(new File(root, "Trips/x.txt"), "x");
        ViewNoteActivity lost = Robolectric.buildActivity(ViewNoteActivity.class, new Intent().putExtra("filePath", x.getPath())).setup().get();
        // The file and its folder are deleted after the screen has opened, so the save cannot
        // write.
        assertTrue(x.delete() && x.getParentFile().delete()); // its folder goes meanwhile
        EditText text = lost.findViewById(R.id.etText);
        text.setText("keep me");
        lost.findViewById(R.id.rlBtnSave).performClick();
        // The failed save leaves the screen open and keeps the typed text.
        assertFalse(lost.isFinishing());
        assertEquals("keep me", text.getText().toString());
    }
}
