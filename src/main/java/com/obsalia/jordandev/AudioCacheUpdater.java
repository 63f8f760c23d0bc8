/*
 * Marks one item of an audio cache as downloaded and cached, then saves the cache. It prefers the
 * cache registered in memory, so users of that cache see the change at once. Otherwise it edits a
 * copy read from the file, and that copy is saved but never registered. Each outcome is broadcast
 * with the request's extras.
 */
package com.obsalia.jordandev;

import android.app.IntentService;
import android.content.Intent;

import java.io.IOException;

/**
 * <p>
 * SET_DOWNLOADED: marks KEY downloaded and cached in the cache of AUDIO_CACHE_FILENAME (the
 * registered one, else the one in that file) and saves it, then broadcasts SAVED or ERROR with
 * every extra of the request (KEY, PATH, AUTOPLAY, AUTOPLAY_INTENT).
 */
public class AudioCacheUpdater extends IntentService {

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        AudioCacheSaver.enterForeground(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Intents with any other action are ignored and get no broadcast.
        if (intent != null && "com.obsalia.jordandev.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
            String filename = intent.getStringExtra("com.obsalia.jordandev.extra.AUDIO_CACHE_FILENAME");
            String key = intent.getStringExtra("com.obsalia.jordandev.extra.KEY");
            String result = "ERROR";
            try {
                AudioCacheMap cache = AudioCacheService.getCache(filename);
                if (cache == null) {
                    // A missing file throws FileNotFoundException, which is an IOException, so it
                    // ends as ERROR.
                    cache = AudioCacheMap.load(this, filename);
                }
                // setCached runs before setStatus, so a status listener that checks isCached
                // already sees true.
                cache.setCached(key, true);
                cache.setStatus(key, CacheItem.ItemStatus.DOWNLOADED);
                cache.save(this, filename);
                result = "SAVED";
            } catch (IOException e) {
                e.printStackTrace();
            }
            AudioCacheSaver.broadcast(this, "com.obsalia.jordandev.AudioCacheUpdater.broadcast." + result, intent);
        }
    }
}
