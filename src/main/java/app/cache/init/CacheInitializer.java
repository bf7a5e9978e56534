package app.cache.init;

import android.content.Context;

/**
 * Holds no state; the constructor only touches the application context.
 */
public class CacheInitializer implements Initializer {

    public CacheInitializer(Context context) {
        // bootstrap with no behaviour
        context.getApplicationContext();
    }
}
