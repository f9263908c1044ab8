package com.jalvelio.security;

import com.google.common.collect.ImmutableList;

import java.io.IOException;
import java.util.Optional;

public interface DecryptionService extends AutoCloseable {
    /**
     * Decrypts inputLength bytes into output; returns the number of bytes written. Throws
     * CipherDecryptionException where the tag does not match.
     */
    int decryptGCM(SecureKey key, byte[] iv, byte[] tag, byte[] input, int inputOffset, int inputLength,
                   byte[] output, int outputOffset) throws IOException;

    /**
     * Reads a key list as written by encryptKeyList, without its count: IV, tag and keyCount
     * encrypted keys.
     */
    ImmutableList<SecureKey> decryptKeyList(SecureKey key, byte[] input, short keyCount) throws IOException;

    /** The key of the first entry of the key table that key opens. */
    Optional<SecureKey> decryptKey(byte[] keyTable, int length, SecureKey key) throws IOException;

    boolean checkKey(byte[] keyTable, int length, SecureKey key) throws IOException;

    @Override
    void close();
}
