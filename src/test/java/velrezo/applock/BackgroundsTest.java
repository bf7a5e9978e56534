/*
 * Exercises the background picker: bundled asset images, files already saved under BackGround in
 * the app's files directory, and catalogue entries served by a local HTTP server started before
 * and stopped after each test. A catalogue image is downloaded on the first tap and applied on the
 * second, which writes lock_bg.jpg; opened from the pattern lock, the picker hides the gallery
 * button and returns a result the lock screen loads through Glide; a gallery picture goes through
 * the crop screen to a 5:8 image. Native graphics mode makes bitmaps really encode and decode,
 * which the size checks need.
 */
package velrezo.applock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Looper;
import android.widget.GridView;
import android.widget.ImageView;
import backgrounds.BackgroundItem;
import com.bumptech.glide.load.resource.bitmap.GlideBitmapDrawable;
import droid.applock.lockpattern.TimeLockPatternActivity;
import bgserver.BackgroundCatalogServer;
import droid.timelock.timevault.R;
import droid.timelock.timevault.TimeCropBgActivity;
import java.io.File;
import java.io.FileOutputStream;
import java.util.function.BooleanSupplier;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

/** Lock backgrounds (bundled, catalogue download from the stand-in server, gallery crop). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BackgroundsTest {

    /**
     * The catalogue address is the string resource background_catalog_url, read by BackgroundScanner on the
     * screen's worker thread; the test sets that setting to the stand-in server it started on a free port.
     */
    public static class LocalCatalogBackGroundsActivity extends TimeBackGroundsActivity {
        /**
         * Static because Robolectric constructs the activity itself; startServer sets it before
         * any test builds the screen.
         */
        static String catalogUrl;

        @Override
        public Resources getResources() {
            final Resources base = super.getResources();
            // Main-thread lookups, such as layout inflation, get the activity's own Resources
            // object untouched.
            if (Looper.myLooper() == Looper.getMainLooper()) {
                return base;
            }
            // Each worker-thread call builds a new Resources over the same assets, metrics and
            // configuration; only getString for background_catalog_url is changed, every other id
            // falls through to the normal lookup.
            return new Resources(base.getAssets(), base.getDisplayMetrics(), base.getConfiguration()) {
                @Override
                public String getString(int id) {
                    return id == R.string.background_catalog_url ? catalogUrl : super.getString(id);
                }
            };
        }
    }

    private final Application app = RuntimeEnvironment.getApplication();
    private BackgroundCatalogServer server;

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the system pick a free port; the image folder is a path relative to the
        // working directory, and the download test compares file sizes against it.
        server = new BackgroundCatalogServer(0, new File("stubs/bgserver/images"));
        server.start();
        LocalCatalogBackGroundsActivity.catalogUrl = server.getCatalogUrl();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Up to 1000 rounds of idling the main looper and sleeping 10 ms, roughly ten seconds, so
        // results posted from worker threads get handled; the final assertion fails the test if
        // the condition never became true.
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(done.getAsBoolean());
    }

    /**
     * Writes a w by h single-colour ARGB_8888 bitmap as PNG, creating parent folders first, and
     * returns the same file; the quality argument 100 has no effect on lossless PNG.
     */
    private static File png(File f, int w, int h) throws Exception {
        f.getParentFile().mkdirs();
        Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        b.eraseColor(0xff208040);
        try (FileOutputStream out = new FileOutputStream(f)) {
            b.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return f;
    }

    @Test
    public void showsBundledDownloadedAndCatalogueBackgroundsDownloadsOneAndAppliesIt() throws Exception {
        // A 50 by 80 image under BackGround counts as a background already downloaded.
        png(new File(app.getFilesDir(), "BackGround/mine.png"), 50, 80);
        File lockBg = new File(app.getFilesDir(), "lock_bg.jpg");
        TimeBackGroundsActivity a = Robolectric.buildActivity(LocalCatalogBackGroundsActivity.class).setup().get();
        // Bundled assets plus the one saved file; with, for example, 4 files under bg, local is 5,
        // mine.png sits at index 4, the first catalogue entry at 5, and the list holds 8 items
        // once the three catalogue entries arrive.
        int local = app.getAssets().list("bg").length + 1;
        waitFor(() -> a.items.size() == local + 3);
        assertTrue(a.items.get(0).path.startsWith("file:///android_asset/bg/"));
        assertEquals(new File(app.getFilesDir(), "BackGround/mine.png").getPath(), a.items.get(local - 1).path);
        assertEquals(local + 3, ((GridView) a.findViewById(R.id.gridView1)).getAdapter().getCount());

        BackgroundItem remote = a.items.get(local);
        assertFalse(remote.isDownloaded);
        // The download is expected under BackGround with the same file name as the catalogue
        // entry's path.
        String name = new File(remote.path).getName();
        shadowOf((GridView) a.findViewById(R.id.gridView1)).performItemClick(local);
        waitFor(() -> remote.isDownloaded);
        File downloaded = new File(app.getFilesDir(), "BackGround/" + name);
        assertEquals(downloaded.getPath(), remote.path);
        assertEquals(new File("stubs/bgserver/images/" + name).length(), downloaded.length());
        // The first tap only downloads; lock_bg.jpg is written by the second tap on the same item.
        assertEquals("Select again to apply background", ShadowToast.getTextOfLatestToast());
        assertFalse(lockBg.exists());

        shadowOf((GridView) a.findViewById(R.id.gridView1)).performItemClick(local);
        waitFor(a::isFinishing);
        assertNotNull(BitmapFactory.decodeFile(lockBg.getPath()));
        assertEquals("Applock background changed", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void fromTheLockABundledOneIsSavedAndTheLockScreenShowsIt() throws Exception {
        // A compare-pattern intent for the app's own package with isFromLock set; tapping the
        // screen's theme icon then opens the picker with fromLock.
        Intent lock = new Intent(TimeLockPatternActivity.COMPARE_PATTERN_ACTION, null, app, TimeLockPatternActivity.class)
                .putExtra("isFromLock", true).putExtra("packName", app.getPackageName());
        TimeLockPatternActivity screen = Robolectric.buildActivity(TimeLockPatternActivity.class, lock).setup().get();
        screen.findViewById(R.id.rlThemeIcon).performClick();
        Intent fromLock = shadowOf(screen).getNextStartedActivity();
        assertTrue(fromLock.getBooleanExtra("fromLock", false));
        TimeBackGroundsActivity a = Robolectric.buildActivity(LocalCatalogBackGroundsActivity.class,
                new Intent(fromLock).setClass(app, LocalCatalogBackGroundsActivity.class)).setup().get();
        assertEquals(android.view.View.GONE, a.findViewById(R.id.rlBtnGallery).getVisibility());
        assertTrue(a.items.get(0).path.startsWith("file:///android_asset/bg/"));
        shadowOf((GridView) a.findViewById(R.id.gridView1)).performItemClick(0);
        waitFor(a::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        assertNotNull(BitmapFactory.decodeFile(new File(app.getFilesDir(), "lock_bg.jpg").getPath()));

        // Hands the picker's result back to the lock screen, which loads the new background
        // through Glide; the decoded bitmap's width must match the screen width within 2 px.
        shadowOf(screen).receiveResult(fromLock, Activity.RESULT_OK, shadowOf(a).getResultIntent());
        ImageView background = screen.findViewById(R.id.imageView1);
        waitFor(() -> background.getDrawable() instanceof GlideBitmapDrawable);
        assertEquals(AppLockUtils.screenWidth, ((GlideBitmapDrawable) background.getDrawable()).getBitmap().getWidth(), 2);
    }

    @Test
    public void aGalleryPictureIsCroppedFiveToEightAndSaved() throws Exception {
        File picture = png(new File(app.getCacheDir(), "gallery/pic.png"), 300, 300);
        TimeBackGroundsActivity a = Robolectric.buildActivity(LocalCatalogBackGroundsActivity.class).setup().get();
        a.findViewById(R.id.rlBtnGallery).performClick();
        Intent pick = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        // The picked picture comes back as a file Uri; the picker passes its file path on to the
        // crop screen as the path extra.
        shadowOf(a).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        Intent crop = shadowOf(a).getNextStartedActivity();
        assertEquals(picture.getPath(), crop.getStringExtra("path"));

        TimeCropBgActivity c = Robolectric.buildActivity(TimeCropBgActivity.class, crop).setup().get();
        // The crop view is added to rl_crop once the image has loaded, so the test waits for a
        // child and idles once more before pressing next.
        waitFor(() -> ((android.view.ViewGroup) c.findViewById(R.id.rl_crop)).getChildCount() > 0);
        shadowOf(Looper.getMainLooper()).idle();
        c.findViewById(R.id.btn_next).performClick();
        waitFor(c::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(c).getResultCode());
        BitmapFactory.Options o = new BitmapFactory.Options();
        // Decodes only the size: decodeFile returns null but fills outWidth and outHeight.
        o.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(new File(app.getFilesDir(), "lock_bg.jpg").getPath(), o);
        // 5/8 is 0.625, so any ratio from 0.595 to 0.655 passes, e.g. 500 by 800.
        assertEquals(5f / 8f, o.outWidth / (float) o.outHeight, 0.03f);

        shadowOf(a).receiveResult(crop, Activity.RESULT_OK, null);
        assertEquals("Lock Background has been set", ShadowToast.getTextOfLatestToast());
        assertTrue(a.isFinishing());
    }
}
