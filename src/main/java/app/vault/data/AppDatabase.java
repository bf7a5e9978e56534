package app.vault.data;

import android.content.Context;

import app.cache.init.CacheInitializer;

/**
 * The cache initializer of the vault.
 */
public class AppDatabase extends CacheInitializer {

    public AppDatabase(Context context) {
        super(context);
    }
}
