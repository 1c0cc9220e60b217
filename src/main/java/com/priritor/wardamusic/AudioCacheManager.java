package com.priritor.wardamusic;

import android.app.PendingIntent;

/**
 * The offline-copy operations of the cache service, on track urls.
 */
public interface AudioCacheManager {

    /**
     * Told each time a record's status changes.
     */
    interface StatusListener {
        void onStatusChanged(String key, CacheItem.CacheItemStatus status);
    }

    boolean downloadFile(String url, boolean overwriteIfExists, boolean autoplay,
                         PendingIntent autoplayIntent);

    boolean deleteItem(String url);

    String getFilePath(String url);

    void setItemStatus(String url, CacheItem.CacheItemStatus status);

    void setProgress(String url, int progress);

    boolean hasItem(String url);

    boolean isCached(String url);

    void setCached(String url, boolean cached);
}
