/*
 * Keeps the last playlist handed over by PlaylistManager, whether just loaded or just expanded.
 * Each call replaces the previous one. The field is volatile because the calls come from the
 * manager's worker thread.
 */
package com.obsalia.jordandev;

/**
 * <p>
 * Stand-in for the audio player, which is not part of this code: it only keeps the playlist that
 * the player plays, as the playlist manager hands it on.
 */
public final class AudioService {

    private static volatile Playlist playlist;

    private AudioService() {
    }

    static void onPlaylistLoaded(Playlist loaded) {
        playlist = loaded;
    }

    static void onPlaylistExpanded(Playlist expanded) {
        playlist = expanded;
    }
}
