package com.jalvelio.service.network;

/**
 * A path that is not a usable network path.
 */
public class InvalidNetworkPathException extends Exception {
    public InvalidNetworkPathException(String message) {
        super(message);
    }
}
