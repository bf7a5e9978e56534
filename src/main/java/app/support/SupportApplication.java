package app.support;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

/**
 * Counts the application's started activities, so that the app can tell whether one of its own
 * screens is in front.
 */
public class SupportApplication extends Application {

    private static volatile int startedActivities = 0;

    /**
     * @return true while at least one of the application's activities is started
     */
    public static boolean isAppInForeground() {
        return startedActivities > 0;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        startedActivities = 0;
        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            @Override
            public void onActivityStarted(Activity activity) {
                startedActivities++;
            }

            @Override
            public void onActivityStopped(Activity activity) {
                if (startedActivities > 0) {
                    startedActivities--;
                }
            }

            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                // only started and stopped are counted
            }

            @Override
            public void onActivityResumed(Activity activity) {
                // only started and stopped are counted
            }

            @Override
            public void onActivityPaused(Activity activity) {
                // only started and stopped are counted
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
                // only started and stopped are counted
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
                // only started and stopped are counted
            }
        });
    }
}
