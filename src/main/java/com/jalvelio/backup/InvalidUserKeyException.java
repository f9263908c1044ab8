package com.jalvelio.backup;

/**
 * The user key opens no backup key.
 */
public class InvalidUserKeyException extends Exception {
    public InvalidUserKeyException(String message) {
        super(message);
    }
}
