package com.jalvelio.security;

import com.google.common.collect.ImmutableList;

import java.io.IOException;

/**
 * AES-256-GCM encryption with 12-byte IVs and 16-byte tags.
 */
public interface EncryptionService extends AutoCloseable {
    SecureKey createRandomKey();

    /** Fills iv with a fresh IV. */
    void nextIvGCM(byte[] iv);

    /**
     * Encrypts inputLength bytes into output and writes the tag into tag; returns the number of
     * bytes written, which equals inputLength. Input and output may overlap in place.
     */
    int encryptGCM(SecureKey key, byte[] iv, byte[] tag, byte[] input, int inputOffset, int inputLength,
                   byte[] output, int outputOffset) throws IOException;

    /**
     * The keys encrypted under key: a 16-bit count, IV, tag and 32 bytes per key.
     */
    byte[] encryptKeyList(SecureKey key, ImmutableList<SecureKey> keys) throws IOException;

    /**
     * The key encrypted once under each of the wrapping keys: per wrapping key an IV, a tag and
     * the 32 encrypted bytes.
     */
    byte[] encryptKeyTable(SecureKey key, ImmutableList<SecureKey> wrappingKeys) throws IOException;

    @Override
    void close();
}
