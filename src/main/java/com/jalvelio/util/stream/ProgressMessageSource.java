package com.jalvelio.util.stream;

/**
 * Builds a progress message when it is asked for, e.g. from the current position and speed.
 */
public interface ProgressMessageSource {
    String getMessage();
}
