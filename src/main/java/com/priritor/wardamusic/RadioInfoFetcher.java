package com.priritor.wardamusic;

/**
 * Holds the listener type for live-stream info lookups.
 */
final class RadioInfoFetcher {

    interface Listener {

        void onRadioInfo(RadioInfo radioInfo);

        /**
         * html is the page that could not be used; code tells why.
         */
        void onError(String html, int code);
    }
}
