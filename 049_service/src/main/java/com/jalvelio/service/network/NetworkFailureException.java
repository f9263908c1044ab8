package com.jalvelio.service.network;

/**
 * Checked exception that carries only a message.
 */
public class NetworkFailureException extends Exception {
    public NetworkFailureException(String message) {
        super(message);
    }
}
