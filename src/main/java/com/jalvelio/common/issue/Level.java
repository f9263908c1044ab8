package com.jalvelio.common.issue;

/**
 * How serious an {@link Issue} is, least first.
 */
public enum Level {
    warning,
    error,
    fatal
}
