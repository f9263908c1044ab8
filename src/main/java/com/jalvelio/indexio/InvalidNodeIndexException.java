/*
 * Raised, with a given message, when a node index breaks its format.
 */
package com.jalvelio.indexio;

public class InvalidNodeIndexException extends InvalidIndexFormatException {
    public InvalidNodeIndexException(String message) {
        super(message);
    }
}
