package com.mivorio.dev531981.app579990;

/**
 * The audio cache's record of one track, kept under its URI in an AudioCacheMap: where its
 * downloaded file lies and what is happening to it.
 */
public class CacheItem {

    /** What is happening to a cached track: its download, or its playback once it is there. */
    public enum CacheState {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, READY, PLAYING, STREAMING, STOPPED, PAUSED
    }

    /**
     * A new record starts NONE, unlocked, with no file name and progress 0.
     */
    public CacheState state = CacheState.NONE;

    /** The file is downloaded and kept (AudioCacheService.setLocked). */
    public boolean locked;

    /** The file's name in the cache directory, or null while there is none. */
    public String fileName;

    /** Where playback of the track got to, set by AudioCacheService.setProgress. */
    public int progress;

    /** A new record of nothing: state NONE, no file. */
    static CacheItem empty() {
        // Each call makes a separate record, so changing one item never changes another.
        return new CacheItem();
    }
}
