package com.priritor.wardamusic;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a download in a cache file other than the service's current one (action
 * SET_DOWNLOADED): the map of AUDIO_CACHE_FILENAME, registered or read from the file, gets KEY
 * cached and DOWNLOADED at PATH and is saved. Broadcasts SAVED, CANCELLED or ERROR with all the
 * request's extras (KEY, PATH, AUTOPLAY, AUTOPLAY_INTENT ...).
 */
public class AudioCacheUpdater extends IntentService {

    private static final String ACTION_SET_DOWNLOADED =
            "com.example.wardamusic.AudioCacheUpdater.action.SET_DOWNLOADED";
    private static final String BROADCAST = "com.example.wardamusic.AudioCacheUpdater.broadcast.";

    /**
     * Set when the service is destroyed before the record is made.
     */
    private volatile boolean cancelled;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        AudioCacheSaver.enterForeground(this, 2);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent == null || !ACTION_SET_DOWNLOADED.equals(intent.getAction())) return;
        final String filename = intent.getStringExtra("com.example.wardamusic.extra.AUDIO_CACHE_FILENAME");
        final String key = intent.getStringExtra("com.example.wardamusic.extra.KEY");
        final String path = intent.getStringExtra("com.example.wardamusic.extra.PATH");

        String result;
        try {
            AudioCacheMap map = AudioCacheService.getCache(filename);
            if (map == null) {
                try {
                    map = AudioCacheMap.load(this, filename);
                } catch (final FileNotFoundException e) {
                    map = new AudioCacheMap(null);
                }
            }
            if (cancelled) {
                result = "CANCELLED";
            } else {
                map.setFilename(key, new File(path).getName());
                map.setCached(key, true);
                map.setStatus(key, CacheItem.CacheItemStatus.DOWNLOADED);
                AudioCacheService.registerCache(filename, map);
                map.save(this, filename);
                result = "SAVED";
            }
        } catch (final IOException | RuntimeException e) {
            result = "ERROR";
        }

        final Intent broadcast = new Intent(BROADCAST + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }
}
