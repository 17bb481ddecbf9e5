package com.telnevio.suaragereja;

/**
 * The audio player's side of the playlist manager: it keeps the playlist the player is to play.
 * Playback itself is not part of this build.
 */
final class AudioService {
    /**
     * Volatile, so another thread sees the latest list. Whichever of loaded and expanded comes
     * last wins.
     */
    static volatile Playlist playlist;

    private AudioService() {
    }

    static void onPlaylistLoaded(Playlist loaded) {
        playlist = loaded;
    }

    static void onPlaylistExpanded(Playlist expanded) {
        playlist = expanded;
    }
}
