package com.jalvelio.util.setting;

/**
 * Keeps the properties text on disk as it is.
 */
public class PropertyStoreNoEncryption implements PropertyStore.Encryption {
    @Override
    public byte[] encrypt(byte[] plain) {
        return plain;
    }

    @Override
    public byte[] decrypt(byte[] stored) {
        return stored;
    }
}
