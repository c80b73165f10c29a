package com.mivorio.dev531981.app579990;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Plays the stations' playlists. So far only what the PlaylistManagers need: the playback states
 * and the hooks they call when a playlist was loaded or expanded.
 */
public class AudioService extends Service {

    public enum PlaybackState { Stopped, Preparing, Playing, Paused }

    /** The playlist the last hook was given. */
    static volatile Playlist lastPlaylist;

    /** The service while it runs. */
    private static volatile AudioService running;

    private volatile Playlist playlist;

    @Override
    public void onCreate() {
        super.onCreate();
        running = this;
    }

    @Override
    public void onDestroy() {
        running = null;
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    /** A manager read the playlist from its file: the running service takes it if it plays the same playlist. */
    static void onPlaylistLoaded(Playlist playlist) {
        lastPlaylist = playlist;
        AudioService service = running;
        if (service != null && playlist != null && playlist.isSamePlaylist(service.playlist)) {
            service.setPlaylist(playlist);
        }
    }

    /** A manager is about to replace this playlist (as it was before expanding) with its expanded copy. */
    static void onPlaylistExpanded(Playlist playlist) {
        lastPlaylist = playlist;
    }
}
