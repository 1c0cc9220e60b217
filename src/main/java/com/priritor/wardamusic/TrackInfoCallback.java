package com.priritor.wardamusic;

/**
 * Receives the outcome of a TrackInfoTask: exactly one call, or none when the task was cancelled.
 */
interface TrackInfoCallback {

    void onResult(ShoutcastInfo info);

    void onError();
}
