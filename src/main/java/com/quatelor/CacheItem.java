package com.quatelor;

/**
 * One entry of an {@link AudioCacheMap}: the download status of a track and where its file is.
 */
public class CacheItem {

    public enum CacheItemStatus {
        READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR
    }

    public CacheItemStatus status = CacheItemStatus.READY;
    /** Download progress in percent. */
    public int progress;
    /** True once the file has been downloaded. */
    public boolean flag;
    public String path = "";

    public static CacheItem empty() {
        return new CacheItem();
    }
}
