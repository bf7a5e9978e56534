/*
 * Drives the pattern lock screen with wrong patterns under Robolectric and checks whether an
 * intruder selfie is taken and stored. lockScreen registers a back camera at id 0 and a front
 * camera at id 1, stores the pattern and opens the activity in compare mode. drawWrong turns cell
 * numbers into a touch stroke across the view's 3x3 grid, then uses waitFor to drain the main
 * looper until the result intent reports the expected retry count. Preferences are seeded before
 * lockScreen builds the activity. The picture is delivered by calling pictureCallback directly,
 * and the saved record is read back through IntruderRecordStore.
 */
package droid.applock.lockpattern;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.media.AudioManager;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import droid.timelock.timevault.IntruderRecordStore;
import droid.timelock.timevault.R;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.util.ReflectionHelpers;

/** The intruder selfie on the tryCount-th wrong pattern of the lock screen. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SelfieTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);

    /**
     * Polls up to 500 times, draining the main looper and sleeping 10 ms each round, so posted and
     * background work get about five seconds; the closing assert fails the test if the condition
     * still does not hold.
     */
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(done.getAsBoolean());
    }

    private TimeLockPatternActivity lockScreen() {
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        // The front camera gets id 1, the id the selfie test expects to be opened.
        ShadowCamera.addCameraInfo(0, back);
        ShadowCamera.addCameraInfo(1, front);
        // With cells numbered row*3+column, the stored pattern is the top row then the right
        // middle cell, so strokes that run down the left column or start at the bottom right never
        // match it.
        Settings.Security.setPattern(app, "0125".toCharArray());
        Intent intent = new Intent(TimeLockPatternActivity.COMPARE_PATTERN_ACTION, null, app, TimeLockPatternActivity.class)
                .putExtra("isFromLock", true).putExtra("packName", app.getPackageName());
        TimeLockPatternActivity a = Robolectric.buildActivity(TimeLockPatternActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return a;
    }

    /** Draws cells (row*3+column) on the pattern view and waits for the check to count a wrong try. */
    private void drawWrong(TimeLockPatternActivity a, int expectedRetries, int... cells) throws InterruptedException {
        TimeLockPatternView v = a.findViewById(R.id.alp_42447968_view_lock_pattern);
        // A zero-sized view would put every touch at the origin, so the stroke would not cross the
        // intended cell centres.
        assertTrue(v.getWidth() > 0);
        long t = SystemClock.uptimeMillis();
        for (int i = 0; i < cells.length; i++) {
            // Aims at the cell centre, for example cell 7 is row 2, column 1, so on a 300x300 view
            // x = 100 * 1.5 = 150 and y = 100 * 2.5 = 250.
            float x = v.getWidth() / 3f * (cells[i] % 3 + 0.5f);
            float y = v.getHeight() / 3f * (cells[i] / 3 + 0.5f);
            // The first point is DOWN, the last is UP and the rest are MOVE, with event times 1 ms
            // apart.
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == cells.length - 1 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            v.onTouchEvent(MotionEvent.obtain(t, t + i, action, x, y, 0));
        }
        // A missing extra reads as 0, so the wait only ends once the activity has counted exactly
        // this many wrong tries.
        waitFor(() -> shadowOf(a).getResultIntent().getIntExtra(TimeLockPatternActivity.EXTRA_RETRY_COUNT, 0) == expectedRetries);
    }

    @Test
    public void theTryCountthWrongPatternTakesAndStoresASelfie() throws Exception {
        // With tryCount 2, the first wrong try must leave the camera alone and the second must
        // open it.
        prefs.edit().putInt("tryCount", 2).putBoolean("isSelfie", true).putBoolean("isMute", false).commit();
        TimeLockPatternActivity a = lockScreen();

        drawWrong(a, 1, 0, 3, 6, 7);
        assertNull(ReflectionHelpers.getField(a, "camera"));

        drawWrong(a, 2, 0, 3, 6, 7);
        Camera camera = ReflectionHelpers.getField(a, "camera");
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
        // Advances main-looper time by one second so delayed tasks run before the autofocus check.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertTrue(shadowOf(camera).hasRequestedAutoFocus());
        AudioManager audio = app.getSystemService(AudioManager.class);
        // The system stream must be muted while the picture is pending, and the test later waits
        // for it to be unmuted.
        assertTrue(audio.isStreamMute(AudioManager.STREAM_SYSTEM));

        Bitmap shot = Bitmap.createBitmap(40, 60, Bitmap.Config.ARGB_8888);
        shot.eraseColor(0xff336699);
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        shot.compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
        // Feeds real JPEG bytes into the callback. The record and the unmute happen
        // asynchronously, so both are awaited.
        a.pictureCallback.onPictureTaken(jpeg.toByteArray(), camera);
        IntruderRecordStore store = new IntruderRecordStore(app);
        waitFor(() -> !store.getAll().isEmpty());
        waitFor(() -> !audio.isStreamMute(AudioManager.STREAM_SYSTEM));

        List<IntruderRecordStore.Record> records = store.getAll();
        assertEquals(1, records.size());
        IntruderRecordStore.Record r = records.get(0);
        // The time has the form "yyyy-MM-dd HH_mm_ss" with underscores, and it is reused as the
        // file name below.
        assertTrue(r.time, r.time.matches("\\d{4}-\\d\\d-\\d\\d \\d\\d_\\d\\d_\\d\\d"));
        // Compares the paths through File so both sides are normalised the same way.
        assertEquals(new File(app.getFilesDir(), "selfieVault/" + r.time + ".jpg").getPath(), new File(r.path).getPath());
        assertTrue(new File(r.path).length() > 0);
        assertEquals("Time Vault", r.appName);
        assertTrue(prefs.getBoolean("isNew", false));
    }

    @Test
    public void withSelfieOffAWrongPatternTakesNothing() throws Exception {
        // With selfies off, even a tryCount of 1 must not trigger a capture on the first wrong
        // try.
        prefs.edit().putInt("tryCount", 1).putBoolean("isSelfie", false).commit();
        TimeLockPatternActivity a = lockScreen();
        drawWrong(a, 1, 8, 7, 6, 3);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertNull(ReflectionHelpers.getField(a, "camera"));
        // Nothing is written, not even the vault folder.
        assertFalse(new File(app.getFilesDir(), "selfieVault").exists());
    }
}
