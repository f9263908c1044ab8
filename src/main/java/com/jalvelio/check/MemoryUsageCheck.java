package com.jalvelio.check;

import com.jalvelio.common.StringResource;
import com.jalvelio.common.TreePath;
import com.google.common.base.Joiner;
import com.google.common.base.Preconditions;

import java.io.File;
import java.text.MessageFormat;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Very simple memory usage monitor. Increases counter each time items are added to a collection and logs a
 * warning once the 80% full threshold is reached.
 * <p>
 * Each element is assumed to take about 1024 bytes of memory.
 */
public class MemoryUsageCheck {
    private static final Logger LOGGER = LoggerFactory.getLogger(MemoryUsageCheck.class);

    private final StringResource strRes;
    private final long threshold;
    private long counter = 0;

    /**
     * Create a new MemoryUsageCheck with the given threshold.
     * @param maxBytes the maximum number of bytes available. Must be greater than zero.
     * @param strRes the StringResource used to convert i18n message ids into strings
     */
    public MemoryUsageCheck(long maxBytes, StringResource strRes) {
        // Rejects zero or negative sizes with an IllegalStateException.
        Preconditions.checkState(maxBytes > 0, "maximum bytes should be a positive non-zero value");
        this.strRes = strRes;
        long approximateElementBytes = 1024l;
        // maximum number of items before memory warning
        this.threshold = (long)(maxBytes / (double) approximateElementBytes * 0.8);
    }

    public void incrementAndCheck(TreePath containerPath) {
        counter++;
        // Uses equality, so the warning is logged only once, at the exact crossing. With a
        // threshold of 0 it is never logged.
        if (counter == threshold) {
            String fullPath = containerPath.getFullPath(Joiner.on(File.separator));
            LOGGER.warn(MessageFormat.format(strRes.getString("dir.0.contains.1.files.consider.increasing.memory"), fullPath, counter));
        }
    }

    /**
     * Stays true from the threshold onward, and is true even before any increment when the
     * threshold is 0.
     */
    boolean thresholdReached() {
        return counter >= threshold;
    }

    @Override
    public String toString() {
        return "MemoryUsageCheck{" +
                "threshold=" + threshold +
                ", counter=" + counter +
                '}';
    }
}
