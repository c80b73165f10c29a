package com.mivorio.dev531981.app579990;

/**
 * The state of a station's PlaylistManager. The managers store it by name in their shared
 * preferences and send it in their broadcasts, so the names must not change.
 */
public enum PlaylistStatus {
    /**
     * Removing a constant breaks stored names the same way renaming one does.
     */
    UNKNOWN,
    LOADING,
    FRESH,
    STALE,
    NOT_FOUND,
    ERROR_LOADING,
    CANCELLED_LOADING,
    EXPANDING,
    EXPANDED,
    ERROR_EXPANDING,
    CANCELLED_EXPANDING,
    SAVING,
    SAVED,
    ERROR_SAVING
}
