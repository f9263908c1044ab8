package com.jalvelio.common.progress;

/**
 * Told of each amount of bytes processed.
 */
@FunctionalInterface
public interface ByteProgressCallback {

    void progressByBytes(long bytes);
}
