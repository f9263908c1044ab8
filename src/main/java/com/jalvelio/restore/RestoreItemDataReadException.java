/*
 * Declared by readChunk, consumeFully and close of RestoreItemData, and by
 * RestoreItemDataLookup.get.
 */
package com.jalvelio.restore;

public class RestoreItemDataReadException extends Exception {
    public RestoreItemDataReadException(String message) {
        super(message);
    }

    public RestoreItemDataReadException(String message, Throwable cause) {
        super(message, cause);
    }
}
