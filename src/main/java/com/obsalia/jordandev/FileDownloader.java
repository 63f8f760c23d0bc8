/*
 * Downloads one URL to a local path on the service's worker thread and reports progress by local
 * broadcast. It rejects error responses and unwanted content types before it opens the destination
 * file, then streams the body in 8 KB chunks. Every failure, including a missing or malformed URL,
 * ends in a single ERROR broadcast carrying the exception text. The connection is disconnected on
 * every path.
 */
package com.obsalia.jordandev;

import android.app.IntentService;
import android.content.Intent;
import android.os.SystemClock;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

/**
 * <p>
 * Fetches FROM_URI over HTTP into TO_PATH, replacing what is there. Broadcasts DOWNLOADING,
 * PROGRESS (PROGRESS_BYTES, TOTAL_BYTES), then DOWNLOADED or ERROR (ERROR_MESSAGE), each with
 * every extra of the request.
 */
public class FileDownloader extends IntentService {

    private static final String BROADCAST_PREFIX = "com.obsalia.jordandev.FileDownloader.broadcast.";

    // PROGRESS is broadcast at most this often, and once the last byte is in.
    private static final long PROGRESS_INTERVAL_MILLIS = 500;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        HttpURLConnection connection = null;
        try {
            // A missing or malformed FROM_URI fails here and goes straight to the ERROR broadcast.
            connection = (HttpURLConnection) new URL(intent.getStringExtra("com.obsalia.jordandev.extra.FROM_URI")).openConnection();
            String accept = intent.getStringExtra("com.obsalia.jordandev.extra.ACCEPT_HEADER");
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            // getResponseCode sends the request. Codes from 400 up count as failures; any lower
            // code goes on to be saved.
            int code = connection.getResponseCode();
            if (code >= 400) {
                throw new IOException("HTTP " + code + " " + connection.getResponseMessage());
            }
            String type = connection.getContentType();
            ArrayList<String> unacceptable = intent.getStringArrayListExtra("com.obsalia.jordandev.extra.UNACCEPTABLE_MIME_TYPES");
            // Only the media type before any parameters is compared, trimmed and lowercased.
            // Example: "audio/MPEG; charset=x" is checked as audio/mpeg, so the list must hold
            // lowercase types.
            if (type != null && unacceptable != null && unacceptable.contains(type.split(";")[0].trim().toLowerCase())) {
                throw new IOException("Unacceptable content type " + type);
            }
            // getContentLength is -1 when the length is unknown. In that case done never equals
            // total, and PROGRESS comes only on the timer.
            long total = connection.getContentLength();
            AudioCacheSaver.broadcast(this, BROADCAST_PREFIX + "DOWNLOADING", intent);
            try (InputStream in = connection.getInputStream();
                 OutputStream out = new FileOutputStream(intent.getStringExtra("com.obsalia.jordandev.extra.TO_PATH"))) {
                byte[] buffer = new byte[8192];
                long done = 0;
                // nextProgress starts at 0, so the first chunk always triggers a PROGRESS
                // broadcast.
                long nextProgress = 0;
                int read;
                while ((read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                    done += read;
                    // Example: 20,000 bytes arriving as 8,192, 8,192 and 3,616. The first chunk
                    // reports at once, the second only if 500 ms have passed, and the third
                    // always, since done then equals total.
                    if (done == total || SystemClock.uptimeMillis() >= nextProgress) {
                        nextProgress = SystemClock.uptimeMillis() + PROGRESS_INTERVAL_MILLIS;
                        // A copy of the request is used, so the progress extras never land on the
                        // original intent that the later broadcasts reuse.
                        AudioCacheSaver.broadcast(this, BROADCAST_PREFIX + "PROGRESS", new Intent(intent)
                                .putExtra("com.obsalia.jordandev.extra.PROGRESS_BYTES", done)
                                .putExtra("com.obsalia.jordandev.extra.TOTAL_BYTES", total));
                    }
                }
            }
            AudioCacheSaver.broadcast(this, BROADCAST_PREFIX + "DOWNLOADED", intent);
        } catch (IOException | RuntimeException e) {
            // e.toString() gives the exception's class name followed by its message.
            AudioCacheSaver.broadcast(this, BROADCAST_PREFIX + "ERROR", new Intent(intent)
                    .putExtra("com.obsalia.jordandev.extra.ERROR_MESSAGE", e.toString()));
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
