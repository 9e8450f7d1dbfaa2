/*
 * Called with the URL and the new status after each AudioCacheMap.setStatus.
 */
package com.valnenia.alnas;

public interface CacheStatusListener {
    void onStatusChanged(String fromUri, CacheItem.CacheItemStatus status);
}
