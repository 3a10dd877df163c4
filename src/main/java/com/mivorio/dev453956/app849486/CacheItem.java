/*
 * Holds the per-uri record the audio cache keeps and hands out: status, file path, presence flag
 * and saved position, with defaults that mean no record. Callers get copies or fresh empty items,
 * never the stored record. The status enum maps each value to the string resource the episode list
 * shows.
 */
package com.mivorio.dev453956.app849486;

import android.content.Context;

/**
 * What the audio cache knows about one episode uri: its cache status, the path of its downloaded
 * file, whether that file is recorded as present, and the saved listening position.
 */
public class CacheItem {

    /**
     * Where an episode stands in the cache. NONE means the cache has no status for the file.
     */
    public enum CacheStatus {
        NONE,
        QUEUED,
        DOWNLOADING,
        DOWNLOADED,
        PLAYING,
        STREAMING,
        PAUSED,
        STOPPED,
        READY,
        CANCELLED,
        ERROR;

        /**
         * Returns the string resource id of the text shown for this status.
         */
        public int getTextId(Context context) {
            // NONE, and any constant without its own case, fall to status_none, so every status
            // yields some text.
            switch (this) {
                case QUEUED:
                    return R.string.status_queued;
                case DOWNLOADING:
                    return R.string.status_downloading;
                case DOWNLOADED:
                    return R.string.status_downloaded;
                case PLAYING:
                    return R.string.status_playing;
                case STREAMING:
                    return R.string.status_streaming;
                case PAUSED:
                    return R.string.status_paused;
                case STOPPED:
                    return R.string.status_stopped;
                case READY:
                    return R.string.status_ready;
                case CANCELLED:
                    return R.string.status_cancelled;
                case ERROR:
                    return R.string.status_error;
                case NONE:
                default:
                    return R.string.status_none;
            }
        }
    }

    /** True while the downloaded file is recorded as present at path. */
    public boolean hasFile;
    /** Path of the downloaded file, "" when none was assigned. */
    public String path = "";
    /**
     * NONE until the cache records a status for this uri.
     */
    public CacheStatus status = CacheStatus.NONE;
    /** Saved listening position in ms, -1 when none is saved. */
    public int progress = -1;

    /**
     * The item returned when the cache has no record: status NONE, no file, empty path and no
     * saved position.
     */
    public static CacheItem empty() {
        // A new instance per call, so a caller that changes the returned item touches no other
        // caller's copy.
        return new CacheItem();
    }

    /**
     * A copy, so callers on other threads never see the map's own record change under them.
     */
    CacheItem copy() {
        // Copies field by field; path is a String and so can be shared without being cloned.
        CacheItem item = new CacheItem();
        item.hasFile = hasFile;
        item.path = path;
        item.status = status;
        item.progress = progress;
        return item;
    }
}
