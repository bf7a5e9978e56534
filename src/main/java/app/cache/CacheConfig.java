/*
 * Bundles a context, a cache initializer and default cache options into an object with final
 * fields; callers fill a Builder and call build, which copies the builder's current values.
 */
package app.cache;

import android.content.Context;

import app.cache.init.CacheInitializer;

/**
 * The configuration the {@link CacheManager} is initialized with.
 */
public class CacheConfig {

    final Context context;
    final CacheInitializer initializer;
    final CacheOptions defaultOptions;

    private CacheConfig(Builder builder) {
        context = builder.context;
        initializer = builder.initializer;
        defaultOptions = builder.defaultOptions;
    }

    public static class Builder {
        private final Context context;
        /**
         * Stays null unless setInitializer is called.
         */
        private CacheInitializer initializer;
        private CacheOptions defaultOptions;

        public Builder(Context context) {
            this.context = context;
            // Defaults come from an untouched CacheOptions builder, so memory caching is off
            // unless setDefaultOptions replaces them.
            defaultOptions = new CacheOptions.Builder().build();
        }

        public Builder setInitializer(CacheInitializer initializer) {
            this.initializer = initializer;
            return this;
        }

        public Builder setDefaultOptions(CacheOptions options) {
            defaultOptions = options;
            return this;
        }

        public CacheConfig build() {
            return new CacheConfig(this);
        }
    }
}
