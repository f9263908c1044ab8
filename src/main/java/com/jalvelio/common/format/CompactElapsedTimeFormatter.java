package com.jalvelio.common.format;

/**
 * Formats a duration in seconds for narrow labels: minutes and seconds under an hour ("2:05"),
 * else hours too ("1:02:05").
 */
public class CompactElapsedTimeFormatter {

    public String format(int seconds) {
        int s = Math.max(0, seconds);
        if (s < 3600) {
            return String.format("%d:%02d", s / 60, s % 60);
        }
        return String.format("%d:%02d:%02d", s / 3600, s / 60 % 60, s % 60);
    }
}
