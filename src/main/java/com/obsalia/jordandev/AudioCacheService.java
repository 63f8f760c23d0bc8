/*
 * Keeps one audio cache map in memory as the current cache, named by currentFile, and lets clients
 * query and update its items, start downloads into its directory and delete cached files. Loading,
 * saving, downloading and updating other cache files run in separate services started by intent,
 * and their results come back as local broadcasts to four inner receivers. Those receivers update
 * the map, rebroadcast AudioCache events and chain follow-up work such as a queued load or an
 * updater run. Maps pass between this service and the loader and saver through a static registry
 * keyed by file name. loadingFile, savingFile and queuedFile stop duplicate loads and saves, while
 * pendingDownloads and activeDownloads decide when the service leaves the foreground and saves,
 * judged by lastChangeTime against lastSaveTime.
 */
package com.obsalia.jordandev;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * <p>
 * Manages audio caches and the downloads of their files.
 */
public class AudioCacheService extends Service implements CacheManager {

    /**
     * Each bind returns a new ServiceBinder built around this service instance, so bound clients
     * reach the same current cache that started commands use.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<AudioCacheService>(this);
    }

    /**
     * Static, so it is shared by every instance of the service in the process. It is created
     * lazily by registerCache and read by getCache. startSaver registers a map here before
     * starting the saver, whose intent carries only the file name. The loader receiver reads the
     * map for a loaded name from here.
     */
    private static Map<String, AudioCacheMap> caches;

    /**
     * A null cache unregisters the name instead of storing it, so registerCache("a", null) removes
     * "a". A null or empty filename is ignored entirely, and no registry is created for it.
     */
    public static void registerCache(String filename, AudioCacheMap cache) {
        if (filename != null && filename.length() > 0) {
            if (caches == null) {
                // Registered caches may be accessed from more than one thread.
                caches = new ConcurrentHashMap<>();
            }

            if (caches != null) {
                if (cache != null) {
                    caches.put(filename, cache);
                } else {
                    caches.remove(filename);
                }
            }
        }
    }

    /**
     * Stores true under "notfound_" plus the file name in this service's private preferences.
     * apply() writes in the background without reporting failure. A null or empty name writes
     * nothing. Called after a merged file is deleted and when the loader reports a missing file in
     * merge mode.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename != null && filename.length() > 0) {
            final SharedPreferences preferences = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (preferences != null) {
                final SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + filename, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * notificationManager is set in onCreate. notificationBuilder is created lazily by
     * getNotificationBuilder and then reused, so every progress update edits the same builder.
     */
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;

    // The service stays in the foreground while at least one download is in progress.
    private int activeDownloads;

    /**
     * Package-private and empty until switchToCache sets it. download() stamps each download with
     * this name, and the downloader receiver compares against it to decide whether a result
     * belongs to the current cache.
     */
    String currentFile = "";
    /**
     * A nonempty value is loaded by the saver receiver once the running save ends, and is then
     * cleared. startLoad also clears it when it starts that same file.
     */
    private String queuedFile = "";
    /**
     * loadingFile and savingFile hold the name whose load or save is in flight, so a second start
     * for the same name is skipped and only results for that name are acted on. Both start as null
     * and are set to "" in onCreate, and they are reset to "" when a matching result arrives and
     * in onDestroy.
     */
    private String loadingFile;
    private String savingFile;

    // These values help determining if the cache has been modified and should be saved.
    // These are unix timestamps.
    private long lastChangeTime;
    /**
     * Set only when the saver reports SAVED for savingFile. For example, a change stamped at 1000
     * and a save stamped at 900 make hasChanges true until the next SAVED.
     */
    private long lastSaveTime;

    /**
     * Saves the current map under currentFile only when it is dirty. While currentFile is empty,
     * startSaver does nothing.
     */
    private void saveIfChanged() {
        if (hasChanges()) {
            startSaver(currentFile, cache);
        }
    }

    /**
     * The map is registered before the saver starts because the intent carries only the name. A
     * save for the name already in savingFile is skipped. A different name replaces savingFile, so
     * only the newest save's result is matched by the saver receiver.
     * ContextCompat.startForegroundService uses startForegroundService on API 26 and above and
     * startService below.
     */
    private void startSaver(String filename, AudioCacheMap cache) {
        if (filename != null && filename.length() > 0 && cache != null) {
            if (!filename.equals(savingFile)) {
                Intent intent = new Intent(this, AudioCacheSaver.class);
                registerCache(filename, cache);
                intent.putExtra("com.obsalia.jordandev.extra.FILENAME", filename);
                savingFile = filename;
                ContextCompat.startForegroundService(this, intent);
            }
        }
    }

    /**
     * Returns null for a null or empty name, before any registration, or for a name not
     * registered.
     */
    public static AudioCacheMap getCache(String filename) {
        AudioCacheMap cache = null;
        if (filename != null && filename.length() > 0) {
            if (caches != null) {
                cache = caches.get(filename);
            }
        }
        return cache;
    }

    /**
     * Saves the current map under the given name, which need not be currentFile; an empty name
     * saves nothing.
     */
    final void saveCache(String filename) {
        startSaver(filename, cache);
    }

    /**
     * A second listener that gets each status change after the broadcast, when it is not null.
     */
    private CacheManager.StatusListener listener;

    /**
     * Attached to every map this service makes current. Each change stamps lastChangeTime, which
     * marks the cache dirty, and is rebroadcast as STATUS_CHANGE carrying the status name and the
     * item key under the FILE extra. broadcastManager has to be set, which onCreate does, before
     * any change arrives.
     */
    private CacheManager.StatusListener statusListener = new StatusListener() {
        @Override
        public final void onStatusChanged(String key, CacheItem.ItemStatus status) {
            lastChangeTime = System.currentTimeMillis();

            // Forward these status changes to whatever is listening.
            Intent intent = new Intent();
            intent.setAction("com.obsalia.jordandev.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.obsalia.jordandev.extra.STATUS", status.name());
            intent.putExtra("com.obsalia.jordandev.extra.FILE", key);
            broadcastManager.sendBroadcast(intent);

            if (listener != null) {
                listener.onStatusChanged(key, status);
            }
        }
    };

    /**
     * The capacity, 1024, of every AudioCacheMap this service creates.
     */
    static int getCacheCapacity() {
        return 1024;
    }

    /**
     * Turns the map's delete reports into broadcasts: success sends DELETED with the key and path,
     * and failure sends ERROR with a localized message naming the path.
     */
    private AudioCacheMap.ItemDeleteListener itemDeleteListener = new AudioCacheMap.ItemDeleteListener() {
        @Override
        public final void onItemDeleted(final String key, final String path, boolean deleted) {
            if (deleted) {
                broadcastDeleted(key, path);
            } else {
                String message = getString(R.string.unable_to_delete_file, path);
                broadcastErrorMessage(key, message);
            }
        }
    };

    /**
     * The initial map gets only the delete listener; onCreate attaches statusListener to it.
     */
    AudioCacheMap cache = new AudioCacheMap(getCacheCapacity(), itemDeleteListener);

    /**
     * <p> Switches to the cache registered under the given file name,
     * or creates and loads it if none is registered.
     */
    final void switchToCache(String filename, boolean merge) {

        // For a registered name, both listeners are reattached because that map may have been
        // built without them. With merge true, the current map's items are folded into it unless
        // both are the same object. For an unknown name, the old map is dropped without merging,
        // and an empty map is registered and made current while the loader runs. When the loader
        // later reports LOADED for currentFile, the receiver calls this again with merge true, and
        // whatever map is then registered under the name becomes current.
        AudioCacheMap newCache = getCache(filename);
        if (newCache == null) {
            // No cache with this name exists yet. Allocate a new cache and load it.
            cache = new AudioCacheMap(getCacheCapacity(), itemDeleteListener);
            cache.statusListener = statusListener;
            registerCache(filename, cache);
            // Nothing is started if this name is already being loaded.
            startLoad(filename);
        } else {
            newCache.deleteListener = itemDeleteListener;
            newCache.statusListener = statusListener;
            // The current cache is merged into the registered one.
            if (merge && cache != null && newCache != cache) {
                newCache.merge(cache);
            }

            cache = newCache;
        }

        // Set in both branches, so later downloads are stamped with the new name and broadcasts
        // tagged with the old one stop counting as current.
        currentFile = filename;
    }

    /**
     * This and the accessors below delegate to the current map. When the map is null, as after
     * onDestroy, they return false or an empty string, or do nothing.
     */
    public final boolean containsItem(String key) {
        boolean contains = false;
        if (cache != null) contains = cache.contains(key);
        return contains;
    }

    public final boolean isCached(String key) {
        boolean cached = false;
        if (cache != null) cached = cache.isCached(key);
        return cached;
    }

    /**
     * Returns CacheItem.empty() rather than null when there is no current map.
     */
    public final CacheItem getItem(String key) {
        if (cache != null) {
            return cache.getItem(key);
        }
        return CacheItem.empty();
    }

    public final void setItemCached(String key, boolean cached) {
        if (cache != null) cache.setCached(key, cached);
    }

    public final void setItemStatus(String key, CacheItem.ItemStatus status) {
        if (cache != null) cache.setStatus(key, status);
    }

    public final void setItemProgress(String key, int progress) {
        if (cache != null) cache.setProgress(key, progress);
    }

    public final void setItemProgressStatus(String key, int progress, CacheItem.ItemStatus status) {
        if (cache != null) cache.setProgressAndStatus(key, progress, status);
    }

    public final String getItemPath(String key) {
        String path = "";
        if (cache != null) {
            path = cache.getPath(key);
        }
        return path;
    }

    public final String getItemFileName(String key) {
        String filename = "";
        if (cache != null) filename = cache.getFileName(key);
        return filename;
    }

    public final String getCacheDirectory() {
        String directory = "";
        if (cache != null) directory = cache.getDirectory();
        return directory;
    }

    // Results of the loader, saver, updater and downloader services arrive as local broadcasts.
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * Each receiver is created and registered once in onCreate and unregistered in onDestroy. A
     * null field means it is not registered.
     */
    private FileDownloaderReceiver downloaderReceiver;

    /**
     * The loader is started with plain startService, unlike the saver. A repeat call for the same
     * name is ignored until loadingFile is cleared by a loader result. A non-merge LOADED clears
     * it only when the name is still current; FILE_NOT_FOUND, CANCELLED and ERROR clear it when
     * they match. For example, startLoad("a") twice in a row starts one loader.
     */
    final void startLoad(String filename) {
        if (filename != null && filename.length() > 0) {
            if (!filename.equals(loadingFile)) {
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("com.obsalia.jordandev.extra.FILENAME", filename);
                loadingFile = filename;
                startService(intent);
                // Clear the currently queued file if that is the one being loaded.
                if (filename.equals(queuedFile)) {
                    queuedFile = "";
                }
            }
        }
    }

    /**
     * Set in onCreate. Every broadcast method below and the status listener dereference it, so
     * none of them may run before onCreate.
     */
    LocalBroadcastManager broadcastManager;

    /**
     * Callers in this class pass an item key as filename, so the FILE extra of this ERROR carries
     * that key.
     */
    final void broadcastErrorMessage(String filename, String message) {
        Intent intent = new Intent();
        intent.setAction("com.obsalia.jordandev.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.obsalia.jordandev.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.obsalia.jordandev.extra.FILE", filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * ERROR with no message extra and an empty FILE extra. Used when the loader, saver or
     * downloader fails without usable text.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.obsalia.jordandev.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.obsalia.jordandev.extra.FILE", "");
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.obsalia.jordandev.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.obsalia.jordandev.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * DELETED, DOWNLOADED and ALREADY_IN_CACHE all carry the key as FROM_URI and the file path as
     * TO_PATH.
     */
    final void broadcastDeleted(String key, String path) {
        Intent intent = new Intent();
        intent.setAction("com.obsalia.jordandev.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.obsalia.jordandev.extra.FROM_URI", key);
        intent.putExtra("com.obsalia.jordandev.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Keys of downloads this service is following that have not finished. The set is created
     * lazily and set back to null once emptied, so null and empty mean the same thing and
     * isPending handles both.
     */
    private Set<String> pendingDownloads;

    /**
     * A set, so adding a key twice, once from download() and again on the DOWNLOADING broadcast,
     * leaves one entry.
     */
    private void addPending(String key) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(key);
    }

    /**
     * False for a null key or when no set exists.
     */
    final boolean isPending(String key) {
        return pendingDownloads != null && key != null && pendingDownloads.contains(key);
    }

    final void broadcastDownloaded(String key, String path) {
        Intent intent = new Intent();
        intent.setAction("com.obsalia.jordandev.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.obsalia.jordandev.extra.FROM_URI", key);
        intent.putExtra("com.obsalia.jordandev.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Used for cancelled loads and saves, carrying the file name under FILENAME.
     */
    final void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.obsalia.jordandev.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.obsalia.jordandev.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastAlreadyInCache(String key, String path) {
        Intent intent = new Intent();
        intent.setAction("com.obsalia.jordandev.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.obsalia.jordandev.extra.FROM_URI", key);
        intent.putExtra("com.obsalia.jordandev.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Obtained first because the status listener and every receiver registered below send
        // through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        // Prepare notifications:
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        // On API levels 26 and above, notifications have to be organized into channels.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The builder in getNotificationBuilder posts on channel "audio_cache", so on API 26
            // and above the channel must exist before the first download. It is low importance,
            // hidden on the lock screen, and shows no badge, lights or vibration.
            NotificationChannel channel = new NotificationChannel("audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);

            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // A missing map or the shared EMPTY map is replaced with a fresh one. statusListener is
        // attached in either case, because the field initializer leaves it off.
        if (cache == null || cache == AudioCacheMap.EMPTY) {
            cache = new AudioCacheMap(getCacheCapacity(), itemDeleteListener);
        }
        cache.statusListener = statusListener;

        // Each receiver is registered only if its field is null, so one instance never registers
        // the same receiver twice. They are registered with the local broadcast manager, so only
        // broadcasts sent inside this process through it arrive.
        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.obsalia.jordandev.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.obsalia.jordandev.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.obsalia.jordandev.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.obsalia.jordandev.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.obsalia.jordandev.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                broadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }

        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.obsalia.jordandev.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.obsalia.jordandev.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.obsalia.jordandev.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, filter);
                // Starts with no save in flight, so the first startSaver call for any name goes
                // ahead.
                savingFile = "";
            }
        }

        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.obsalia.jordandev.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.obsalia.jordandev.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.obsalia.jordandev.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.obsalia.jordandev.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, filter);
                // Starts with no load in flight, so the first startLoad call for any name goes
                // ahead.
                loadingFile = "";
            }
        }

        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.obsalia.jordandev.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.obsalia.jordandev.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.obsalia.jordandev.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }

    }

    /**
     * Handles every downloader broadcast. A broadcast counts as current when its
     * AUDIO_CACHE_FILENAME extra, stamped by download(), equals currentFile. It is still applied
     * to the map when the key is in the current map. Broadcasts from the local broadcast manager
     * are delivered on the main thread, so this runs in order with the service's other callbacks.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean current = false;

            String filename = intent.getStringExtra("com.obsalia.jordandev.extra.AUDIO_CACHE_FILENAME");
            if (filename != null && filename.equals(currentFile)) {
                current = true;
            }

            // Marks the item DOWNLOADING, adds its key to pendingDownloads so its end is tracked,
            // and relays the event as the AudioCache DOWNLOADING broadcast with the same key and
            // path. activeDownloads is not changed here.
            if ("com.obsalia.jordandev.FileDownloader.broadcast.DOWNLOADING".equals(action)) {

                String key = intent.getStringExtra("com.obsalia.jordandev.extra.FROM_URI");
                if (key != null && key.length() > 0) {

                    if (current || cache.contains(key)) {
                        String path = intent.getStringExtra("com.obsalia.jordandev.extra.TO_PATH");
                        cache.setStatus(key, CacheItem.ItemStatus.DOWNLOADING);
                        addPending(key);
                        Intent downloading_intent = new Intent();
                        downloading_intent.setAction("com.obsalia.jordandev.AudioCache.broadcast.DOWNLOADING");
                        downloading_intent.addCategory(Intent.CATEGORY_DEFAULT);
                        downloading_intent.putExtra("com.obsalia.jordandev.extra.FROM_URI", key);
                        downloading_intent.putExtra("com.obsalia.jordandev.extra.TO_PATH", path);
                        broadcastManager.sendBroadcast(downloading_intent);
                    }

                }
            }

            // Marks the item cached and DOWNLOADED, fires the autoplay PendingIntent if one was
            // requested, stops tracking the key, broadcasts DOWNLOADED and releases one active
            // download.
            if ("com.obsalia.jordandev.FileDownloader.broadcast.DOWNLOADED".equals(action)) {

                String key = intent.getStringExtra("com.obsalia.jordandev.extra.FROM_URI");
                if (key != null && key.length() > 0) {

                    if (current || cache.contains(key)) {

                        String path = intent.getStringExtra("com.obsalia.jordandev.extra.TO_PATH");

                        cache.setCached(key, true);
                        cache.setStatus(key, CacheItem.ItemStatus.DOWNLOADED);

                        boolean autoplay = intent.getBooleanExtra("com.obsalia.jordandev.extra.AUTOPLAY", false);
                        if (autoplay) {
                            // A CanceledException is swallowed, so a cancelled autoplay intent
                            // only means no playback starts.
                            PendingIntent autoplay_intent = intent.getParcelableExtra("com.obsalia.jordandev.extra.AUTOPLAY_INTENT");
                            if (autoplay_intent != null) {
                                try {
                                    autoplay_intent.send();
                                } catch (PendingIntent.CanceledException e) {
                                }
                            }
                        }

                        // Computed before the key leaves pendingDownloads, because isPending would
                        // return false afterwards.
                        boolean remove = (current || isPending(key));
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        broadcastDownloaded(key, path);

                        // When the count reaches zero, it is clamped so extra results cannot push
                        // it negative. The cache is then saved if dirty, and the foreground state
                        // ends with the notification removed. For example, with two downloads
                        // started the count is 2; the first DOWNLOADED leaves 1 and stays in the
                        // foreground, and the second saves and stops.
                        if (remove) {
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }

                    }

                    // A download stamped with another cache name is passed to the updater service,
                    // whose result arrives at AudioCacheUpdaterReceiver. This also runs when the
                    // key exists in the current map and was handled above. The updater is started
                    // only when name, key and path are all nonempty.
                    if (!current) {
                        // The download belongs to another cache file, which the updater service updates.
                        String path = intent.getStringExtra("com.obsalia.jordandev.extra.TO_PATH");
                        if (filename != null && !filename.isEmpty() &&
                                key != null && !key.isEmpty() &&
                                path != null && !path.isEmpty()) {
                            // Every extra of the downloader's broadcast is copied, so AUTOPLAY and
                            // AUTOPLAY_INTENT reach the updater. The updater echoes them in its
                            // SAVED broadcast, where the updater receiver reads them.
                            Intent updater_intent = new Intent("com.obsalia.jordandev.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null) {
                                updater_intent.putExtras(intent.getExtras());
                            }
                            updater_intent.putExtra("com.obsalia.jordandev.extra.AUDIO_CACHE_FILENAME", filename);
                            updater_intent.putExtra("com.obsalia.jordandev.extra.KEY", key);
                            updater_intent.putExtra("com.obsalia.jordandev.extra.PATH", path);
                            ContextCompat.startForegroundService(AudioCacheService.this, updater_intent);
                        }
                    }

                }
            }

            // Only updates the notification; the map's item progress is not touched here.
            if ("com.obsalia.jordandev.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String key = intent.getStringExtra("com.obsalia.jordandev.extra.FROM_URI");
                if (key != null && key.length() > 0 && (current || cache.contains(key))) {

                    long progress = intent.getLongExtra("com.obsalia.jordandev.extra.PROGRESS_BYTES", 0);
                    long max = intent.getLongExtra("com.obsalia.jordandev.extra.TOTAL_BYTES", 0);

                    String path = intent.getStringExtra("com.obsalia.jordandev.extra.TO_PATH");
                    String title = "";
                    // Shows the text after the last '/', or after the last '\\' when there is no
                    // '/'. For example, "/data/a/b.mp3" gives "b.mp3" and "b.mp3" stays whole.
                    if (path != null) {
                        // Show only the last part of the path.
                        int separator = path.lastIndexOf('/');
                        if (separator < 0) {
                            separator = path.lastIndexOf('\\');
                        }
                        if (separator >= 0) {
                            title = path.substring(separator + 1);
                        } else {
                            title = path;
                        }
                    }

                    // The byte counts are cast to int, so values above Integer.MAX_VALUE keep only
                    // their low 32 bits. A missing TOTAL_BYTES extra gives max 0, and with
                    // progress 0 the notification shows no progress bar.
                    Notification notification = getNotificationBuilder()
                            .setContentText(title)
                            .setProgress((int) max, (int) progress, false)
                            .build();
                    // Uses the same id as the foreground notification, so this replaces its
                    // content instead of adding a second one.
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            }

            // Marks the item CANCELLED. Unlike DOWNLOADED, no AudioCache broadcast is sent, and
            // one active download is released only for a current or pending key.
            if ("com.obsalia.jordandev.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.obsalia.jordandev.extra.FROM_URI");
                if (key != null && key.length() > 0 && (current || cache.contains(key))) {

                    cache.setStatus(key, CacheItem.ItemStatus.CANCELLED);

                    boolean remove = (current || isPending(key));
                    if (remove) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }

                }
            }

            // Marks the item ERROR and rebroadcasts the downloader's message when it is nonempty,
            // or else sends the generic error. The message variant carries no FILE extra.
            if ("com.obsalia.jordandev.FileDownloader.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.obsalia.jordandev.extra.FROM_URI");
                if (key != null && key.length() > 0 && (current || cache.contains(key))) {
                    cache.setStatus(key, CacheItem.ItemStatus.ERROR);

                    String message = intent.getStringExtra("com.obsalia.jordandev.extra.ERROR_MESSAGE");
                    if (message != null && message.length() > 0) {
                        Intent error_intent = new Intent();
                        error_intent.setAction("com.obsalia.jordandev.AudioCache.broadcast.ERROR");
                        error_intent.addCategory(Intent.CATEGORY_DEFAULT);
                        error_intent.putExtra("com.obsalia.jordandev.extra.ERROR_MESSAGE", message);
                        broadcastManager.sendBroadcast(error_intent);
                    } else {
                        broadcastError();
                    }

                    // As for cancellation, only a current or pending key releases an active
                    // download and may end the foreground state.
                    boolean remove = (current || isPending(key));
                    if (remove) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }

        }
    }

    /**
     * Handles the updater's results for downloads that belonged to another cache file, and never
     * changes the current map. SAVED always broadcasts DOWNLOADED and fires any autoplay intent.
     * CANCELLED and ERROR matter only for keys this service still tracks, where they release an
     * active download like the downloader receiver does.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.obsalia.jordandev.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.obsalia.jordandev.extra.KEY");
                if (key != null && key.length() > 0) {

                    String path = intent.getStringExtra("com.obsalia.jordandev.extra.PATH");

                    boolean autoplay = intent.getBooleanExtra("com.obsalia.jordandev.extra.AUTOPLAY", false);
                    if (autoplay) {
                        PendingIntent autoplay_intent = intent.getParcelableExtra("com.obsalia.jordandev.extra.AUTOPLAY_INTENT");
                        if (autoplay_intent != null) {
                            try {
                                autoplay_intent.send();
                            } catch (PendingIntent.CanceledException e) {
                            }
                        }
                    }

                    // A tracked key also releases one active download, so the last one saves the
                    // cache if dirty and leaves the foreground.
                    if (isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(key, path);

                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(key, path);
                    }

                }
            }

            if ("com.obsalia.jordandev.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.obsalia.jordandev.extra.KEY");
                if (key != null && key.length() > 0) {

                    if (isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }

                }
            }

            if ("com.obsalia.jordandev.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.obsalia.jordandev.extra.KEY");
                if (key != null && key.length() > 0) {

                    if (isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }

                }
            }

        }
    }

    /**
     * Only results whose FILENAME equals savingFile are handled, so results from a save that a
     * later startSaver superseded are ignored. On each handled result, savingFile is cleared and
     * any queued load is started.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.obsalia.jordandev.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.obsalia.jordandev.extra.FILENAME");
                if (filename != null && filename.equals(savingFile)) {
                    // After this stamp, any change stamped earlier no longer counts as unsaved.
                    lastSaveTime = System.currentTimeMillis();
                    Intent saved_intent = new Intent();
                    saved_intent.setAction("com.obsalia.jordandev.AudioCache.broadcast.SAVED");
                    saved_intent.addCategory(Intent.CATEGORY_DEFAULT);
                    saved_intent.putExtra("com.obsalia.jordandev.extra.FILENAME", filename);
                    broadcastManager.sendBroadcast(saved_intent);
                    savingFile = "";
                    if (queuedFile != null && queuedFile.length() > 0) {
                        startLoad(queuedFile);
                        queuedFile = "";
                    }
                }
            }

            if ("com.obsalia.jordandev.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.obsalia.jordandev.extra.FILENAME");
                if (filename != null && filename.equals(savingFile)) {
                    broadcastCancelled(filename);
                    savingFile = "";
                    if (queuedFile != null && queuedFile.length() > 0) {
                        startLoad(queuedFile);
                        queuedFile = "";
                    }
                }
            }

            if ("com.obsalia.jordandev.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.obsalia.jordandev.extra.FILENAME");
                if (filename != null && filename.equals(savingFile)) {
                    broadcastError();
                    savingFile = "";
                    if (queuedFile != null && queuedFile.length() > 0) {
                        startLoad(queuedFile);
                        queuedFile = "";
                    }
                }
            }
        }
    }

    /**
     * LOADED runs in one of two modes chosen by the MERGE_AND_DELETE extra. Merge mode absorbs
     * another file's map into the current cache name. Normal mode makes a freshly loaded current
     * file active. In merge mode, FILE_NOT_FOUND only records the missing file and ERROR is
     * ignored.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.obsalia.jordandev.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.obsalia.jordandev.extra.FILENAME");
                if (filename != null && filename.length() > 0) {
                    boolean update = intent.getBooleanExtra("com.obsalia.jordandev.extra.MERGE_AND_DELETE", false);
                    if (update) {
                        boolean loaded = false;
                        // Merge mode applies only to a name other than currentFile that has a
                        // registered map. Otherwise nothing changes and nothing is broadcast.
                        final AudioCacheMap existing = cache;
                        if (filename != null && filename.length() > 0 && !filename.equals(currentFile)) {
                            // Merge the loaded cache with the current one and delete its file.
                            AudioCacheMap newCache = getCache(filename);
                            if (newCache != null) {
                                newCache.deleteListener = itemDeleteListener;
                                newCache.statusListener = statusListener;
                                // The current map's items are merged into the loaded one, which
                                // then becomes current and is registered under currentFile, so its
                                // next save writes it under the current name.
                                if (newCache != existing && existing != null) {
                                    newCache.merge(existing);
                                }

                                cache = newCache;
                                registerCache(currentFile, cache);
                                // getFileStreamPath resolves the name inside the app's private
                                // files directory. The old file is deleted in the background, and
                                // the outcome is not checked.
                                final File file_object = getFileStreamPath(filename);
                                final String path = file_object.getAbsolutePath();

                                if (file_object.exists()) {
                                    new FileDeleter(new FileDeleter.FileDeleteListener() {
                                        @Override
                                        public final void onDeleted(boolean result) {
                                        }
                                    }).execute(path);
                                }

                                markNotFound(AudioCacheService.this, filename);

                                // The old name leaves the registry, so a later getCache for it
                                // returns null and switchToCache would load it anew.
                                if (filename != null && filename.length() > 0 && caches != null) {
                                    caches.remove(filename);
                                }
                                loaded = true;
                            }
                        }
                        if (loaded) {
                            // The merged map counts as changed, so the next saveIfChanged writes
                            // it.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                    } else {
                        // A normal load is applied only if its file is still current; results for
                        // a file switched away from are dropped. switchToCache with merge true
                        // folds whatever the map collected during loading into the loaded map.
                        if (filename.equals(currentFile)) {
                            switchToCache(filename, true);
                            if (filename.equals(queuedFile)) {
                                queuedFile = "";
                            }
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                            loadingFile = "";
                        }
                    }
                }
            }

            if ("com.obsalia.jordandev.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.obsalia.jordandev.extra.FILENAME");
                // In merge mode, a missing file is only recorded through markNotFound, and a null
                // name records nothing. In normal mode, an error is broadcast when the name
                // matches the load in flight.
                boolean update = intent.getBooleanExtra("com.obsalia.jordandev.extra.MERGE_AND_DELETE", false);
                if (update) {
                    markNotFound(AudioCacheService.this, filename);
                } else {
                    if (filename != null && filename.equals(loadingFile)) {
                        broadcastError();
                        loadingFile = "";
                    }
                }
            }

            if ("com.obsalia.jordandev.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.obsalia.jordandev.extra.FILENAME");
                if (filename != null && filename.equals(loadingFile)) {
                    broadcastCancelled(filename);
                    loadingFile = "";
                }
            }

            if ("com.obsalia.jordandev.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.obsalia.jordandev.extra.FILENAME");
                boolean update = intent.getBooleanExtra("com.obsalia.jordandev.extra.MERGE_AND_DELETE", false);
                if (!update) {
                    if (filename != null && filename.equals(loadingFile)) {
                        broadcastError();
                        loadingFile = "";
                    }
                }
            }
        }
    }

    /**
     * Built once and reused, so values set on it persist. Each caller sets the content text, and
     * download() resets it to "" before going to the foreground. The ongoing and only-alert-once
     * flags keep repeated progress updates from alerting again.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Shortcut without overwrite and without autoplay.
     */
    public final boolean downloadFile(String key) {
        return download(key, false, false, null);
    }

    /**
     * Returns true when the key is already pending, when its file is cached and present, or when a
     * download was started. Returns false for no current map, a null or empty key, or no network.
     * With overwrite false and an existing cached file, the item is only set READY and
     * ALREADY_IN_CACHE is broadcast. A cached entry whose file is gone is downloaded again.
     */
    public final boolean download(String key, boolean overwrite, boolean autoplay, PendingIntent autoplay_intent) {
        if (isPending(key)) {
            return true;
        }
        if (cache != null && key != null && key.length() > 0) {
            // Unless overwriting, a file that is already cached and present is not downloaded again.
            if (!overwrite && cache.isCached(key)) {
                final String path = cache.getPath(key);
                final File file_object = new File(path);
                if (file_object.exists()) {
                    cache.setStatus(key, CacheItem.ItemStatus.READY);
                    broadcastAlreadyInCache(key, path);
                    return true;
                }
            }
            if (NetworkChecker.isAvailable()) {

                // QUEUED is set before the downloader starts. The directory is created if needed,
                // and the mkdirs result is not checked. A fresh file name is generated and stored
                // on the item before TO_PATH is read from the map.
                cache.setStatus(key, CacheItem.ItemStatus.QUEUED);
                File path_object = new File(cache.getDirectory());
                path_object.mkdirs();
                String filename = cache.generateFileName(key);
                cache.setFileName(key, filename);

                Intent intent = new Intent(this, FileDownloader.class);

                intent.putExtra("com.obsalia.jordandev.extra.FROM_URI", key);
                intent.putExtra("com.obsalia.jordandev.extra.TO_PATH", cache.getPath(key));
                intent.putExtra("com.obsalia.jordandev.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("com.obsalia.jordandev.extra.AUTOPLAY", autoplay);
                // Stamps the download with the current cache name. If the current cache changes
                // before the download ends, the stamp no longer matches and the result goes to the
                // updater for that older file.
                intent.putExtra("com.obsalia.jordandev.extra.AUDIO_CACHE_FILENAME", currentFile);
                intent.putExtra("com.obsalia.jordandev.extra.TIMESTAMP", System.currentTimeMillis());
                if (autoplay_intent != null) {
                    intent.putExtra("com.obsalia.jordandev.extra.AUTOPLAY_INTENT", autoplay_intent);
                }
                // The OVERWRITE extra is false in every case; the overwrite parameter only decides
                // whether the cached-file check above runs.
                intent.putExtra("com.obsalia.jordandev.extra.OVERWRITE", false);

                ArrayList<String> mime_types = new ArrayList<>();
                mime_types.add("text/html");
                intent.putStringArrayListExtra("com.obsalia.jordandev.extra.UNACCEPTABLE_MIME_TYPES", mime_types);

                // Each started download counts once in activeDownloads through
                // startForegroundNotification. The key is then tracked so that a second call for
                // it returns true without starting another download.
                startService(intent);
                // Only a download that is started counts and enters the foreground.
                startForegroundNotification(getNotificationBuilder()
                    .setContentText("")
                    .build());
                addPending(key);
                return true;

            }
        }
        return false;
    }

    /**
     * <p>
     * Counts an active download and keeps the service in the foreground
     * with the download notification.
     */
    private void startForegroundNotification(Notification notification) {
        // Repeated startForeground calls with the same id update the one notification, and the
        // counter records how many results must arrive before stopForeground.
        activeDownloads++;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Returns true whenever the key is marked cached and NetworkChecker reports a network, even if
     * the path is empty or the deletion is still running. Returns false otherwise and changes
     * nothing. A file that is already gone is just marked uncached and READY, with no broadcast.
     */
    public final boolean deleteCachedFile(final String key) {
        if (cache != null && key != null && key.length() > 0) {
            if (NetworkChecker.isAvailable()) {
                if (cache.isCached(key)) {
                    final String path = cache.getPath(key);
                    if (path != null && path.length() > 0) {
                        File path_object = new File(path);
                        if (path_object.exists()) {
                            // The file is deleted in the background.
                            new FileDeleter(new FileDeleter.FileDeleteListener() {
                                @Override
                                public final void onDeleted(boolean success) {
                                    // Runs after the background delete and reads the cache field
                                    // as it is at that moment, so it updates whichever map is
                                    // current then.
                                    if (success) {
                                        cache.setCached(key, false);
                                        cache.setStatus(key, CacheItem.ItemStatus.READY);
                                        broadcastDeleted(key, path);
                                    } else {
                                        String message = getString(R.string.unable_to_delete_file, path);
                                        broadcastErrorMessage(key, message);
                                    }
                                }
                            }).execute(path);
                        } else {
                            cache.setCached(key, false);
                            cache.setStatus(key, CacheItem.ItemStatus.READY);
                        }
                    }
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // Each start intent must carry one of the actions below, since a null action would throw
        // at the first equals call. The action checks are independent ifs, so exactly one of them
        // matches a given action.
        String action = intent.getAction();

        // START does nothing beyond creating and starting the service.
        if (action.equals("com.obsalia.jordandev.AudioCache.action.START")) {

        }

        // An empty name falls back to currentFile. With ONLY_IF_CHANGED set, the save happens only
        // when lastChangeTime is later than lastSaveTime; for example, change 1000 and save 1200
        // skip it.
        if (action.equals("com.obsalia.jordandev.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.obsalia.jordandev.extra.FILENAME");
            if ((filename == null || filename.length() == 0) && currentFile != null && currentFile.length() > 0) {
                filename = currentFile;
            }
            boolean only_if_changed = intent.getBooleanExtra("com.obsalia.jordandev.extra.ONLY_IF_CHANGED", false);
            if (!only_if_changed || hasChanges()) {
                saveCache(filename);
            }
        }

        // Loads the named file, or currentFile when none is given, without switching to it; a
        // normal LOADED is applied only when the name is current, and switchToCache is what makes
        // a name current.
        if (action.equals("com.obsalia.jordandev.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.obsalia.jordandev.extra.FILENAME");
            if ((filename == null || filename.length() == 0) && currentFile != null && currentFile.length() > 0) {
                filename = currentFile;
            }
            startLoad(filename);
        }

        // The result of download() is dropped; outcomes reach clients through the broadcasts.
        if (action.equals("com.obsalia.jordandev.AudioCache.action.DOWNLOAD")) {
            String key = intent.getStringExtra("com.obsalia.jordandev.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.obsalia.jordandev.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.obsalia.jordandev.extra.AUTOPLAY", false);
            PendingIntent autoplay_intent = intent.getParcelableExtra("com.obsalia.jordandev.extra.AUTOPLAY_INTENT");
            download(key, overwrite, autoplay, autoplay_intent);
        }

        if (action.equals("com.obsalia.jordandev.AudioCache.action.DELETE")) {
            String key = intent.getStringExtra("com.obsalia.jordandev.extra.FROM_URI");
            deleteCachedFile(key);
        }

        // START_NOT_STICKY means the system does not restart the service after killing it unless
        // new start intents are pending.
        return Service.START_NOT_STICKY;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the system call onRebind for clients that bind again later.
        return true;
    }

    @Override
    public void onTaskRemoved(Intent intent) {
        super.onTaskRemoved(intent);
    }

    @Override
    public void onDestroy() {
        // Receivers are unregistered first, so no result can reach the map after it is cleared
        // below.
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFile = "";
        }
        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFile = "";
        }
        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // A dirty map is registered and handed to the saver here, and the static registry keeps it
        // reachable after the field is cleared.
        saveIfChanged();
        // The listeners are detached only after the save has been started.
        if (cache != null) {
            cache.statusListener = null;
            cache.deleteListener = null;
        }
        cache = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Strictly greater, so a change and a save in the same millisecond count as saved. With both
     * at 0 at start, there are no changes.
     */
    private boolean hasChanges() {
        return lastChangeTime > lastSaveTime;
    }
}
