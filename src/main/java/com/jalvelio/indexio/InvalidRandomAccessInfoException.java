/*
 * Raised, with a given message, when random access info breaks its format.
 */
package com.jalvelio.indexio;

public class InvalidRandomAccessInfoException extends InvalidIndexFormatException {
    public InvalidRandomAccessInfoException(String message) {
        super(message);
    }
}
