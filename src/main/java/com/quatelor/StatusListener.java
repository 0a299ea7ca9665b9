/*
 * Receives the new download status of the cache item under a key.
 */
package com.quatelor;

import com.quatelor.CacheItem.CacheItemStatus;

public interface StatusListener {
    void onStatusChanged(String key, CacheItemStatus status);
}
