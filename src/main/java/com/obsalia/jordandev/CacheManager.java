/*
 * Declares the callback that AudioCacheMap uses to report each status change of a key.
 */
package com.obsalia.jordandev;

/**
 * <p>
 * Keeps cached items and tells a listener when the status of one of them changes.
 */
public interface CacheManager {

    interface StatusListener {
        void onStatusChanged(String key, CacheItem.ItemStatus status);
    }
}
