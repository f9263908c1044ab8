/*
 * Formats a rate by formatting the count with the given size formatter and adding "/s". An
 * unlocalized formatter with two fraction digits turns 1536 into "1.5 KB/s".
 */
package com.jalvelio.common.format;

import static com.google.common.base.Preconditions.checkNotNull;

/**
 * Formats bytes per second, e.g. "1.5 MB/s".
 */
public class ByteSpeedFormatter {

    private final ByteSizeFormatter sizeFormatter;

    public ByteSpeedFormatter(ByteSizeFormatter sizeFormatter) {
        this.sizeFormatter = checkNotNull(sizeFormatter, "sizeFormatter");
    }

    public String format(long bytesPerSecond) {
        return sizeFormatter.format(bytesPerSecond) + "/s";
    }
}
