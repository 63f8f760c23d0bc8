/*
 * Exercises the workers the cache service hands jobs to: FileDownloader fetching over HTTP,
 * AudioCacheSaver and AudioCacheLoader writing and reading cache maps, and AudioCacheUpdater
 * recording a finished download. A loopback HttpServer answers every path with that path's own
 * bytes, so each downloaded file's content and length are known in advance. Queued workers are
 * advanced one class at a time with runNext, so a test can change state, such as switching caches,
 * between queueing a job and running it.
 */
package com.obsalia.jordandev;

import static com.obsalia.jordandev.AudioCacheServiceTest.ACTION;
import static com.obsalia.jordandev.AudioCacheServiceTest.BROADCAST;
import static com.obsalia.jordandev.AudioCacheServiceTest.EXTRA;
import static com.obsalia.jordandev.AudioCacheServiceTest.start;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheWorkersTest extends ServiceTestCase {

    private HttpServer server;
    /**
     * Written by the server's handler thread and read by the test thread, so it is volatile. It
     * holds only the Accept header of the most recent request.
     */
    private volatile String acceptHeader;

    @Before
    public void startServer() throws IOException {
        // Serves each path's own text as audio, .html as a page and /missing as not found.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            // For example, "/music/first.mp3" gives a 16-byte body.
            byte[] body = path.getBytes(StandardCharsets.UTF_8);
            acceptHeader = exchange.getRequestHeaders().getFirst("Accept");
            exchange.getResponseHeaders().set("Content-Type", path.endsWith(".html") ? "text/html; charset=utf-8" : "audio/mpeg");
            // A /missing path still sends its body, but with status 404.
            exchange.sendResponseHeaders(path.startsWith("/missing") ? 404 : 200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
    }

    @After
    public void stopServer() {
        // A delay of 0 closes the server at once, so the next test gets a fresh port.
        server.stop(0);
    }

    private String url(String path) {
        // Uses the port actually bound, since it was chosen at start.
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    private static Intent download(String key) {
        return new Intent(ACTION + "DOWNLOAD").putExtra(EXTRA + "FROM_URI", key);
    }

    /**
     * Queues two downloads, the first with autoplay, then runs them one at a time. The foreground
     * notification must stay up while the second is still queued and go down only after it
     * finishes.
     */
    @Test
    public void downloadsFetchFilesIntoTheCache() throws IOException {
        AudioCacheService service = start("START");
        String first = url("/music/first.mp3");
        String second = url("/music/second.mp3");
        PendingIntent autoplay = PendingIntent.getBroadcast(context, 0, new Intent("test.PLAY"), PendingIntent.FLAG_IMMUTABLE);
        listen(BROADCAST + "DOWNLOADING", BROADCAST + "DOWNLOADED");

        service.onStartCommand(download(first).putExtra(EXTRA + "AUTOPLAY", true).putExtra(EXTRA + "AUTOPLAY_INTENT", autoplay), 0, 2);
        service.onStartCommand(download(second), 0, 3);
        // Nothing is fetched until a FileDownloader runs, so the first item is still QUEUED.
        assertEquals(CacheItem.ItemStatus.QUEUED, service.getItem(first).status);

        runNext(FileDownloader.class);
        assertEquals(first, await(BROADCAST + "DOWNLOADING").getStringExtra(EXTRA + "FROM_URI"));
        assertEquals(service.getItemPath(first), await(BROADCAST + "DOWNLOADED").getStringExtra(EXTRA + "TO_PATH"));
        // The downloader asks the server for audio only.
        assertEquals("audio/*", acceptHeader);
        // The autoplay PendingIntent fires as the first broadcast sent from the context.
        assertEquals("test.PLAY", shadowOf(context).getBroadcastIntents().get(0).getAction());
        Notification progress = shadowOf(context.getSystemService(NotificationManager.class)).getNotification(R.id.audio_download_notification);
        // Progress equals the body length, which here is the path length, 16 bytes.
        assertEquals("/music/first.mp3".length(), progress.extras.getInt(Notification.EXTRA_PROGRESS));
        assertFalse(shadowOf(service).isForegroundStopped());

        runNext(FileDownloader.class);
        assertEquals(second, await(BROADCAST + "DOWNLOADED").getStringExtra(EXTRA + "FROM_URI"));
        for (String key : new String[] {first, second}) {
            assertTrue(service.isCached(key));
            assertEquals(CacheItem.ItemStatus.DOWNLOADED, service.getItem(key).status);
            assertTrue(service.getItemFileName(key).endsWith(".mp3"));
            // Each file holds exactly the URL's path, which is what the server echoed.
            assertArrayEquals(key.substring(key.indexOf("/music")).getBytes(StandardCharsets.UTF_8),
                    Files.readAllBytes(new File(service.getItemPath(key)).toPath()));
        }
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    /**
     * A text/html response and a 404 each end in ERROR, with the content type or status code in
     * the message, and leave the key uncached.
     */
    @Test
    public void pagesAndHttpErrorsEndInError() {
        AudioCacheService service = start("START");
        listen(BROADCAST + "ERROR");

        for (String path : new String[] {"/page.html", "/missing.mp3"}) {
            service.onStartCommand(download(url(path)), 0, 2);
            runNext(FileDownloader.class);
            String message = await(BROADCAST + "ERROR").getStringExtra(EXTRA + "ERROR_MESSAGE");
            assertTrue(message, message.contains(path.endsWith(".html") ? "text/html" : "404"));
            assertEquals(CacheItem.ItemStatus.ERROR, service.getItem(url(path)).status);
            assertFalse(service.isCached(url(path)));
        }
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    /**
     * A cache saved by one service is read back by a new one and merged with an item added to it
     * before the loader runs. A missing file reports ERROR.
     */
    @Test
    public void savedCacheIsLoadedAndMergedInANewService() {
        AudioCacheService first = start("START");
        first.setItemCached("a", true);
        first.setItemStatus("a", CacheItem.ItemStatus.DOWNLOADED);
        listen(BROADCAST + "SAVED", BROADCAST + "LOADED", BROADCAST + "ERROR");

        first.onStartCommand(new Intent(ACTION + "SAVE_CACHE").putExtra(EXTRA + "FILENAME", "music.cache"), 0, 2);
        runNext(AudioCacheSaver.class);
        assertEquals("music.cache", await(BROADCAST + "SAVED").getStringExtra(EXTRA + "FILENAME"));
        // Destroying the first service leaves only the saved file to carry the entries over.
        first.onDestroy();

        // Registers no map under the name, so the switch must read the file through a queued
        // loader.
        AudioCacheService.registerCache("music.cache", null);
        AudioCacheService second = start("START");
        second.switchToCache("music.cache", true);
        // b is added after the switch but before the loader runs; it survives the merge next to
        // the loaded a.
        second.setItemStatus("b", CacheItem.ItemStatus.QUEUED);
        runNext(AudioCacheLoader.class);
        assertEquals("music.cache", await(BROADCAST + "LOADED").getStringExtra(EXTRA + "FILENAME"));
        assertTrue(second.isCached("a"));
        assertEquals(CacheItem.ItemStatus.DOWNLOADED, second.getItem("a").status);
        assertEquals(CacheItem.ItemStatus.QUEUED, second.getItem("b").status);

        second.onStartCommand(new Intent(ACTION + "LOAD_CACHE").putExtra(EXTRA + "FILENAME", "missing.cache"), 0, 2);
        runNext(AudioCacheLoader.class);
        await(BROADCAST + "ERROR");
    }

    @Test
    public void anotherCacheFileIsMergedThenDeleted() throws IOException {
        // Writes a separate cache file holding a cached x without going through any service.
        AudioCacheMap other = new AudioCacheMap(AudioCacheService.getCacheCapacity(), null);
        other.setCached("x", true);
        other.save(context, "other.cache");
        AudioCacheService.registerCache("current.cache", new AudioCacheMap(AudioCacheService.getCacheCapacity(), null));
        AudioCacheService service = start("START");
        service.switchToCache("current.cache", false);
        service.setItemStatus("y", CacheItem.ItemStatus.QUEUED);
        listen(BROADCAST + "LOADED");

        // The loader is started directly with MERGE_AND_DELETE. It merges other.cache into the
        // current map, which keeps y, and then drops the other cache.
        Robolectric.buildService(AudioCacheLoader.class, new Intent()
                .putExtra(EXTRA + "FILENAME", "other.cache")
                .putExtra(EXTRA + "MERGE_AND_DELETE", true)).create().startCommand(0, 1);

        assertEquals("other.cache", await(BROADCAST + "LOADED").getStringExtra(EXTRA + "FILENAME"));
        assertTrue(service.isCached("x"));
        assertTrue(service.containsItem("y"));
        assertNull(AudioCacheService.getCache("other.cache"));
        // Polled because the file may still exist when LOADED arrives.
        await("other.cache deleted", () -> !context.getFileStreamPath("other.cache").exists());
        // The merged file is flagged as not found in the service's preferences.
        assertTrue(context.getSharedPreferences("AudioCacheService", 0).getBoolean("notfound_other.cache", false));
    }

    /**
     * A download queued while first.cache is current but finished after switching to second.cache
     * must be recorded in first.cache, which is then written to disk, and must not appear in the
     * current cache.
     */
    @Test
    public void downloadEndingAfterASwitchIsMarkedInItsOwnCache() {
        AudioCacheMap firstCache = new AudioCacheMap(AudioCacheService.getCacheCapacity(), null);
        AudioCacheService.registerCache("first.cache", firstCache);
        AudioCacheService.registerCache("second.cache", new AudioCacheMap(AudioCacheService.getCacheCapacity(), null));
        AudioCacheService service = start("START");
        service.switchToCache("first.cache", false);
        String key = url("/music/late.mp3");
        listen(BROADCAST + "DOWNLOADED");

        service.onStartCommand(download(key), 0, 2);
        service.switchToCache("second.cache", false);
        runNext(FileDownloader.class);
        runNext(AudioCacheUpdater.class);

        assertEquals(key, await(BROADCAST + "DOWNLOADED").getStringExtra(EXTRA + "FROM_URI"));
        assertTrue(firstCache.isCached(key));
        assertEquals(CacheItem.ItemStatus.DOWNLOADED, firstCache.getItem(key).status);
        assertTrue(context.getFileStreamPath("first.cache").exists());
        assertFalse(service.containsItem(key));
        assertTrue(shadowOf(service).isForegroundStopped());
    }
}
