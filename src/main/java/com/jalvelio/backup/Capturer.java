package com.jalvelio.backup;

import java.io.IOException;

/**
 * Captures what is written, so that a small item can be kept aside and written differently.
 */
public interface Capturer {
    void enableCapture();

    void disableCapture();

    boolean isCapturing();

    /** Marks where the current capture starts. */
    void mark();

    /** Drops what was captured since the mark. */
    void reset();

    /** Writes out what was captured. */
    void release() throws IOException;

    /** Keeps what was captured since the mark. */
    void commit();
}
