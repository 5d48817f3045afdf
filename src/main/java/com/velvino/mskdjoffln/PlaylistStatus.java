/*
 * The stages a playlist manager reports for loading, expanding and saving, each with its outcomes,
 * plus UNKNOWN and STALE.
 */
package com.velvino.mskdjoffln;

/**
 * Status of the playlist managers, stored by name in their shared preferences.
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
