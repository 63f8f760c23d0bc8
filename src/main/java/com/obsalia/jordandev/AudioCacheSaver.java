/*
 * Writes a registered audio cache back to its file on a worker thread while running as a
 * foreground service. It then announces SAVED or ERROR by local broadcast, carrying the request's
 * extras. It also holds two helpers that the other cache services use: enterForeground, which they
 * call from onCreate, and broadcast, which sends each of their results.
 */
package com.obsalia.jordandev;

import android.app.IntentService;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * <p>
 * Writes the cache registered under FILENAME (AudioCacheService.getCache) to that file, then
 * broadcasts SAVED or ERROR with FILENAME.
 */
public class AudioCacheSaver extends IntentService {

    /**
     * Every service that calls enterForeground posts its notification under this one id.
     */
    private static final int NOTIFICATION_ID = 1;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * A service started with startForegroundService enters the foreground soon after it starts,
     * with a notification on the channel that AudioCacheService creates.
     */
    static void enterForeground(Service service) {
        service.startForeground(NOTIFICATION_ID, new NotificationCompat.Builder(service, "audio_cache")
                .setContentTitle(service.getString(R.string.audio_manager_notification_channel))
                .setSmallIcon(android.R.drawable.stat_sys_download_done)
                .build());
    }

    /**
     * Broadcasts the given action locally, with every extra of the request.
     */
    static void broadcast(Context context, String action, Intent request) {
        Intent intent = new Intent(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // putExtras copies every extra of the request, so a receiver can match a result to its
        // request by FILENAME or KEY.
        intent.putExtras(request);
        // LocalBroadcastManager delivers only to receivers registered in this app's own process.
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // This is called from onCreate so the service is in the foreground before it handles its
        // first intent.
        enterForeground(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String filename = intent.getStringExtra("com.obsalia.jordandev.extra.FILENAME");
            AudioCacheMap cache = AudioCacheService.getCache(filename);
            String result = "ERROR";
            // A name with no registered cache counts as ERROR, and nothing is written.
            if (cache != null) {
                try {
                    cache.save(this, filename);
                    result = "SAVED";
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            broadcast(this, "com.obsalia.jordandev.AudioCacheSaver.broadcast." + result, intent);
        }
    }
}
