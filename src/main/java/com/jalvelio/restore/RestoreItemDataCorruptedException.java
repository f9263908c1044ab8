/*
 * Declared by RestoreItemData.readChunk for stored data that can't be decoded; built from a
 * message and optionally a cause.
 */
package com.jalvelio.restore;

public class RestoreItemDataCorruptedException extends Exception {
    public RestoreItemDataCorruptedException(String message) {
        super(message);
    }

    public RestoreItemDataCorruptedException(String message, Throwable cause) {
        super(message, cause);
    }
}
