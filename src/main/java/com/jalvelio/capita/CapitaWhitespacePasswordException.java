package com.jalvelio.capita;

/**
 * A password starts or ends with whitespace, which the Capita tools cannot pass on.
 */
public class CapitaWhitespacePasswordException extends RuntimeException {

    public CapitaWhitespacePasswordException(String message) {
        super(message);
    }
}
