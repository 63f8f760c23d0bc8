/*
 * A mutable record of one key's state. A new item is READY, not cached, at progress 0, with an
 * empty file name.
 */
package com.obsalia.jordandev;

/**
 * <p>
 * The state of one item of an audio cache.
 */
public class CacheItem {

    public enum ItemStatus {
        READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR
    }

    public ItemStatus status = ItemStatus.READY;
    public boolean cached;
    public int progress;
    public String fileName = "";

    public static CacheItem empty() {
        return new CacheItem();
    }
}
