package com.jalvelio.ui;

/**
 * Posted after the backup options changed; views that depend on them reload.
 */
public final class OptionsChangedEvent {

    public static final OptionsChangedEvent INSTANCE = new OptionsChangedEvent();

    private OptionsChangedEvent() {
    }
}
