package com.mivorio.dev453956.app849486;

/**
 * How a web episode that is not cached yet is played. The names are stored in the default
 * preferences under "DEFAULT_PLAY_MODE" and must equal the entryValues of that ListPreference.
 */
public enum PlayMode {
    /**
     * Played straight from the network.
     */
    STREAM,
    /**
     * Downloaded into the cache first, then played from the cached file.
     */
    DOWNLOAD
}
