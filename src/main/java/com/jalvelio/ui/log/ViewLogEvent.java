package com.jalvelio.ui.log;

/**
 * Asks the main window to show the log of the given kind that started at the given time, and to
 * bring the log tab forward when activation is requested.
 */
public class ViewLogEvent {

    private final String prefix;
    private final long time;
    private final boolean activationRequested;

    public ViewLogEvent(String prefix, long time, boolean activationRequested) {
        this.prefix = prefix;
        this.time = time;
        this.activationRequested = activationRequested;
    }

    public String getPrefix() {
        return prefix;
    }

    public long getTime() {
        return time;
    }

    public boolean isActivationRequested() {
        return activationRequested;
    }
}
