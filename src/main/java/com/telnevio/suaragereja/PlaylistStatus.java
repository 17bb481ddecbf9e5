package com.telnevio.suaragereja;

/**
 * Where the playlist manager's work on the shared playlist stands.
 */
public enum PlaylistStatus {
    /**
     * Default when no status has been stored yet.
     */
    UNKNOWN,
    LOADING,
    FRESH,
    STALE,
    NOT_FOUND,
    ERROR_LOADING,
    CANCELLED_LOADING,
    /**
     * The status queries count this as both loading and saving.
     */
    EXPANDING,
    EXPANDED,
    ERROR_EXPANDING,
    CANCELLED_EXPANDING,
    SAVING,
    SAVED,
    ERROR_SAVING
}
