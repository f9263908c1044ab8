package com.jalvelio.security;

import java.io.IOException;

public interface SecurityService extends EncryptionService, DecryptionService {
    /**
     * The key table with the entry that oldKey opens wrapped under newKey instead.
     */
    byte[] changeKey(byte[] keyTable, int length, SecureKey oldKey, SecureKey newKey) throws IOException, KeyNotFoundException;

    @Override
    void close();
}
