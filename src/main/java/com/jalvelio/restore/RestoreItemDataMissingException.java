/*
 * Checked exception declared by RestoreItemDataLookup.get; built from a message and optionally a
 * cause.
 */
package com.jalvelio.restore;

public class RestoreItemDataMissingException extends Exception {
    public RestoreItemDataMissingException(String message) {
        super(message);
    }

    public RestoreItemDataMissingException(String message, Throwable cause) {
        super(message, cause);
    }
}
