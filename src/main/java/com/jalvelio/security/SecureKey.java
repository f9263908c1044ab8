/*
 * Holds a 32-byte AES key, built from raw bytes or from a passphrase's SHA-256 digest; equals
 * compares the bytes with MessageDigest.isEqual, and toString hides them.
 */
package com.jalvelio.security;

import com.google.common.base.Preconditions;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

/**
 * A 256-bit AES key.
 */
public final class SecureKey {
    public static final int LENGTH = 32;

    private final byte[] key;

    public SecureKey(byte[] key) {
        Preconditions.checkNotNull(key, "key");
        // Any length other than 32 throws IllegalArgumentException; the clone keeps later changes
        // to the caller's array out of the key.
        Preconditions.checkArgument(key.length == LENGTH, "key must be %s bytes, was %s", LENGTH, key.length);
        this.key = key.clone();
    }

    /**
     * The key of a passphrase: the SHA-256 hash of its UTF-8 bytes.
     */
    public static SecureKey fromString(String passphrase) {
        Preconditions.checkNotNull(passphrase, "passphrase");
        try {
            // SHA-256 always yields 32 bytes, so the constructor's length check passes.
            return new SecureKey(MessageDigest.getInstance("SHA-256").digest(passphrase.getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException("SHA-256 unavailable", e);
        }
    }

    public byte[] getBytes() {
        // Returns a copy, so changes a caller makes to it do not affect this key.
        return key.clone();
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof SecureKey && MessageDigest.isEqual(key, ((SecureKey) o).key);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(key);
    }

    @Override
    public String toString() {
        return "SecureKey{***}";
    }
}
