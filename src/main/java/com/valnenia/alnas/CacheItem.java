/*
 * Package-private fields let AudioCacheMap set and persist every value, while other callers read
 * only size and status. A new item has no file name, size 0, is not cached and is READY.
 */
package com.valnenia.alnas;

/**
 * One cached URL: the name of its file in the cache folder, its size, whether the file is cached
 * and where its download stands.
 */
public class CacheItem {
    public enum CacheItemStatus {
        READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR
    }

    String fileName = "";
    int size;
    boolean cached;
    CacheItemStatus status = CacheItemStatus.READY;

    public static CacheItem empty() {
        return new CacheItem();
    }

    public int getSize() {
        return size;
    }

    public CacheItemStatus getStatus() {
        return status;
    }
}
