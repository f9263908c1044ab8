/*
 * Loads the client key store from the install folder and turns it into key managers. initKeyStore
 * loads the file with the platform's default key store type and the password from decodeKey.
 * getKeyManagers hands the loaded store to the agent framework's default key manager factory.
 * Certificate errors from loading, and algorithm or key recovery errors from the factory, are
 * rethrown as KeyStoreException.
 */
package com.jalvelio.shared.utils;

import com.jalvelio.agentframework.rez.Files;
import com.jalvelio.agentframework.rpc.SSLUtils;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;

import javax.net.ssl.KeyManager;

/**
 * The client key store that ships in the install folder ({@link Files#TRUST_STORE}), opened with the
 * password that the agent framework's {@link SSLUtils} uses for its key stores.
 */
public final class KeyStoreUtils {

    private KeyStoreUtils() {
    }

    /**
     * The store file must use this same password, or load fails.
     */
    public static char[] decodeKey() {
        return SSLUtils.pwd();
    }

    public static KeyStore initKeyStore() throws KeyStoreException, NoSuchAlgorithmException, IOException {
        KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
        try (InputStream in = new FileInputStream(Files.getFile(Files.TRUST_STORE))) {
            // Try-with-resources closes the stream whether or not load succeeds; a missing file
            // surfaces as an IOException from the stream.
            keyStore.load(in, decodeKey());
        } catch (java.security.cert.CertificateException e) {
            throw new KeyStoreException(e);
        }
        return keyStore;
    }

    public static KeyManager[] getKeyManagers(KeyStore keyStore) throws KeyStoreException {
        try {
            return SSLUtils.getDefaultKeyManagerFactory(keyStore).getKeyManagers();
        } catch (NoSuchAlgorithmException | UnrecoverableKeyException e) {
            throw new KeyStoreException(e);
        }
    }
}
