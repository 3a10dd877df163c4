/*
 * Names every step of loading, saving and expanding the playlist, each with its own error state
 * and, for loading and expanding, a cancel state. Values are read back by name, so renaming a
 * constant loses what was stored under the old name, because valueOf then throws.
 */
package com.mivorio.dev453956.app849486;

/**
 * Progress of Podcast35608_PlaylistManager. The manager stores the name() of the current value in
 * its shared preferences, so every component of the app can read it back with valueOf.
 */
public enum PlaylistStatus {
    /** Nothing has been stored yet. */
    UNKNOWN,
    LOADING,
    /** The saved playlist was loaded and is within the maximum age. */
    FRESH,
    /** The saved playlist exists but is older than the maximum age (or stamped in the future). */
    STALE,
    /** There is no saved playlist file. */
    NOT_FOUND,
    /** The saved playlist file could not be read or is damaged. */
    ERROR_LOADING,
    CANCELLED_LOADING,
    SAVING,
    SAVED,
    ERROR_SAVING,
    EXPANDING,
    EXPANDED,
    ERROR_EXPANDING,
    CANCELLED_EXPANDING
}
