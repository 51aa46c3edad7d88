/*
 * These are the states of loading, expanding and saving a playlist. They are stored by name(), so
 * renaming a constant changes what is stored.
 */
package net.mivorio.dev260045.app408352;

/**
 * State of a playlist manager's last request, stored in its preferences and broadcasts by name().
 */
public enum PlaylistStatus {
    UNKNOWN, LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
    EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING, SAVING, SAVED, ERROR_SAVING
}
