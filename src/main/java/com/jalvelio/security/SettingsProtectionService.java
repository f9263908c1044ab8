package com.jalvelio.security;

import java.io.IOException;
import java.security.NoSuchAlgorithmException;

/**
 * Encrypts settings data under a secret string.
 */
public interface SettingsProtectionService {
    byte[] getEncryptedData(String key, byte[] data) throws IOException, NoSuchAlgorithmException;

    /**
     * Throws CipherDecryptionException where the data was not encrypted under key or is damaged.
     */
    byte[] getDecryptedData(String key, byte[] data) throws IOException, NoSuchAlgorithmException;
}
