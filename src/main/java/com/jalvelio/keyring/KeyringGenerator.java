package com.jalvelio.keyring;

import java.security.SecureRandom;

/**
 * Generates new settings keys.
 */
public class KeyringGenerator {
    private static final int KEY_LENGTH = 32;

    private final SecureRandom secureRandom;

    public KeyringGenerator(SecureRandom secureRandom) {
        this.secureRandom = secureRandom;
    }

    /**
     * A new random 256-bit settings key.
     */
    public byte[] generateSettingsKey() {
        byte[] key = new byte[KEY_LENGTH];
        secureRandom.nextBytes(key);
        return key;
    }
}
