package app.cache.init;

/**
 * Marks an object that prepares the cache when the application starts.
 */
public interface Initializer {
}
