/*
 * Items are keyed by source URL. The test shows setters creating the item they name, exists false
 * for a URL never touched, and each status change broadcast.
 */
package com.valnenia.alnas;

import android.app.PendingIntent;

/**
 * What a bound caller can do with AudioCacheService, through ServiceBinder.getService().
 */
public interface CacheServiceApi {
    boolean download(String fromUri);

    boolean downloadWithOptions(String fromUri, boolean overwrite, boolean autoplay,
                                PendingIntent autoplayIntent);

    boolean deleteCachedFile(String fromUri);

    CacheItem getItem(String fromUri);

    String getItemFileName(String fromUri);

    String getItemFilePath(String fromUri);

    String getCacheDirectory();

    void setItemSize(String fromUri, int size);

    void setItemFlag(String fromUri, boolean flag);

    void setItemStatus(String fromUri, CacheItem.CacheItemStatus status);

    void setItemStatusForSize(String fromUri, int size, CacheItem.CacheItemStatus status);

    /**
     * True once the index has an entry, cached or not; isCached checks the flag.
     */
    boolean exists(String fromUri);

    boolean isCached(String fromUri);
}
