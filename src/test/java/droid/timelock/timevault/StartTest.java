/*
 * Walks the app's start under Robolectric with native graphics, so that Screens.shoot can render
 * real screenshots. The splash screen waits three seconds of looper time, then starts
 * TimeFirstActivity and finishes. TimeFirstActivity forwards to ClockLockActivity already in
 * onCreate. The second test leaves one permission ungranted to check the request the splash makes
 * and what a denial does.
 */
package droid.timelock.timevault;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import java.time.Duration;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowChoreographer;

/** The start: splash, then TimeFirstActivity, then the clock lock screen; a screenshot of each screen. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartTest {

    @Test
    public void splashLeadsThroughFirstActivityToTheClock() throws Exception {
        // The clock redraws its hands on every frame: frames come only as the test's clock advances.
        ShadowChoreographer.setPaused(true);
        Application app = RuntimeEnvironment.getApplication();
        assertTrue(app instanceof TimeLockApplication);
        // With all three permissions granted up front, the splash asks for nothing and goes
        // straight to its timer.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.CAMERA);

        ActivityController<TimeSplashScreenActivity> splash = Robolectric.buildActivity(TimeSplashScreenActivity.class).setup();
        // The screenshot's result must be non-empty.
        assertTrue(Screens.shoot(splash.get(), "1-splash").length() > 0);
        // Nothing may start before the delay has passed.
        assertNull(shadowOf(splash.get()).getNextStartedActivity());

        // Three seconds of looper time is when the splash launches the next screen.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));
        Intent first = shadowOf(splash.get()).getNextStartedActivity();
        assertEquals(TimeFirstActivity.class.getName(), first.getComponent().getClassName());
        assertTrue(splash.get().isFinishing());
        splash.pause().stop().destroy();

        // Only create() is run, because the forward to the clock happens in onCreate.
        ActivityController<TimeFirstActivity> firstController = Robolectric.buildActivity(TimeFirstActivity.class, first).create();
        Intent clock = shadowOf(firstController.get()).getNextStartedActivity();
        assertEquals(ClockLockActivity.class.getName(), clock.getComponent().getClassName());
        assertTrue(firstController.get().isFinishing());

        ClockLockActivity clockActivity = Robolectric.buildActivity(ClockLockActivity.class, clock).setup().get();
        assertNotNull(clockActivity.findViewById(R.id.clockBaseView));
        assertTrue(Screens.shoot(clockActivity, "2-clock").length() > 0);
    }

    @Test
    public void oneMissingPermissionIsAskedForAndItsDenialClosesTheSplash() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE);
        ActivityController<TimeSplashScreenActivity> splash = Robolectric.buildActivity(TimeSplashScreenActivity.class).setup();
        String[] asked = shadowOf(splash.get()).getLastRequestedPermission().requestedPermissions;
        // Only the camera permission is missing, yet all three are asked for together.
        assertEquals(3, asked.length);
        // The reply denies the second of the three permissions.
        splash.get().onRequestPermissionsResult(111, asked, new int[] {PackageManager.PERMISSION_GRANTED,
                PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_GRANTED});
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));
        assertTrue(splash.get().isFinishing());
        // The permission request is recorded as a started activity. After it nothing else was
        // started, so the denial closes the splash without opening the next screen.
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(splash.get()).getNextStartedActivity().getAction());
        assertNull(shadowOf(splash.get()).getNextStartedActivity());
    }
}
