/*
 * Drives the audio cache service under Robolectric: starting it, reaching it through its binder,
 * and sending it action intents named by the ACTION prefix plus a verb. Each test builds the
 * service, seeds entries straight through the cache map and the service's setters, subscribes to
 * the BROADCAST actions it expects, and only then sends the intent. The results are read back from
 * broadcast extras and from item state. cachedFile backs a key with a real empty file in the cache
 * directory, so the delete, eviction and already-cached paths act on disk.
 */
package com.obsalia.jordandev;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest extends ServiceTestCase {

    /**
     * These prefixes are reused by AudioCacheWorkersTest through static imports, so the action,
     * broadcast and extra names stay the same in both suites.
     */
    static final String ACTION = "com.obsalia.jordandev.AudioCache.action.";
    static final String BROADCAST = "com.obsalia.jordandev.AudioCache.broadcast.";
    static final String EXTRA = "com.obsalia.jordandev.extra.";
    /**
     * Only used as a cache key in this suite; no test here runs a downloader against it.
     */
    private static final String KEY = "http://music.test/songs/first.mp3";

    /**
     * Runs one start command with startId 1, so later onStartCommand calls in a test pass 2, 3 and
     * so on to stay distinct.
     */
    static AudioCacheService start(String action) {
        return Robolectric.buildService(AudioCacheService.class, new Intent(ACTION + action))
                .create().startCommand(0, 1).get();
    }

    private static File cachedFile(AudioCacheService service, String key, String fileName) throws IOException {
        // The file name must be set before getItemPath, since an item without one yields an empty
        // path, and new File("") has no parent for mkdirs.
        service.cache.setFileName(key, fileName);
        service.setItemCached(key, true);
        File file = new File(service.getItemPath(key));
        // The cache directory may not exist yet in a fresh Robolectric sandbox, so it is created
        // before the file.
        file.getParentFile().mkdirs();
        // Asserting true also proves no earlier test left a file under that name.
        assertTrue(file.createNewFile());
        return file;
    }

    /**
     * Checks that START creates the "audio_cache" notification channel and hooks up the receiver
     * that turns a FileDownloader DOWNLOADING broadcast into the cache's own broadcast and a
     * status change.
     */
    @Test
    public void startCreatesChannelAndRegistersReceivers() {
        AudioCacheService service = start("START");
        NotificationManager notifications = context.getSystemService(NotificationManager.class);
        assertNotNull(notifications.getNotificationChannel("audio_cache"));

        listen(BROADCAST + "DOWNLOADING");
        // Seeds the item as QUEUED so that the move to DOWNLOADING is seen on an existing entry.
        service.setItemStatus(KEY, CacheItem.ItemStatus.QUEUED);
        // Sent on the local broadcast manager under the downloader's action name, standing in for
        // a real download reporting in.
        LocalBroadcastManager.getInstance(context).sendBroadcast(
                new Intent("com.obsalia.jordandev.FileDownloader.broadcast.DOWNLOADING").putExtra(EXTRA + "FROM_URI", KEY));
        assertEquals(KEY, await(BROADCAST + "DOWNLOADING").getStringExtra(EXTRA + "FROM_URI"));
        assertEquals(CacheItem.ItemStatus.DOWNLOADING, service.getItem(KEY).status);
    }

    @Test
    @SuppressWarnings("unchecked")
    public void boundCallerSetsItemsAndEveryStatusIsBroadcast() {
        // Built without a start command, so only onCreate has run when the caller binds.
        AudioCacheService created = Robolectric.buildService(AudioCacheService.class).create().get();
        AudioCacheService service = ((ServiceBinder<AudioCacheService>) created.onBind(new Intent())).getService();
        listen(BROADCAST + "STATUS_CHANGE");

        // Four calls change state, but only the first two STATUS_CHANGE broadcasts are read, and
        // they arrive in call order.
        service.setItemStatus("a", CacheItem.ItemStatus.QUEUED);
        service.setItemProgressStatus("b", 40, CacheItem.ItemStatus.DOWNLOADING);
        service.setItemProgress("a", 10);
        service.setItemCached("a", true);

        Intent first = await(BROADCAST + "STATUS_CHANGE");
        assertEquals("a", first.getStringExtra(EXTRA + "FILE"));
        assertEquals("QUEUED", first.getStringExtra(EXTRA + "STATUS"));
        Intent second = await(BROADCAST + "STATUS_CHANGE");
        assertEquals("b", second.getStringExtra(EXTRA + "FILE"));
        assertEquals("DOWNLOADING", second.getStringExtra(EXTRA + "STATUS"));
        // b exists because setItemProgressStatus created it; c was never touched.
        assertTrue(service.containsItem("b"));
        assertFalse(service.containsItem("c"));
        assertTrue(service.isCached("a"));
        assertFalse(service.isCached("b"));
        assertEquals(10, service.getItem("a").progress);
        assertEquals(40, service.getItem("b").progress);

        // The file name is set directly on the cache map, bypassing any download.
        service.cache.setFileName("a", "a.mp3");
        assertEquals("a.mp3", service.getItemFileName("a"));
        // The path is the cache directory joined with the stored file name.
        assertEquals(new File(service.getCacheDirectory(), "a.mp3").getPath(), service.getItemPath("a"));
        // b has progress but no file name, so its path is empty rather than the bare directory.
        assertEquals("", service.getItemPath("b"));
    }

    /**
     * A DOWNLOAD for a key already marked cached with a file on disk answers from the cache: it
     * reports the existing path and READY, starts no downloader service and posts no foreground
     * notification.
     */
    @Test
    public void cachedFileIsNotFetchedAgain() throws IOException {
        AudioCacheService service = start("START");
        File file = cachedFile(service, KEY, "first.mp3");
        listen(BROADCAST + "ALREADY_IN_CACHE", BROADCAST + "STATUS_CHANGE");

        // startId 2 because start already used 1.
        service.onStartCommand(new Intent(ACTION + "DOWNLOAD").putExtra(EXTRA + "FROM_URI", KEY), 0, 2);

        assertEquals(file.getPath(), await(BROADCAST + "ALREADY_IN_CACHE").getStringExtra(EXTRA + "TO_PATH"));
        assertEquals("READY", await(BROADCAST + "STATUS_CHANGE").getStringExtra(EXTRA + "STATUS"));
        assertNull(shadowOf(context).getNextStartedService());
        assertNull(shadowOf(service).getLastForegroundNotification());
    }

    /**
     * Both entry points reject a missing key by returning false before queueing work or going to
     * the foreground.
     */
    @Test
    public void emptyKeyIsRefused() {
        AudioCacheService service = start("START");
        assertFalse(service.download("", false, false, null));
        assertFalse(service.downloadFile(null));
        assertNull(shadowOf(context).getNextStartedService());
        assertNull(shadowOf(service).getLastForegroundNotification());
    }

    /**
     * One delete succeeds on a plain file. The other fails because the cached path is a non-empty
     * directory, so the service reports the failure and keeps the entry marked cached.
     */
    @Test
    public void deleteRemovesTheFileOrReportsWhyNot() throws IOException {
        AudioCacheService service = start("START");
        File file = cachedFile(service, KEY, "first.mp3");
        File folder = cachedFile(service, "folder", "folder");
        // The empty file made by cachedFile is swapped for a directory of the same name.
        folder.delete();
        // mkdirs creates both folder and a subdirectory named inside.mp3, which makes folder
        // non-empty so File.delete on it fails.
        assertTrue(new File(folder, "inside.mp3").mkdirs());
        listen(BROADCAST + "DELETED", BROADCAST + "ERROR");

        service.onStartCommand(new Intent(ACTION + "DELETE").putExtra(EXTRA + "FROM_URI", KEY), 0, 2);
        Intent deleted = await(BROADCAST + "DELETED");
        assertEquals(KEY, deleted.getStringExtra(EXTRA + "FROM_URI"));
        assertFalse(file.exists());
        assertFalse(service.isCached(KEY));

        service.onStartCommand(new Intent(ACTION + "DELETE").putExtra(EXTRA + "FROM_URI", "folder"), 0, 3);
        assertEquals(context.getString(R.string.unable_to_delete_file, folder.getPath()),
                await(BROADCAST + "ERROR").getStringExtra(EXTRA + "ERROR_MESSAGE"));
        assertTrue(service.isCached("folder"));
    }

    /**
     * Key 0 is cached first, then capacity more keys are added, giving capacity + 1 entries. The
     * oldest entry, 0, is evicted, its file deleted and its path broadcast.
     */
    @Test
    public void oldestItemIsPushedOutPastCapacity() throws IOException {
        AudioCacheService service = start("START");
        File oldest = cachedFile(service, "0", "oldest.mp3");
        listen(BROADCAST + "DELETED");

        for (int i = 1; i <= AudioCacheService.getCacheCapacity(); i++) {
            // These entries are not cached and have no files, yet they still count toward
            // capacity.
            service.setItemCached(String.valueOf(i), false);
        }

        assertEquals(oldest.getPath(), await(BROADCAST + "DELETED").getStringExtra(EXTRA + "TO_PATH"));
        assertFalse(oldest.exists());
        assertFalse(service.containsItem("0"));
        assertTrue(service.containsItem("1"));
    }
}
