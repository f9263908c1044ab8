package com.jalvelio.common;

/**
 * A service that stores credentials encrypted with the settings key, and encrypts them again when
 * the key changes.
 */
public interface CredentialsService {

    void reEncryptCredentials(String settingsKeyOld, String settingsKeyNew);
}
