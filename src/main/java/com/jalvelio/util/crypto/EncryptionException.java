package com.jalvelio.util.crypto;

/**
 * A cipher could not be set up or failed on the data.
 */
public class EncryptionException extends Exception {
    private static final long serialVersionUID = 1L;

    public EncryptionException(String message, Throwable cause) {
        super(message, cause);
    }
}
