package com.jalvelio.ui.backup;

/**
 * Posted when the backup view could not get the service's features.
 */
public class BackupModeInitialisationFailedEvent {

    private final Throwable cause;

    public BackupModeInitialisationFailedEvent(Throwable cause) {
        this.cause = cause;
    }

    public Throwable getCause() {
        return cause;
    }
}
