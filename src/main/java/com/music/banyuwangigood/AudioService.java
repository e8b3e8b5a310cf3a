package com.music.banyuwangigood;

/**
 * Stand-in for the app's player, which is not part of this code: it only keeps the playlist that
 * Audio473641_PlaylistManager hands it as the current playlist. It plays nothing.
 */
public final class AudioService {
    /**
     * Volatile so a playlist set on a worker thread is seen by other threads.
     */
    static volatile Playlist currentPlaylist;

    private AudioService() {
    }

    public static void onPlaylistLoaded(Playlist playlist) {
        currentPlaylist = playlist;
    }

    public static void onPlaylistExpanded(Playlist playlist) {
        currentPlaylist = playlist;
    }
}
