/*
 * Tests for the import flow started from the vault's add button, which leads to image albums,
 * video albums or a new note, and for moving the picked files into the vault root "locker1762"
 * under the files directory. The device's MediaStore is replaced by MediaProvider, registered
 * under the "media" authority. It serves rows from the images and videos lists that setUp fills
 * from temp files in the cache directory. The helpers openImport, next and toggle chain the
 * screens together. Results are passed from screen to screen by hand with receiveResult, since
 * Robolectric does not run the back stack. Further tests cover the chain closing when the screen
 * goes off, taps made before a load ends or on an empty album, and adapters clearing state from
 * recycled rows.
 */
package droid.timelock.timevault;

import static droid.timelock.timevault.VaultTest.waitFor;
import static droid.timelock.timevault.VaultTest.write;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.widget.GridView;
import android.widget.TextView;
import app.config.AppConfig;
import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowToast;

/** Adding files from the vault's add_btn; the device's MediaStore is played by a provider over temp files. */
@RunWith(RobolectricTestRunner.class)
public class ImportTest {
    /**
     * Vault root folder where imported files are expected to land; set in setUp.
     */
    File root;
    /**
     * Provider rows as {path, bucket name, bucket id, date taken}; as instance fields they start
     * empty for each test, because JUnit builds a new test object per method.
     */
    final ArrayList<Object[]> images = new ArrayList<>();
    final ArrayList<Object[]> videos = new ArrayList<>();

    /** The host's media provider: rows of _data, bucket_display_name, bucket_id, date_taken; filters by bucket name, newest first. */
    class MediaProvider extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        /**
         * Picks the video list when the URI path contains "video", else the image list, sorts it
         * by date_taken newest first, and keeps rows whose bucket name equals args[0], or every
         * row when args is null. Projection, selection and sort order are ignored. Example: args
         * {"Camera"} on images yields p2.jpg (1001), then p1.jpg (1000).
         */
        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            String[] cols = {"_data", "bucket_display_name", "bucket_id", "date_taken"};
            MatrixCursor cursor = new MatrixCursor(cols);
            // The list is copied so that sorting never reorders the shared fields between queries.
            ArrayList<Object[]> rows = new ArrayList<>(uri.getPath().contains("video") ? videos : images);
            rows.sort((a, b) -> Long.compare((Long) b[3], (Long) a[3]));
            for (Object[] row : rows)
                if (args == null || args[0].equals(row[1]))
                    cursor.addRow(row);
            return cursor;
        }
        /**
         * The provider is read-only: inserts return null, and deletes and updates report zero
         * rows.
         */
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    @Before
    public void setUp() throws Exception {
        // currentPath is static, so clearing it keeps a folder left by an earlier test from
        // carrying over into the vault opened here.
        AppConfig.currentPath = null;
        root = new File(RuntimeEnvironment.getApplication().getFilesDir(), "locker1762");
        File camera = new File(RuntimeEnvironment.getApplication().getCacheDir(), "DCIM/Camera");
        // Dates rise in order: p1 1000, p2 1001, s.png 1002, v1.mp4 1003, which makes s.png the
        // newest image.
        long t = 1000;
        for (String name : new String[] {"p1.jpg", "p2.jpg"})
            images.add(new Object[] {write(new File(camera, name), name).getPath(), "Camera", 1L, t++});
        // "../Shots/s.png" under DCIM/Camera lands in DCIM/Shots; the canonical path removes the
        // "..", and this row forms bucket "Shots" with id 2.
        images.add(new Object[] {write(new File(camera, "../Shots/s.png"), "s").getCanonicalPath(), "Shots", 2L, t++});
        videos.add(new Object[] {write(new File(camera, "v1.mp4"), "v").getPath(), "Camera", 1L, t++});
        ShadowContentResolver.registerProviderInternal("media", new MediaProvider());
        // Committed before any screen is built, so the vault reads showHinttNew as false when it
        // starts.
        android.preference.PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
                .edit().putBoolean("showHinttNew", false).commit();
    }

    /** From the vault's add_btn to the import screen. */
    TimeImportActivity openImport(TimeMainActivity[] vaultOut) throws Exception {
        // The vault is started with both passcode extras set, and waitFor polls until its adapter
        // has been assigned.
        TimeMainActivity vault = Robolectric.buildActivity(TimeMainActivity.class, new Intent()
                .putExtra("intent_cache_passcode1", 10).putExtra("intent_cache_passcode2", 10)).setup().get();
        waitFor(() -> vault.adapter != null);
        // The vault is passed out through a one-slot array because the method already returns the
        // importer, and tests later deliver results back to the vault.
        vaultOut[0] = vault;
        vault.findViewById(R.id.add_btn).performClick();
        Intent add = shadowOf(vault).getNextStartedActivity();
        TimeImportActivity importer = Robolectric.buildActivity(TimeImportActivity.class, add).setup().get();
        // The import screen records itself in the static activeInstance when it is created.
        assertSame(importer, TimeImportActivity.activeInstance);
        return importer;
    }

    /** The next screen the given one started. */
    static Intent next(Activity from) {
        // Takes the next started intent off Robolectric's queue, so each started intent is
        // returned once; null when nothing was started.
        return shadowOf(from).getNextStartedActivity();
    }

    static void toggle(GridView grid, int pos) {
        // Builds an unattached row for pos and clicks its toggle; the selected-count assertions
        // show this still changes the picker's selection.
        grid.getAdapter().getView(pos, null, grid).findViewById(R.id.toggleButton1).performClick();
    }

    @Test
    public void imagesArePickedFromAlbumMovedIntoVaultAndShown() throws Exception {
        TimeMainActivity[] vault = new TimeMainActivity[1];
        TimeImportActivity importer = openImport(vault);
        importer.findViewById(R.id.rlImages).performClick();
        Intent albumsIntent = next(importer);
        Activity albums = Robolectric.buildActivity(droid.multiImage.TimeNewImageAlbumActivity.class, albumsIntent).setup().get();
        GridView albumGrid = albums.findViewById(R.id.gridview);
        // Two buckets: Shots with one image and Camera with two.
        assertEquals(2, albumGrid.getAdapter().getCount());
        android.view.View row = albumGrid.getAdapter().getView(0, null, albumGrid);
        // Shots comes first because its image (1002) is newer than both Camera images.
        assertEquals("Shots", ((TextView) row.findViewById(R.id.textView1)).getText().toString());
        assertEquals("2 Image(s)", ((TextView) albumGrid.getAdapter().getView(1, null, albumGrid).findViewById(R.id.textView2)).getText().toString());
        // Position 1 is the Camera album; the started intent names it in albumName.
        albumGrid.performItemClick(null, 1, 1);
        Intent photosIntent = next(albums);
        assertEquals("Camera", photosIntent.getStringExtra("albumName"));

        Activity photos = Robolectric.buildActivity(droid.multiImage.TimeNewImagePhotoActivity.class, photosIntent).setup().get();
        GridView grid = photos.findViewById(R.id.gridview);
        waitFor(() -> grid.getAdapter() != null);
        // Asking for the selection with nothing toggled only toasts and keeps the picker open.
        photos.findViewById(R.id.rlGetSelected).performClick();
        assertEquals("must select atleast One Image", ShadowToast.getTextOfLatestToast());
        photos.findViewById(R.id.rlSelectAll).performClick();
        TextView count = photos.findViewById(R.id.tv_selected_count);
        assertEquals("2 items(s) selected", count.getText().toString());
        photos.findViewById(R.id.rlDeselectAll).performClick();
        // Position 0 of Camera is p2.jpg, the newest at 1001, which is why the single picked path
        // ends with p2.jpg.
        toggle(grid, 0);
        assertEquals("1 items(s) selected", count.getText().toString());
        photos.findViewById(R.id.rlGetSelected).performClick();
        ArrayList<String> picked = shadowOf(photos).getResultIntent().getStringArrayListExtra("paths");
        assertEquals(1, picked.size());
        assertTrue(picked.get(0).endsWith("p2.jpg"));

        // Results go back by hand, from photos to albums to importer; the album screen finishes on
        // OK and passes the paths on in its own result.
        shadowOf(albums).receiveResult(photosIntent, Activity.RESULT_OK, shadowOf(photos).getResultIntent());
        assertTrue(albums.isFinishing());
        shadowOf(importer).receiveResult(albumsIntent, Activity.RESULT_OK, shadowOf(albums).getResultIntent());
        // The move is awaited with waitFor; afterwards p2.jpg exists in the root and its source no
        // longer exists, so the file was moved, not copied.
        waitFor(importer::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(importer).getResultCode());
        assertTrue(new File(root, "p2.jpg").exists());
        assertFalse(new File(picked.get(0)).exists());

        // A new intent for TimeImportActivity is enough to route the OK result to the vault's
        // earlier add request.
        Intent add = new Intent(RuntimeEnvironment.getApplication(), TimeImportActivity.class);
        shadowOf(vault[0]).receiveResult(add, Activity.RESULT_OK, null);
        // fileItems is static; the vault refills it after the result, and one entry means p2.jpg
        // is listed.
        waitFor(() -> TimeMainActivity.fileItems.size() == 1);
        // The "File Added" toast is checked only after the main looper clock has advanced 1.1 s.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        assertEquals("File Added", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void videosArePickedAndMovedIntoVault() throws Exception {
        TimeMainActivity[] vault = new TimeMainActivity[1];
        TimeImportActivity importer = openImport(vault);
        importer.findViewById(R.id.rlVideos).performClick();
        Intent albumsIntent = next(importer);
        Activity albums = Robolectric.buildActivity(droid.multiVideo.TimeNewVideoAlbumActivity.class, albumsIntent).setup().get();
        GridView albumGrid = albums.findViewById(R.id.gridview);
        // Only the Camera bucket holds a video, so the album list has one row labelled with one
        // video.
        assertEquals(1, albumGrid.getAdapter().getCount());
        assertEquals("1 Video(s)", ((TextView) albumGrid.getAdapter().getView(0, null, albumGrid).findViewById(R.id.textView2)).getText().toString());
        albumGrid.performItemClick(null, 0, 0);
        Intent photosIntent = next(albums);
        Activity photos = Robolectric.buildActivity(droid.multiVideo.TimeNewVidePhotoActivity.class, photosIntent).setup().get();
        GridView grid = photos.findViewById(R.id.gridview);
        // Waits for the async load to fill the grid with its single row before tapping.
        waitFor(() -> grid.getAdapter() != null && grid.getAdapter().getCount() == 1);
        photos.findViewById(R.id.rlGetSelected).performClick();
        assertEquals("must select atleast One Video", ShadowToast.getTextOfLatestToast());
        toggle(grid, 0);
        photos.findViewById(R.id.rlGetSelected).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(photos).getResultCode());

        shadowOf(albums).receiveResult(photosIntent, Activity.RESULT_OK, shadowOf(photos).getResultIntent());
        shadowOf(importer).receiveResult(albumsIntent, Activity.RESULT_OK, shadowOf(albums).getResultIntent());
        waitFor(importer::isFinishing);
        assertTrue(new File(root, "v1.mp4").exists());
    }

    @Test
    public void newNoteIsSavedIntoVaultAndCancelledNoteLeavesNothing() throws Exception {
        TimeMainActivity[] vault = new TimeMainActivity[1];
        TimeImportActivity importer = openImport(vault);
        importer.findViewById(R.id.rlNote).performClick();
        Intent noteIntent = next(importer);
        // The note intent marks a new note and carries the filePath that the note screen would
        // write.
        assertTrue(noteIntent.getBooleanExtra("isnew", false));
        ViewNoteActivity note = Robolectric.buildActivity(ViewNoteActivity.class, noteIntent).setup().get();
        // Cancelling leaves no file at that path.
        note.findViewById(R.id.rlBtnCancel).performClick();
        assertFalse(new File(noteIntent.getStringExtra("filePath")).exists());

        // A second note screen is built from the same intent; saving "milk" creates milk.txt in
        // the vault root.
        ViewNoteActivity note2 = Robolectric.buildActivity(ViewNoteActivity.class, noteIntent).setup().get();
        ((TextView) note2.findViewById(R.id.etText)).setText("milk");
        note2.findViewById(R.id.rlBtnSave).performClick();
        assertTrue(new File(root, "milk.txt").exists());
        // The note's OK result makes the importer finish with OK as well.
        shadowOf(importer).receiveResult(noteIntent, Activity.RESULT_OK, null);
        assertTrue(importer.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(importer).getResultCode());
    }

    @Test
    public void pickerClosesImportChainWhenScreenGoesOff() throws Exception {
        TimeMainActivity[] vault = new TimeMainActivity[1];
        TimeImportActivity importer = openImport(vault);
        importer.findViewById(R.id.rlImages).performClick();
        org.robolectric.android.controller.ActivityController<droid.multiImage.TimeNewImageAlbumActivity> albums =
                Robolectric.buildActivity(droid.multiImage.TimeNewImageAlbumActivity.class, next(importer)).setup();
        // Marking the device non-interactive before the album picker pauses and stops makes the
        // picker's check treat the screen as switched off.
        shadowOf((android.os.PowerManager) importer.getSystemService(android.content.Context.POWER_SERVICE)).setIsInteractive(false);
        albums.pause().stop();
        // the check's thread finishes the chain, then starts the first screen
        waitFor(() -> albums.get().isFinishing() && importer.isFinishing() && vault[0].isFinishing()
                && shadowOf(albums.get()).peekNextStartedActivity() != null);
        // Consumes the screen the album picker started once the whole chain had finished.
        assertNotNull(next(albums.get()));
    }

    @Test
    public void pickersTakeTapsBeforeTheirLoadEndsAndOnAnEmptyAlbum() throws Exception {
        // An executor that drops tasks keeps the photo picker's AsyncTask load from ever running,
        // so the taps below reach a picker with no loaded data.
        org.robolectric.shadows.ShadowPausedAsyncTask.overrideExecutor(task -> { }); // the load has not ended
        Activity photos = Robolectric.buildActivity(droid.multiImage.TimeNewImagePhotoActivity.class,
                new Intent().putExtra("albumName", "Camera")).setup().get();
        // The default executor is restored so the video picker's load runs; "Empty" matches no
        // provider row.
        org.robolectric.shadows.ShadowPausedAsyncTask.overrideExecutor(null);
        Activity videos = Robolectric.buildActivity(droid.multiVideo.TimeNewVidePhotoActivity.class,
                new Intent().putExtra("albumName", "Empty")).setup().get();
        TextView name = videos.findViewById(R.id.tv_albumName);
        // The album name appears once that load has ended, so the taps below hit an empty, loaded
        // album.
        waitFor(() -> name.getText().toString().equals("Empty"));
        for (Activity picker : new Activity[] {photos, videos}) {
            for (int id : new int[] {R.id.rlSelectAll, R.id.rlDeselectAll, R.id.rlGetSelected})
                picker.findViewById(id).performClick();
            assertFalse(picker.isFinishing());
        }
        // Six taps across both pickers produce exactly two toasts, and the last one is the video
        // picker's; neither picker finishes.
        assertEquals("must select atleast One Video", ShadowToast.getTextOfLatestToast());
        assertEquals(2, ShadowToast.shownToastCount());
    }

    @Test
    public void recycledRowsDropThePreviousMaskAndPicture() throws Exception {
        AppConfig.screenWidth = 720;
        File pic = new File(RuntimeEnvironment.getApplication().getCacheDir(), "pic.jpg");
        // A real 7x5 JPEG is written so the thumbnail loader has a picture it can decode.
        javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(7, 5, java.awt.image.BufferedImage.TYPE_INT_RGB), "jpg", pic);
        ArrayList<droid.multiImage.DeviceImage> items = new ArrayList<>();
        // Items 0 and 1 differ only in the last argument, and the album row shows iv_mask for item
        // 0 and hides it for item 1.
        items.add(new droid.multiImage.DeviceImage(pic.getPath(), true, "pic.jpg", true));
        items.add(new droid.multiImage.DeviceImage(pic.getPath(), true, "pic.jpg", false));
        items.add(new droid.multiImage.DeviceImage(pic.getPath(), false, "pic.jpg", false));
        droid.multiVideo.AlbumAdapter albums = new droid.multiVideo.AlbumAdapter(RuntimeEnvironment.getApplication(), items);
        android.view.View row = albums.getView(0, null, null);
        assertEquals(android.view.View.VISIBLE, row.findViewById(R.id.iv_mask).getVisibility());
        // Row 0's view is reused for item 1; the mask must be hidden again rather than kept from
        // the earlier row.
        albums.getView(1, row, null);
        assertEquals(android.view.View.GONE, row.findViewById(R.id.iv_mask).getVisibility());

        // The count listener is a no-op because only the drawn thumbnail is checked.
        droid.multiVideo.ImageSelectAdapter grid = new droid.multiVideo.ImageSelectAdapter(RuntimeEnvironment.getApplication(), items, count -> { });
        android.view.View cell = grid.getView(0, null, null);
        android.widget.ImageView thumb = cell.findViewById(R.id.imageButton1);
        android.graphics.drawable.Drawable placeholder = thumb.getDrawable();
        // Waits until the async load replaces the placeholder with the decoded picture.
        waitFor(() -> thumb.getDrawable() != placeholder);
        android.graphics.drawable.Drawable picture = thumb.getDrawable();
        // Reusing the cell for item 2 must not leave item 0's picture on the thumbnail.
        grid.getView(2, cell, null);
        assertNotSame(picture, thumb.getDrawable());
    }
}
