package com.jalvelio.util.text;

/**
 * Formatting for display.
 */
public final class FormatUtils {
    private FormatUtils() {
    }

    /**
     * A number of seconds as "H:MM:SS", or "M:SS" under an hour; e.g. 3725 gives "1:02:05".
     */
    public static String dispTimeDecoded(int seconds) {
        int s = Math.max(0, seconds);
        int hours = s / 3600;
        int minutes = (s / 60) % 60;
        return hours > 0
                ? String.format("%d:%02d:%02d", hours, minutes, s % 60)
                : String.format("%d:%02d", minutes, s % 60);
    }
}
