package com.priritor.wardamusic;

/**
 * A track lookup's artist, album and year.
 */
class TrackInfoResult {

    String artist;
    String album;
    String year;
}
