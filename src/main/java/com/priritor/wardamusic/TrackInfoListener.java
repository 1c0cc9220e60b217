package com.priritor.wardamusic;

/**
 * Receives a track lookup's result, or null when it found nothing.
 */
interface TrackInfoListener {

    void onTrackInfo(TrackInfoResult trackInfoResult);
}
