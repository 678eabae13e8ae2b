/*
 * Lists the states a playlist manager's request can be in, grouped by the loading, expanding and
 * saving steps, each with its running and failed outcomes.
 */
package com.lorrerel.fahd_arif2020;

/**
 * State of a playlist manager's last request. The names are stored in preferences and sent in
 * broadcasts, so renaming a constant breaks stored values.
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
