package com.priritor.wardamusic;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the cache file named by FILENAME from the app's files folder, registers the map with
 * AudioCacheService under that name, and broadcasts LOADED, FILE_NOT_FOUND, CANCELLED or ERROR
 * with FILENAME and the MERGE_AND_DELETE flag it was given.
 */
public class AudioCacheLoader extends IntentService {

    private static final String BROADCAST = "com.example.wardamusic.AudioCacheLoader.broadcast.";
    private static final String EXTRA_FILENAME = "com.example.wardamusic.extra.FILENAME";
    private static final String EXTRA_MERGE_AND_DELETE = "com.example.wardamusic.extra.MERGE_AND_DELETE";

    /**
     * Set when the service is destroyed during a load; the map is then not registered.
     */
    private volatile boolean cancelled;

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent == null) return;
        final String filename = intent.getStringExtra(EXTRA_FILENAME);

        String result;
        try {
            final AudioCacheMap map = AudioCacheMap.load(this, filename);
            if (cancelled) {
                result = "CANCELLED";
            } else {
                AudioCacheService.registerCache(filename, map);
                result = "LOADED";
            }
        } catch (final FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (final IOException | RuntimeException e) {
            result = "ERROR";
        }

        final Intent broadcast = new Intent(BROADCAST + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, filename);
        broadcast.putExtra(EXTRA_MERGE_AND_DELETE,
                intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }
}
