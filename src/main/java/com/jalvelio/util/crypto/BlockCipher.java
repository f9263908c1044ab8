package com.jalvelio.util.crypto;

/**
 * A block cipher fed in pieces: {@link #engineUpdate} for each piece, {@link #engineDoFinal}
 * for the last.
 */
public interface BlockCipher {
    /**
     * @param mode {@link FileCipher#ENCRYPT} or {@link FileCipher#DECRYPT}
     */
    void engineInit(int mode, String key) throws EncryptionException;

    byte[] engineUpdate(byte[] input, int offset, int length) throws EncryptionException;

    byte[] engineDoFinal(byte[] input, int offset, int length) throws EncryptionException;
}
