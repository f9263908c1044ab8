package com.jalvelio.cloud;

/**
 * Receives the running byte total of a transfer only.
 */
@FunctionalInterface
public interface ProgressOnlyCallback extends com.jalvelio.common.stream.ProgressCallback {
}
