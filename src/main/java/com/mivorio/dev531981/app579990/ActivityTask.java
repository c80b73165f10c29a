package com.mivorio.dev531981.app579990;

/**
 * What a station keeps in its field for the work it relies on outside itself: the audio cache
 * service is one. The stations' other names for it (LocalActivityTask, CacheLoader, CacheTask)
 * are to be pointed here.
 */
public interface ActivityTask {
}
