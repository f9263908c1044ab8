package com.jalvelio.service.network;

import java.io.IOException;

/**
 * A network share could not be reached; an I/O failure that carries only a message.
 */
public class NetworkFailureException extends IOException {
    public NetworkFailureException(String message) {
        super(message);
    }
}
