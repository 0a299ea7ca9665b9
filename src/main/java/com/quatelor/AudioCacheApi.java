/*
 * Operations a bound client uses on the cache service; the activity passes a track's URL as from
 * and its cache file name to switchCache.
 */
package com.quatelor;

/**
 * What a bound client calls on {@link AudioCacheService}.
 */
public interface AudioCacheApi {
    boolean download(String from);

    void cancelDownload(String from);

    boolean deleteCache(String from);

    void switchCache(String filename);

    void mergeAndDelete(String filename);

    CacheItem getCacheItem(String from);

    boolean isCached(String from);

    String getCachedPath(String from);

    String getCacheFileName(String from);

    String getCacheDirectory();
}
