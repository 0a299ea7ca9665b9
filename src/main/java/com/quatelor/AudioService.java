/*
 * Static holder of the latest playlist; loading and expanding both replace it, and the last call
 * wins.
 */
package com.quatelor;

/**
 * Receives the playlist the PlaylistManager has loaded or expanded. Playback is not part of this
 * code.
 */
final class AudioService {
    static Playlist playlist;

    static void onPlaylistLoaded(Playlist loaded) {
        playlist = loaded;
    }

    static void onPlaylistExpanded(Playlist expanded) {
        playlist = expanded;
    }
}
