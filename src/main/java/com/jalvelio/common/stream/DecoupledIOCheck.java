package com.jalvelio.common.stream;

/**
 * Tells whether a stream should be decoupled.
 */
@FunctionalInterface
public interface DecoupledIOCheck {

    boolean isEnabled();
}
