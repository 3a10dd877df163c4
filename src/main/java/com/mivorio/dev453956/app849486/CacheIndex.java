/*
 * Lets the episode list look up, by episode uri, the cache status and the saved listening
 * position, and declares the listener that is told each time a status changes.
 */
package com.mivorio.dev453956.app849486;

/**
 * Read access to the audio cache as the episode list uses it: the status of an episode and its
 * saved listening position. Implemented by AudioCacheService.
 */
public interface CacheIndex {

    /**
     * Returns the cache status of uri, NONE when the cache has no record of it.
     */
    CacheItem.CacheStatus getItemStatus(String uri);

    /**
     * Returns the saved listening position of uri in ms, or -1 when none is saved.
     */
    int getSavedPosition(String uri);

    /**
     * Told of every change of an episode's cache status.
     */
    interface StatusListener {
        void onStatusChanged(String uri, CacheItem.CacheStatus status);
    }
}
