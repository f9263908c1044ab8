/*
 * Adapts the platform's Blowfish cipher to BlockCipher. engineInit must run first, because cipher
 * stays null until it does. Each piece goes through engineUpdate, and the last through
 * engineDoFinal.
 */
package com.jalvelio.util.crypto;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Blowfish (ECB, PKCS#5 padding) through the Java cryptography provider; the key is the UTF-8
 * bytes of the key text.
 */
public class Blowfish implements BlockCipher {
    private Cipher cipher;

    @Override
    public void engineInit(int mode, String key) throws EncryptionException {
        try {
            cipher = Cipher.getInstance("Blowfish/ECB/PKCS5Padding");
            // Any mode other than FileCipher.ENCRYPT sets up decryption.
            cipher.init(mode == FileCipher.ENCRYPT ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE,
                    new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "Blowfish"));
        } catch (GeneralSecurityException e) {
            throw new EncryptionException("Could not set up Blowfish", e);
        }
    }

    @Override
    public byte[] engineUpdate(byte[] input, int offset, int length) {
        byte[] out = cipher.update(input, offset, length);
        // Cipher.update can return null when the input does not complete a block. For example, 5
        // bytes into an 8-byte Blowfish block yield no output, so callers get an empty array
        // instead.
        return out != null ? out : new byte[0];
    }

    @Override
    public byte[] engineDoFinal(byte[] input, int offset, int length) throws EncryptionException {
        try {
            return cipher.doFinal(input, offset, length);
        } catch (GeneralSecurityException e) {
            throw new EncryptionException("Blowfish failed on the data", e);
        }
    }
}
