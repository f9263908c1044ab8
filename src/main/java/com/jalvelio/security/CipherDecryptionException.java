package com.jalvelio.security;

import java.io.IOException;

/**
 * Data that does not decrypt: a wrong key or damaged data.
 */
public class CipherDecryptionException extends IOException {
    public CipherDecryptionException(String message, Throwable cause) {
        super(message, cause);
    }
}
