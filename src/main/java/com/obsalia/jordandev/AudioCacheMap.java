/*
 * Holds the download state of each audio key in an access-ordered map bounded by a capacity. When
 * the map grows past the capacity, it drops the least recently used entry and deletes that entry's
 * file in the background. The setters create an empty CacheItem the first time a key is used, and
 * they report status changes to an optional StatusListener outside the lock. load and save share
 * one binary layout: an item count, then for each item its key, status name, cached flag, progress
 * and file name. The public accessors synchronize on the instance.
 */
package com.obsalia.jordandev;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * <p>
 * The items of an audio cache by key, in order of use, at most capacity of them. Past that the
 * oldest item is pushed out and its file deleted. A cache file lives in the app's files folder;
 * load and save read and write it.
 */
public class AudioCacheMap {

    public interface ItemDeleteListener {
        /**
         * @param deleted whether the item's file was deleted
         */
        void onItemDeleted(String key, String path, boolean deleted);
    }

    /**
     * With capacity 0, every entry is evicted as soon as it is put, so EMPTY never keeps any item.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    /**
     * Both listeners are read into a local before use, so another thread can swap them while
     * notifications go out.
     */
    volatile CacheManager.StatusListener statusListener;
    volatile ItemDeleteListener deleteListener;

    private final Map<String, CacheItem> items;

    public AudioCacheMap(final int capacity, ItemDeleteListener deleteListener) {
        this.deleteListener = deleteListener;
        // The third argument, true, orders entries by access. get, put and putAll move a key to
        // the end, so the eldest entry is always the least recently used one.
        items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
                // This runs after each insertion. Example with capacity 2: putting a third key
                // makes the size 3, so the least recently used entry is removed and its file
                // deleted.
                if (size() <= capacity) {
                    return false;
                }
                deleteFile(eldest.getKey(), eldest.getValue());
                return true;
            }
        };
    }

    private void deleteFile(final String key, CacheItem item) {
        final String path = getPath(item);
        // Only items that are marked cached and have a file name have a file to delete. Any other
        // evicted item is dropped without a callback.
        if (item.cached && path.length() > 0) {
            // The delete runs as an AsyncTask, so the listener hears of it later on the main
            // thread, after the entry has already left the map.
            new FileDeleter(new FileDeleter.FileDeleteListener() {
                @Override
                public void onDeleted(boolean deleted) {
                    // The listener is read when the callback fires, not at eviction, so a listener
                    // set in between is the one that gets told.
                    ItemDeleteListener listener = deleteListener;
                    if (listener != null) {
                        listener.onItemDeleted(key, path, deleted);
                    }
                }
            }).execute(path);
        }
    }

    /**
     * Puts the other cache's items in, replacing those under the same key.
     */
    public void merge(AudioCacheMap other) {
        Map<String, CacheItem> others;
        // The other cache is copied under its own lock and merged under this one only afterwards,
        // so the two locks are never held together.
        synchronized (other) {
            others = new LinkedHashMap<>(other.items);
        }
        synchronized (this) {
            // The items are inserted in the other cache's order, so they become the most recently
            // used here. Each insertion can evict older items of this cache once it is past
            // capacity.
            items.putAll(others);
        }
    }

    public synchronized boolean contains(String key) {
        return items.containsKey(key);
    }

    public synchronized boolean isCached(String key) {
        CacheItem item = items.get(key);
        return item != null && item.cached;
    }

    public synchronized CacheItem getItem(String key) {
        return items.get(key);
    }

    /**
     * Callers must hold the lock or own the map alone, as load does. Inserting here can evict
     * another entry.
     */
    private CacheItem obtain(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = CacheItem.empty();
            items.put(key, item);
        }
        return item;
    }

    public synchronized void setCached(String key, boolean cached) {
        obtain(key).cached = cached;
    }

    /**
     * The listener runs after the lock is released, so it does not hold this map's lock while it
     * works.
     */
    public void setStatus(String key, CacheItem.ItemStatus status) {
        synchronized (this) {
            obtain(key).status = status;
        }
        notifyStatus(key, status);
    }

    public synchronized void setProgress(String key, int progress) {
        obtain(key).progress = progress;
    }

    public void setProgressAndStatus(String key, int progress, CacheItem.ItemStatus status) {
        synchronized (this) {
            CacheItem item = obtain(key);
            item.progress = progress;
            item.status = status;
        }
        notifyStatus(key, status);
    }

    private void notifyStatus(String key, CacheItem.ItemStatus status) {
        CacheManager.StatusListener listener = statusListener;
        if (listener != null) {
            listener.onStatusChanged(key, status);
        }
    }

    public synchronized String getFileName(String key) {
        CacheItem item = items.get(key);
        return item != null ? item.fileName : "";
    }

    public synchronized void setFileName(String key, String fileName) {
        obtain(key).fileName = fileName;
    }

    /**
     * A name unique to the key, keeping the extension of the file it names.
     */
    public String generateFileName(String key) {
        // Example: for a key whose last path segment is song.mp3, the extension is .mp3. A segment
        // with no dot gives no extension.
        String extension = "";
        String segment = Uri.parse(key).getLastPathSegment();
        if (segment != null && segment.lastIndexOf('.') >= 0) {
            extension = segment.substring(segment.lastIndexOf('.'));
        }
        try {
            StringBuilder name = new StringBuilder();
            // Each digest byte becomes two lowercase hex digits, so the name is 40 characters plus
            // the extension. Equal keys always give equal names.
            for (byte b : MessageDigest.getInstance("SHA-1").digest(key.getBytes(StandardCharsets.UTF_8))) {
                name.append(String.format("%02x", b));
            }
            return name + extension;
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    public String getDirectory() {
        return new File(Environment.getExternalStorageDirectory(), "AudioCache").getPath();
    }

    public synchronized String getPath(String key) {
        CacheItem item = items.get(key);
        return item != null ? getPath(item) : "";
    }

    private String getPath(CacheItem item) {
        // An item with no file name has no path. deleteFile treats an empty path as nothing on
        // disk.
        if (item.fileName == null || item.fileName.length() == 0) {
            return "";
        }
        return new File(getDirectory(), item.fileName).getPath();
    }

    /**
     * Reads a cache file from the app's files folder into a new cache of
     * AudioCacheService.getCacheCapacity() items; a missing file throws FileNotFoundException.
     */
    public static AudioCacheMap load(Context context, String filename) throws IOException {
        // If the file holds more items than the capacity, the earliest items read are evicted as
        // later ones arrive. Their files are deleted with no listener to tell.
        AudioCacheMap cache = new AudioCacheMap(AudioCacheService.getCacheCapacity(), null);
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(filename)))) {
            // Items come back in the order save wrote them, which is least to most recently used,
            // so the access order survives a save and load.
            for (int count = in.readInt(); count > 0; count--) {
                CacheItem item = cache.obtain(in.readUTF());
                item.status = CacheItem.ItemStatus.valueOf(in.readUTF());
                item.cached = in.readBoolean();
                item.progress = in.readInt();
                item.fileName = in.readUTF();
            }
        } catch (IllegalArgumentException e) {
            throw new IOException("Unreadable cache file " + filename, e);
        }
        return cache;
    }

    /**
     * Writes this cache to the named file in the app's files folder, replacing it.
     */
    public synchronized void save(Context context, String filename) throws IOException {
        try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(context.openFileOutput(filename, Context.MODE_PRIVATE)))) {
            // The count comes first so that load knows how many records follow. Iterating entrySet
            // does not change the access order.
            out.writeInt(items.size());
            for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                CacheItem item = entry.getValue();
                out.writeUTF(entry.getKey());
                out.writeUTF(item.status.name());
                out.writeBoolean(item.cached);
                out.writeInt(item.progress);
                out.writeUTF(item.fileName);
            }
        }
    }
}
