package com.dalvito.ghalinewsongs;

/**
 * The cache record of one track. pinned means the file named by filePath, in the cache directory,
 * holds the whole download. progress is the play position to resume from, in milliseconds.
 */
public class CacheItem {

    public enum CacheStatus {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, PLAYING, STREAMING, PAUSED, STOPPED, CANCELLED, ERROR
    }

    public boolean pinned;
    public String filePath = "";
    public CacheStatus status = CacheStatus.NONE;
    public int progress;

    /**
     * A record of nothing: not pinned, no file, status NONE.
     */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
