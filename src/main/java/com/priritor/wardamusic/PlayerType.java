package com.priritor.wardamusic;

/**
 * How tracks are played.
 */
enum PlayerType {
    /** Played by the app's own MediaPlayer service, streaming remote files. */
    STREAM
}
