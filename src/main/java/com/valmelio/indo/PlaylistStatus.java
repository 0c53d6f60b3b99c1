/*
 * Lists every state a playlist request can be in. Loading and expanding each have an in-progress,
 * a finished, an error and a cancelled state, while saving has no cancelled state.
 */
package com.valmelio.indo;

/**
 * Progress of a playlist manager's last request. Stored in preferences and sent in broadcasts by
 * constant name, so the names must not change.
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
