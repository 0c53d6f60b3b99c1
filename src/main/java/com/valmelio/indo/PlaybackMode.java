/*
 * Constant names are persisted, so renaming one would stop stored preferences from matching.
 */
package com.valmelio.indo;

/**
 * How an episode plays when the user starts it without choosing: streamed from its address, or
 * downloaded to the cache first and played once the download ends. Stored by name under the
 * DEFAULT_PLAY_MODE preference.
 */
public enum PlaybackMode {
    STREAM,
    DOWNLOAD_AND_PLAY
}
