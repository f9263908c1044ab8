package com.jalvelio.service.authentication;

/**
 * Credentials that are missing or cannot be used.
 */
public class InvalidCredentialsException extends Exception {
    public InvalidCredentialsException(String message) {
        super(message);
    }
}
