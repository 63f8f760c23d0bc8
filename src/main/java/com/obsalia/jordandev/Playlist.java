/*
 * Models a playlist and its tracks, with cancellable tasks that read and write it as JSON in the
 * app's private storage or build it from parallel arrays. FileStore reads into a fresh Playlist,
 * which the public constructor then copies out, and it writes a given playlist back. Expander adds
 * tracks one at a time and copies its metadata fields in at build time. Both tasks share a
 * volatile state field, so another thread can cancel them between steps and see how they ended.
 */
package com.obsalia.jordandev;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * <p>
 * A playlist and its tracks. Playlist files live in the app's files folder, as JSON.
 */
public class Playlist {

    /**
     * Immutable. Any field may be null when the JSON lacked it.
     */
    public static final class Track {
        public final String file;
        public final String title;
        public final String description;
        public final String type;

        Track(String file, String title, String description, String type) {
            this.file = file;
            this.title = title;
            this.description = description;
            this.type = type;
        }
    }

    public String id;
    public String name;
    public String author;
    public String artwork;
    public String category;
    public String copyright;
    public final List<Track> tracks = new ArrayList<>();

    /**
     * Private, so outside code gets a playlist only through a FileStore or an Expander.
     */
    private Playlist() {
    }

    /**
     * The playlist that the store has loaded.
     */
    public Playlist(FileStore store, Context context) {
        // The store must hold a playlist, as it does after a successful load or when it was built
        // with one; otherwise loaded is null.
        Playlist loaded = store.playlist;
        id = loaded.id;
        name = loaded.name;
        author = loaded.author;
        artwork = loaded.artwork;
        category = loaded.category;
        copyright = loaded.copyright;
        // The list is copied but the Track objects are shared. They are immutable, so later
        // changes to one list do not reach the other.
        tracks.addAll(loaded.tracks);
    }

    /**
     * Work that can be cancelled from another thread.
     */
    abstract static class Task {

        public enum State {
            PENDING, RUNNING, CANCELLED, FAILED, FINISHED
        }

        /**
         * Volatile, so a cancel from another thread is seen at the worker's next check.
         */
        public volatile State state = State.PENDING;

        public void cancel() {
            // Cancel only sets the state. A running task stops at its next isCancelled check.
            state = State.CANCELLED;
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }
    }

    /**
     * Loads a playlist from a file, or saves one to a file.
     */
    public static class FileStore extends Task {

        /**
         * When the loaded file was saved, in milliseconds since the epoch.
         */
        public long timestamp;

        private Playlist playlist;

        public FileStore() {
        }

        public FileStore(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Throws FileNotFoundException for a missing file and IOException for a failed read; a file
         * it can't make sense of leaves it FAILED.
         */
        public void load(Context context, String filename) throws IOException {
            // RUNNING lets PlaylistManager.onDestroy recognise a load in progress and cancel it.
            state = State.RUNNING;
            StringBuilder text = new StringBuilder();
            try (Reader reader = new InputStreamReader(context.openFileInput(filename), StandardCharsets.UTF_8)) {
                char[] buffer = new char[4096];
                // Cancellation is checked after each read of up to 4096 characters. Returning
                // early leaves the state CANCELLED and skips parsing.
                for (int read; (read = reader.read(buffer)) != -1; ) {
                    if (isCancelled()) {
                        return;
                    }
                    text.append(buffer, 0, read);
                }
            }
            try {
                // Parsing starts only after the whole file has been read. id and tracks are
                // required, and any other missing field becomes null.
                JSONObject json = new JSONObject(text.toString());
                playlist = new Playlist();
                playlist.id = json.getString("id");
                playlist.name = json.optString("name", null);
                playlist.author = json.optString("author", null);
                playlist.artwork = json.optString("artwork", null);
                playlist.category = json.optString("category", null);
                playlist.copyright = json.optString("copyright", null);
                JSONArray tracks = json.getJSONArray("tracks");
                for (int i = 0; i < tracks.length(); i++) {
                    JSONObject track = tracks.getJSONObject(i);
                    playlist.tracks.add(new Track(track.optString("file", null), track.optString("title", null),
                            track.optString("description", null), track.optString("type", null)));
                }
                // lastModified gives milliseconds since the epoch, the same scale as
                // System.currentTimeMillis, so PlaylistManager can subtract one from the other.
                timestamp = context.getFileStreamPath(filename).lastModified();
                state = State.FINISHED;
            } catch (JSONException e) {
                // Bad JSON is reported through state, not by an exception, so callers must check
                // state after load returns.
                state = State.FAILED;
            }
        }

        public void save(Context context, String filename) throws IOException {
            state = State.RUNNING;
            try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                JSONArray tracks = new JSONArray();
                for (Track track : playlist.tracks) {
                    tracks.put(new JSONObject().put("file", track.file).put("title", track.title)
                            .put("description", track.description).put("type", track.type));
                }
                // JSONObject.put with a null value leaves the key out, so null optional fields are
                // absent from the file and load reads them back as null.
                JSONObject json = new JSONObject().put("id", playlist.id).put("name", playlist.name)
                        .put("author", playlist.author).put("artwork", playlist.artwork)
                        .put("category", playlist.category).put("copyright", playlist.copyright)
                        .put("tracks", tracks);
                out.write(json.toString().getBytes(StandardCharsets.UTF_8));
            } catch (JSONException e) {
                state = State.FAILED;
                // FAILED is set first, then the JSON error is rethrown as IOException, so callers
                // handle a single exception type.
                throw new IOException(e);
            }
            // Reached only when the write completed without throwing.
            state = State.FINISHED;
        }
    }

    /**
     * Builds a playlist of the given id and name with a track for each entry of the arrays.
     */
    public static class Expander extends Task {

        public String author;
        public String artwork;
        public String category;
        public String copyright;

        private final Playlist playlist = new Playlist();

        /**
         * Metadata other than id and name is set through the public fields and copied in by build.
         */
        public Expander(String id, String name) {
            playlist.id = id;
            playlist.name = name;
        }

        public Expander expand(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            state = State.RUNNING;
            // Every array must be at least as long as files; entries past its length are ignored.
            // A cancel stops the loop and keeps the tracks added so far.
            for (int i = 0; i < files.length && !isCancelled(); i++) {
                playlist.tracks.add(new Track(files[i], titles[i], descriptions[i], trackTypes[i]));
            }
            // A cancelled expand keeps the state CANCELLED, so callers can tell it apart from a
            // finished one.
            if (!isCancelled()) {
                state = State.FINISHED;
            }
            return this;
        }

        /**
         * build can be called any number of times. It returns the same Playlist object each time,
         * updated with the current field values.
         */
        public Playlist build() {
            playlist.author = author;
            playlist.artwork = artwork;
            playlist.category = category;
            playlist.copyright = copyright;
            return playlist;
        }
    }
}
