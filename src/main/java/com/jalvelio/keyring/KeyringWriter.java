/*
 * Stores a new settings key in the keyring as a Base64 string, under a KeyModel named "local". If
 * a keyring already exists and its secret differs from the encoded new key, every
 * CredentialsService first re-encrypts its credentials from the old secret to the new one. Only
 * after that is the keyring file written.
 */
package com.jalvelio.keyring;

import com.jalvelio.common.CredentialsService;
import com.jalvelio.dto.keyring.KeyModel;

import java.io.IOException;
import java.util.Base64;
import java.util.List;

public class KeyringWriter {

    private final List<CredentialsService> services;
    private final KeyringIO keyringIO;

    public KeyringWriter(KeyringIO keyringIO, List<CredentialsService> services) {
        this.keyringIO = keyringIO;
        this.services = services;
    }

    public void writeSettingsKey(byte[] settingsKey) throws IOException {

        var key = Base64.getEncoder().encodeToString(settingsKey);
        // If no keyring exists or it cannot be read, no re-encryption happens and the key is
        // simply written.
        var modelDisk = keyringIO.getModel();

        // Re-encrypt stored credentials when the settings key changes
        if (modelDisk.isPresent()) {
            var secret = modelDisk.get().getSecret();
            if (!secret.equals(key)) {
                services.forEach(s -> s.reEncryptCredentials(secret, key));
            }
        }


        // Runs even when the key is unchanged, which rewrites the file with a freshly encrypted
        // copy.
        keyringIO.writeModel(new KeyModel("local", key));
    }


}
