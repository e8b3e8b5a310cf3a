package com.music.banyuwangigood;

/**
 * The state of Audio473641_PlaylistManager's last job, as it stores it and sends it in its
 * broadcasts.
 */
public enum PlaylistStatus {
    /**
     * What readStatus gives when no status has been stored yet.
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
