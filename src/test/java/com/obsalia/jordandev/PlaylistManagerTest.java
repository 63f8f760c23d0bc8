/*
 * Drives PlaylistManager with start intents and reads back its broadcasts, its static current
 * playlist and its load status. Each test clears the current playlist, subscribes to the five
 * result broadcasts, and sends intents with increasing start ids. Playlists are built in memory
 * with the expander, saved to app files and loaded back, so the saving and loading steps check
 * each other.
 */
package com.obsalia.jordandev;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.text.format.DateUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest extends ServiceTestCase {

    private static final String BROADCAST = PlaylistManager.BROADCAST_PREFIX;
    private static final String EXTRA = "com.example.player.PlaylistManager.extra.";

    private PlaylistManager service;
    private int startId;

    @Before
    public void createService() {
        // The current playlist is static and would otherwise leak from one test into the next.
        PlaylistManager.setCurrentPlaylist(null);
        service = Robolectric.buildService(PlaylistManager.class).create().get();
        listen(BROADCAST + "PLAYLIST_LOADED", BROADCAST + "PLAYLIST_NOT_LOADED", BROADCAST + "PLAYLIST_SAVED",
                BROADCAST + "PLAYLIST_EXPANDED", BROADCAST + "ERROR");
    }

    private void send(Intent intent) {
        // Each intent gets a new start id, as repeated starts would.
        service.onStartCommand(intent, 0, ++startId);
    }

    private Intent action(String name) {
        // An explicit intent on the manager class, with the action built from its prefix.
        return new Intent(PlaylistManager.getActionPrefix() + "action." + name, null,
                context, PlaylistManager.class);
    }

    /**
     * One track, so expanding from the resource arrays visibly changes the track count.
     */
    private static Playlist playlist(String id) {
        return new Playlist.Expander(id, "Songs of " + id)
                .expand(new String[] {"a.mp3"}, new String[] {"A"}, new String[] {"First"}, new String[] {"audio"})
                .build();
    }

    private String errorStatus() {
        return await(BROADCAST + "ERROR").getStringExtra(EXTRA + "STATUS");
    }

    @Test
    public void savedPlaylistIsLoadedAgain() {
        PlaylistManager.setCurrentPlaylist(playlist("p1"));

        // Saves the current playlist; it is then cleared, so the next load must come from the
        // file.
        send(action("SAVE").putExtra(EXTRA + "FILENAME", "p1.json"));
        assertEquals("p1.json", await(BROADCAST + "PLAYLIST_SAVED").getStringExtra(EXTRA + "FILENAME"));

        PlaylistManager.setCurrentPlaylist(null);
        send(PlaylistManager.createLoadIntent(context, "p1.json"));
        assertEquals("p1", await(BROADCAST + "PLAYLIST_LOADED").getStringExtra(EXTRA + "PLAYLIST_ID"));
        // A successful load leaves the status FRESH.
        assertEquals(PlaylistStatus.FRESH, PlaylistManager.loadStatus(context));
        Playlist loaded = PlaylistManager.getCurrentPlaylist();
        assertEquals("Songs of p1", loaded.name);
        assertEquals("First", loaded.tracks.get(0).description);
    }

    @Test
    public void currentPlaylistIsExpandedAndSaved() throws ReflectiveOperationException {
        Playlist playlist = playlist("p2");
        playlist.author = "Jordan";
        PlaylistManager.setCurrentPlaylist(playlist);

        // Expands from four parallel resource arrays, then saves because SAVE_AFTER_EXPANDING is
        // set with a file name.
        send(action("EXPAND")
                .putExtra(EXTRA + "FILES_RES_ID", R.array.playlist_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.playlist_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.playlist_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.playlist_track_types)
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true)
                .putExtra(EXTRA + "FILENAME", "p2.json"));

        assertEquals("p2", await(BROADCAST + "PLAYLIST_EXPANDED").getStringExtra(EXTRA + "PLAYLIST_ID"));
        await(BROADCAST + "PLAYLIST_SAVED");
        Playlist expanded = PlaylistManager.getCurrentPlaylist();
        String[] titles = context.getResources().getStringArray(R.array.playlist_titles);
        assertEquals(titles.length, expanded.tracks.size());
        assertEquals(titles[1], expanded.tracks.get(1).title);
        // The author set before expanding survives it.
        assertEquals("Jordan", expanded.author);
        assertTrue(context.getFileStreamPath("p2.json").exists());
        assertEquals(PlaylistStatus.SAVED, PlaylistManager.loadStatus(context));
        // The expanded playlist is the same instance placed in AudioService's static playlist
        // field, read here by reflection.
        Field played = AudioService.class.getDeclaredField("playlist");
        played.setAccessible(true);
        assertSame(expanded, played.get(null));
    }

    @Test
    public void staleMissingAndUnnamedFilesAreNotLoaded() throws IOException {
        new Playlist.FileStore(playlist("old")).save(context, "old.json");
        // Two days old against a one-day limit, so the load stops at STALE.
        context.getFileStreamPath("old.json").setLastModified(System.currentTimeMillis() - 2 * DateUtils.DAY_IN_MILLIS);

        send(PlaylistManager.createLoadIntent(context, "old.json")
                .putExtra(EXTRA + "MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS));
        assertEquals("STALE", await(BROADCAST + "PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));

        send(PlaylistManager.createLoadIntent(context, "none.json"));
        assertEquals("NOT_FOUND", await(BROADCAST + "PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));

        // An empty file name ends in an ERROR broadcast rather than NOT_LOADED.
        send(PlaylistManager.createLoadIntent(context, ""));
        assertEquals("ERROR_LOADING", errorStatus());
    }

    @Test
    public void unreadableFileIsNotLoaded() throws IOException {
        try (OutputStream out = context.openFileOutput("broken.json", 0)) {
            out.write("not a playlist".getBytes());
        }

        send(PlaylistManager.createLoadIntent(context, "broken.json"));
        // Unparseable contents are reported as not loaded with the status still LOADING.
        assertEquals("LOADING", await(BROADCAST + "PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));
    }

    @Test
    public void expandAndSaveNeedAPlaylistAndAName() {
        // EXPAND with no current playlist fails as ERROR_EXPANDING.
        send(action("EXPAND"));
        assertEquals("ERROR_EXPANDING", errorStatus());

        PlaylistManager.setCurrentPlaylist(playlist("p3"));
        // SAVE with a playlist but no FILENAME fails as ERROR_SAVING.
        send(action("SAVE"));
        assertEquals("ERROR_SAVING", errorStatus());
    }

    @Test
    public void cancelEndsQueuedLoadAndExpand() {
        PlaylistManager.setCurrentPlaylist(playlist("p4"));

        // CANCEL is sent before the load and the expand, yet both end cancelled, in the order they
        // were sent.
        send(action("CANCEL"));
        send(PlaylistManager.createLoadIntent(context, "p4.json"));
        send(action("EXPAND"));

        assertEquals("CANCELLED_LOADING", errorStatus());
        assertEquals("CANCELLED_EXPANDING", errorStatus());
        // After both are cancelled, none of the busy checks report work in progress.
        assertFalse(PlaylistManager.isLoadingOrExpanding(context));
        assertFalse(PlaylistManager.isSavingOrExpanding(context));
        assertFalse(PlaylistManager.isExpanding(context));
    }
}
