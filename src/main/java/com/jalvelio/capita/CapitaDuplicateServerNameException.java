package com.jalvelio.capita;

/**
 * A server of the same name is already configured for the module.
 */
public class CapitaDuplicateServerNameException extends RuntimeException {

    public CapitaDuplicateServerNameException(String message) {
        super(message);
    }
}
