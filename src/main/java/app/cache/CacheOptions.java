/*
 * Immutable cache options made through a builder; the only option, whether memory caching is on,
 * starts false.
 */
package app.cache;

/**
 * Options applied to cached entries by default.
 */
public class CacheOptions {

    final boolean memoryCacheEnabled;

    private CacheOptions(Builder builder) {
        memoryCacheEnabled = builder.memoryCacheEnabled;
    }

    public static class Builder {
        private boolean memoryCacheEnabled;

        public Builder() {
            memoryCacheEnabled = false;
        }

        /**
         * Returns the builder so calls can be chained.
         */
        public Builder setMemoryCacheEnabled(boolean enabled) {
            memoryCacheEnabled = enabled;
            return this;
        }

        public CacheOptions build() {
            return new CacheOptions(this);
        }
    }
}
