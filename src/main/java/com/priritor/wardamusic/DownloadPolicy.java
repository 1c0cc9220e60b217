package com.priritor.wardamusic;

/**
 * When queued downloads may start.
 */
final class DownloadPolicy {

    private DownloadPolicy() {
    }

    /**
     * Downloads are allowed while the device is connected.
     */
    static boolean isDownloadAllowed() {
        return ConnectionChecker.isConnected();
    }
}
