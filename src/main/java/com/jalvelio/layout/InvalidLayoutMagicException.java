/*
 * Raised when layout data starts with the wrong magic, shown in hex.
 */
package com.jalvelio.layout;

public class InvalidLayoutMagicException extends InvalidLayoutException {
    public InvalidLayoutMagicException(long magic) {
        super(String.format("invalid layout magic %016x", magic));
    }
}
