package com.belvotor.laguslanklengkap;

/**
 * One entry of an AudioCacheMap: the state of a remote file in the download cache.
 */
public class CacheItem {

    public enum Status {
        NONE,
        QUEUED,
        DOWNLOADING,
        DOWNLOADED,
        READY,
        CANCELLED,
        ERROR,
        PLAYING,
        STREAMING,
        PAUSED,
        STOPPED
    }

    /**
     * True when the file is downloaded into the cache directory.
     */
    public boolean saved;
    public String fileName = "";
    public Status status = Status.NONE;
    public String tempPath = "";
    public int progress;

    public static CacheItem empty() {
        return new CacheItem();
    }
}
