package com.jalvelio.common.stream;

/**
 * Receives running byte totals during a copy; callers may pass null instead.
 */
public interface ProgressCallback {
    /**
     * Called intermittently during the copy with the total number of bytes written up to this point.
     *
     * @param totalBytesWritten the total number of bytes copied. This will be a monotonically
     *                          increasing number.
     */
    void progress(long totalBytesWritten);
}
