package com.jalvelio.common;

import static com.google.common.base.Preconditions.checkNotNull;

/**
 * A task's current status line and its level, shared between the task and its progress readers.
 * Starts empty (null text) at INFO level.
 */
public class StatusText {

    private StatusLevel level = StatusLevel.INFO;
    private String text;

    public synchronized void set(StatusLevel level, String text) {
        this.level = checkNotNull(level, "level");
        this.text = text;
    }

    /** The current text, null until one is set. */
    public synchronized String get() {
        return text;
    }

    public synchronized StatusLevel getLevel() {
        return level;
    }
}
