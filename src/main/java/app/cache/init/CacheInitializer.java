package app.cache.init;

import android.content.Context;

/**
 * Holds no state.
 */
public class CacheInitializer implements Initializer {

    public CacheInitializer(Context context) {
        // bootstrap with no behaviour
    }
}
