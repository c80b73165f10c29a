package com.mivorio.dev531981.app579990;

/** Told when the state of a track in an AudioCacheMap changes. */
public interface StatusListener {
    /**
     * fromUri names the track whose state changed, and status is the state it has now.
     */
    void onStatusChanged(String fromUri, CacheItem.CacheState status);
}
