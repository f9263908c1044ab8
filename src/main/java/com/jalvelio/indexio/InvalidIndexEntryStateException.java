/*
 * Raised for an index entry state byte the format does not define.
 */
package com.jalvelio.indexio;

public class InvalidIndexEntryStateException extends InvalidIndexFormatException {
    public InvalidIndexEntryStateException(byte state) {
        super("invalid index entry state " + state);
    }
}
