/*
 * Raised when a node index starts with the wrong magic, which the message shows as sixteen hex
 * digits.
 */
package com.jalvelio.indexio;

public class InvalidNodeIndexMagicException extends InvalidIndexFormatException {
    public InvalidNodeIndexMagicException(long magic) {
        super(String.format("invalid node index magic %016x", magic));
    }
}
