/*
 * Unchecked exception raised when a setting has no default value. ConnectedUiSettingsDefaults
 * passes the setting name as the message. As a RuntimeException, it passes through the UiSettings
 * getters without being declared.
 */
package com.jalvelio.ui.settings;

public class NoDefaultValueAvailableException extends RuntimeException {
    public NoDefaultValueAvailableException() {
    }

    public NoDefaultValueAvailableException(String message) {
        super(message);
    }

    public NoDefaultValueAvailableException(String message, Throwable cause) {
        super(message, cause);
    }

    public NoDefaultValueAvailableException(Throwable cause) {
        super(cause);
    }

    public NoDefaultValueAvailableException(String message, Throwable cause, boolean enableSuppression,
                                            boolean writableStackTrace) {
        super(message, cause, enableSuppression, writableStackTrace);
    }
}
