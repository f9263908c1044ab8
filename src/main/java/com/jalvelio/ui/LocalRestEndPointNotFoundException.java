package com.jalvelio.ui;

/**
 * No web server address is stored, so the local service has not started yet.
 */
public class LocalRestEndPointNotFoundException extends StartupFailedException {

    public LocalRestEndPointNotFoundException() {
        super("ui.backup.service.not.running", "Backup service address not found");
    }
}
