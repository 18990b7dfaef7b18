package com.dalvito.ghalinewsongs;

/**
 * What a playlist manager is doing or last did: loading a saved playlist (and whether it was
 * fresh, stale, missing, unreadable or cancelled), expanding one, or saving one.
 */
public enum PlaylistStatus {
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
