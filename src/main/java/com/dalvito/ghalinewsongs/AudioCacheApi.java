package com.dalvito.ghalinewsongs;

/**
 * The audio cache as its clients see it.
 */
public interface AudioCacheApi {

    /**
     * Told of each change of a cache record's status.
     */
    interface StatusListener {
        void onStatusChanged(String sourceUrl, CacheItem.CacheStatus status);
    }
}
