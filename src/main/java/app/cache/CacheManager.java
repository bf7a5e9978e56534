/*
 * Keeps one lazily created, process-wide manager holding the current CacheConfig and a map-based
 * memory cache, with every access synchronized on the instance.
 */
package app.cache;

import java.util.HashMap;
import java.util.Map;

/**
 * Holds the cache configuration and the in-memory cache.
 */
public class CacheManager {

    public static final String TAG = "CacheManager";

    private static CacheManager instance;

    private CacheConfig config;

    private final Map<String, Object> memoryCache = new HashMap<>();

    public static synchronized CacheManager getInstance() {
        if (instance == null) {
            instance = new CacheManager();
        }
        return instance;
    }

    private CacheManager() {
    }

    /**
     * Re-initializing swaps the config and drops every entry cached under the old one.
     */
    public synchronized void init(CacheConfig config) {
        this.config = config;
        memoryCache.clear();
    }

    public synchronized void clearMemoryCache() {
        memoryCache.clear();
    }
}
