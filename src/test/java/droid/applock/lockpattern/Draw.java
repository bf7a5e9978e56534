package droid.applock.lockpattern;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import droid.timelock.timevault.R;
import java.util.function.BooleanSupplier;

/** Test helper: draws on the lock screen's 3x3 grid like a finger, and waits for its background tasks. */
public final class Draw {
    private Draw() {
    }

    /** Cells are numbered row * 3 + column; a finger goes down on the first and up on the last. */
    public static void pattern(Activity activity, int... cells) {
        shadowOf(Looper.getMainLooper()).idle();
        View view = activity.findViewById(R.id.alp_42447968_view_lock_pattern);
        float w = view.getWidth() / 3f;
        float h = view.getHeight() / 3f;
        long t = SystemClock.uptimeMillis();
        for (int i = 0; i <= cells.length; i++) {
            int c = cells[Math.min(i, cells.length - 1)];
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == cells.length ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            MotionEvent e = MotionEvent.obtain(t, t + i * 20, action, (c % 3 + 0.5f) * w, (c / 3 + 0.5f) * h, 0);
            view.dispatchTouchEvent(e);
            e.recycle();
        }
    }

    /** Idles the main looper until the condition holds (background tasks post their results there). */
    public static void until(BooleanSupplier condition) {
        long end = System.nanoTime() + 5_000_000_000L;
        while (System.nanoTime() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        fail("condition not reached within 5 s");
    }

    public static String info(Activity activity) {
        return ((android.widget.TextView) activity.findViewById(R.id.alp_42447968_textview_info)).getText().toString();
    }
}
