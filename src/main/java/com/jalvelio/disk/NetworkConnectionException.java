package com.jalvelio.disk;

/**
 * A network location could not be connected.
 */
public class NetworkConnectionException extends Exception {
    public NetworkConnectionException(String message) {
        super(message);
    }
}
