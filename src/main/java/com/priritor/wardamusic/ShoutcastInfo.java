package com.priritor.wardamusic;

/**
 * Track info shown in the track info dialog: a live stream's Shoutcast status, or a file's
 * embedded title and bitrate (the listener fields then stay 0).
 */
class ShoutcastInfo {

    /**
     * The shared "no info" instance; callers compare against it by reference.
     */
    private static final ShoutcastInfo EMPTY = new ShoutcastInfo();

    /** Non-zero when the stream is up. */
    int status;
    int currentListeners;
    int uniqueListeners;
    int peakListeners;
    int maxListeners;
    /** In kbps. */
    int bitrate;
    String songTitle = "";

    static ShoutcastInfo empty() {
        return EMPTY;
    }

    /**
     * The current song title, or "" when there is none.
     */
    String getSongTitle() {
        return songTitle != null ? songTitle : "";
    }
}
