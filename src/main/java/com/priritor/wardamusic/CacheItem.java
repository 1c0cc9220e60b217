package com.priritor.wardamusic;

/**
 * The cache record of one track url: whether a copy is saved, its file name in the cache folder,
 * and the track's download or playback status.
 */
public class CacheItem {

    public enum CacheItemStatus {
        NONE,
        QUEUED,
        DOWNLOADING,
        DOWNLOADED,
        CANCELLED,
        ERROR,
        READY,
        PLAYING,
        STREAMING,
        PAUSED,
        STOPPED
    }

    /**
     * True when the file is a saved copy in the cache folder.
     */
    public boolean saved;
    /**
     * File name in the cache folder; empty when none was given.
     */
    public String fileName = "";
    public CacheItemStatus status = CacheItemStatus.NONE;
    public int progress;
    /**
     * Playback position in milliseconds.
     */
    public int position;
    /**
     * Wall-clock milliseconds of the last change; a merge keeps the newer record.
     */
    public long timestamp;

    /**
     * A record for a url the cache does not hold.
     */
    public static CacheItem empty() {
        return new CacheItem();
    }

    final CacheItem copy() {
        final CacheItem item = new CacheItem();
        item.saved = saved;
        item.fileName = fileName;
        item.status = status;
        item.progress = progress;
        item.position = position;
        item.timestamp = timestamp;
        return item;
    }
}
