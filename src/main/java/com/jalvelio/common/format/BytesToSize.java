package com.jalvelio.common.format;

/**
 * Byte counts as text for log messages, e.g. "1.5 MB".
 */
public final class BytesToSize {

    private static final ByteSizeFormatter FORMATTER = new ByteSizeFormatter(false, 2);

    private BytesToSize() {
    }

    public static String format(long bytes) {
        return FORMATTER.format(bytes);
    }
}
