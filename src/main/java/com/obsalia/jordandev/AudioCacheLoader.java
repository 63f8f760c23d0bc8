/*
 * Loads a named audio cache file on the service's worker thread and registers the result with
 * AudioCacheService. It then reports the outcome as a local broadcast whose action ends in LOADED,
 * FILE_NOT_FOUND or ERROR, and the broadcast carries every extra of the request.
 */
package com.obsalia.jordandev;

import android.app.IntentService;
import android.content.Intent;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * <p>
 * Reads the cache file FILENAME into a new cache, registers it with AudioCacheService under that
 * name, then broadcasts LOADED, FILE_NOT_FOUND or ERROR with FILENAME and MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String filename = intent.getStringExtra("com.obsalia.jordandev.extra.FILENAME");
            // The result starts as ERROR, so any IOException other than a missing file ends in the
            // ERROR broadcast. That includes an unreadable status name.
            String result = "ERROR";
            try {
                // registerCache runs only after load returns. A failed read therefore never
                // replaces a cache that is already registered.
                AudioCacheService.registerCache(filename, AudioCacheMap.load(this, filename));
                result = "LOADED";
            } catch (FileNotFoundException e) {
                result = "FILE_NOT_FOUND";
            } catch (IOException e) {
                e.printStackTrace();
            }
            AudioCacheSaver.broadcast(this, "com.obsalia.jordandev.AudioCacheLoader.broadcast." + result, intent);
        }
    }
}
