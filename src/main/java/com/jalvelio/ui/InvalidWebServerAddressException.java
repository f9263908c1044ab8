package com.jalvelio.ui;

import java.io.IOException;

/**
 * The stored web server address could not be read.
 */
public class InvalidWebServerAddressException extends StartupFailedException {

    public InvalidWebServerAddressException(IOException cause) {
        super("ui.backup.service.not.running", "Backup service address unreadable", cause);
    }
}
