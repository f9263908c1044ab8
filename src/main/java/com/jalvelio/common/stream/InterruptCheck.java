package com.jalvelio.common.stream;

/**
 * Asked by a decoupled stream's worker whether to stop.
 */
@FunctionalInterface
public interface InterruptCheck {

    boolean isInterrupted();
}
