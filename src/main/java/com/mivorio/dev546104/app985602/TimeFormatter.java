/*
 * Negative times count as 0 and fractions of a second are dropped. 3725000 ms is "1:02:05",
 * because minutes are zero-padded only after an hour. Locale.US keeps the digits ASCII.
 */
package com.mivorio.dev546104.app985602;

import java.util.Locale;

/**
 * Formats a playback time: m:ss, or h:mm:ss from one hour on. 125000 ms is "2:05".
 */
final class TimeFormatter {

    private TimeFormatter() {
    }

    static String format(long millis) {
        long seconds = Math.max(0, millis) / 1000;
        long hours = seconds / 3600;
        long minutes = seconds / 60 % 60;
        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds % 60);
        }
        return String.format(Locale.US, "%d:%02d", minutes, seconds % 60);
    }
}
