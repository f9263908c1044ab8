package com.jalvelio;

/**
 * The transport key could not be fetched.
 */
public class TransportKeyException extends Exception {
    public TransportKeyException(String message) {
        super(message);
    }

    public TransportKeyException(String message, Throwable cause) {
        super(message, cause);
    }
}
