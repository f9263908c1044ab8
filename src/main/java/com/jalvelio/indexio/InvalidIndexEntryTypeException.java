/*
 * Raised for an entry tag byte that matches no index entry type.
 */
package com.jalvelio.indexio;

public class InvalidIndexEntryTypeException extends InvalidIndexFormatException {
    public InvalidIndexEntryTypeException(byte type) {
        super("invalid index entry type " + type);
    }
}
