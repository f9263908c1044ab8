package com.jalvelio.ui.settings;

/**
 * The account defaults could not be fetched from the service.
 */
public class CouldNotLoadDefaultsException extends RuntimeException {

    public CouldNotLoadDefaultsException(Throwable cause) {
        super(cause);
    }
}
