package com.jalvelio.common.format;

/**
 * Formats a duration in seconds as hours, minutes and seconds, e.g. 3725 as "1:02:05".
 */
public class ElapsedTimeFormatter {

    public String format(int seconds) {
        int s = Math.max(0, seconds);
        return String.format("%d:%02d:%02d", s / 3600, s / 60 % 60, s % 60);
    }
}
