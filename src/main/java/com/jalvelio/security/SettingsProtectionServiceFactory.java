/*
 * Protects settings data with AES-GCM under a key made from a secret string by SHA-256. Each call
 * opens a short-lived security service from one shared provider and closes it when done. Encrypted
 * output is a 28-byte header of IV and tag followed by ciphertext of the input's length, and
 * decryption reads that same layout back.
 */
package com.jalvelio.security;

import com.google.common.base.Preconditions;

import java.io.IOException;
import java.security.SecureRandom;

public final class SettingsProtectionServiceFactory {
    /**
     * The bytes that come before the ciphertext: 12 + 16 = 28.
     */
    private static final int HEADER = SecurityServiceProvider.IV_LENGTH + SecurityServiceProvider.TAG_LENGTH;

    private SettingsProtectionServiceFactory() {
    }

    /**
     * Data is stored as IV, GCM tag and ciphertext, under the SHA-256 key of the secret.
     */
    public static SettingsProtectionService create(SecureRandom random) {
        SecurityServiceProvider provider = new SecurityServiceProvider(random);
        return new SettingsProtectionService() {
            @Override
            public byte[] getEncryptedData(String key, byte[] data) throws IOException {
                // For example, 50 data bytes give a 78-byte result.
                byte[] result = new byte[HEADER + data.length];
                byte[] iv = new byte[SecurityServiceProvider.IV_LENGTH];
                byte[] tag = new byte[SecurityServiceProvider.TAG_LENGTH];
                try (SecurityService security = provider.create()) {
                    security.nextIvGCM(iv);
                    // The ciphertext is written after the header; the IV and tag are copied in
                    // front of it once the service is closed.
                    security.encryptGCM(SecureKey.fromString(key), iv, tag, data, 0, data.length, result, HEADER);
                }
                System.arraycopy(iv, 0, result, 0, iv.length);
                System.arraycopy(tag, 0, result, iv.length, tag.length);
                return result;
            }

            @Override
            public byte[] getDecryptedData(String key, byte[] data) throws IOException {
                Preconditions.checkNotNull(data, "data");
                // Data shorter than the header cannot hold an IV and tag, so it fails with the
                // same exception type as a wrong key; exactly 28 bytes decrypt to an empty array
                // when the tag matches.
                if (data.length < HEADER) {
                    throw new CipherDecryptionException("protected data too short: " + data.length, null);
                }
                byte[] iv = java.util.Arrays.copyOfRange(data, 0, SecurityServiceProvider.IV_LENGTH);
                byte[] tag = java.util.Arrays.copyOfRange(data, SecurityServiceProvider.IV_LENGTH, HEADER);
                byte[] result = new byte[data.length - HEADER];
                try (SecurityService security = provider.create()) {
                    security.decryptGCM(SecureKey.fromString(key), iv, tag, data, HEADER, result.length, result, 0);
                }
                return result;
            }
        };
    }
}
