/*
 * Holds the payload position as an absolute value: setSize replaces the stored value rather than
 * adding to it.
 */
package com.jalvelio.backup.statistics;

public class PayloadProgressAccumulator {

    private long progressedSize;

    public PayloadProgressAccumulator() {
    }

    public void setSize(long size) {
        progressedSize = size;
    }

    public long getProgressedSize() {
        return progressedSize;
    }
}
