package com.jalvelio.service.network;

/**
 * A network share that is already in the model.
 */
public class DuplicateNetworkShareException extends Exception {
    public DuplicateNetworkShareException(String message) {
        super(message);
    }
}
