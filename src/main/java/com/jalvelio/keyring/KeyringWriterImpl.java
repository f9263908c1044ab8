package com.jalvelio.keyring;

import com.jalvelio.common.CredentialsService;

import java.util.List;

/**
 * The keyring writer the service runs with: it stores the settings key and re-encrypts the stored
 * credentials of every credentials service when the key changes.
 */
public class KeyringWriterImpl extends KeyringWriter {

    public KeyringWriterImpl(KeyringIO keyringIO, List<CredentialsService> services) {
        super(keyringIO, services);
    }
}
