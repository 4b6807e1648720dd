package com.belvotor.laguslanklengkap;

import java.util.Locale;

/**
 * Formats playback times for the controls.
 */
public final class TimeFormat {
    private TimeFormat() {
    }

    /**
     * Milliseconds as minutes and seconds, e.g. 0 gives "0:00" and 83000 gives "1:23".
     */
    public static String formatTime(int millis) {
        int seconds = millis / 1000;
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
