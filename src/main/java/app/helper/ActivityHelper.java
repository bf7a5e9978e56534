package app.helper;

import android.app.Activity;

/**
 * Follows the life of an activity: started once, then resumed and paused with it.
 */
public class ActivityHelper {

    private final Activity activity;
    private boolean resumed;

    public ActivityHelper(Activity activity) {
        this.activity = activity;
    }

    public void start(HelperListener listener) {
        listener.onReady();
    }

    public void resume() {
        resumed = true;
    }

    public void pause() {
        resumed = false;
    }
}
