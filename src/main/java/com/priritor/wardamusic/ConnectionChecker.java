package com.priritor.wardamusic;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Tells whether the device has a network connection.
 */
final class ConnectionChecker {

    /**
     * The application context, set by AudioCacheService.onCreate.
     */
    static volatile Context context;

    private ConnectionChecker() {
    }

    /**
     * False before a context is set.
     */
    static boolean isConnected() {
        final Context c = context;
        final ConnectivityManager manager = (c != null)
                ? (ConnectivityManager) c.getSystemService(Context.CONNECTIVITY_SERVICE) : null;
        final NetworkInfo info = (manager != null) ? manager.getActiveNetworkInfo() : null;
        return (info != null) && info.isConnected();
    }
}
