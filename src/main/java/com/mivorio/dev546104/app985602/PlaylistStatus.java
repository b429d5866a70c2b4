/*
 * Because the preferences hold each constant's name, renaming a constant makes stored values no
 * longer match any constant.
 */
package com.mivorio.dev546104.app985602;

/**
 * The state of a playlist manager's work, stored by name in its preferences.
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
