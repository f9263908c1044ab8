package com.jalvelio.capita;

/**
 * The stored Capita model refers to an entry that does not exist.
 */
public class InvalidCapitaModelConfigurationException extends RuntimeException {

    public InvalidCapitaModelConfigurationException(String message) {
        super(message);
    }
}
