package com.jalvelio.backup.payload;

/**
 * An item reported missing that changed since.
 */
public class MissingItemModifiedException extends Exception {
    public MissingItemModifiedException(String message) {
        super(message);
    }
}
