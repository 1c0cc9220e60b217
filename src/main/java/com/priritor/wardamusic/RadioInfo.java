package com.priritor.wardamusic;

/**
 * A live stream's info as RadioInfoFetcher.Listener receives it.
 */
class RadioInfo extends ShoutcastInfo {
}
