package com.priritor.wardamusic;

import java.util.Locale;

/**
 * Formats playback times.
 */
final class TimeFormatter {

    private TimeFormatter() {
    }

    /**
     * Milliseconds as "m:ss", e.g. 75000 gives "1:15"; minutes are not wrapped into hours.
     */
    static String format(int millis) {
        final int seconds = millis / 1000;
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
