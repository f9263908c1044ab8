/*
 * Yields an optional transport key from settings, account credentials and a backup time in
 * seconds, or throws TransportKeyException.
 */
package com.jalvelio;

import com.jalvelio.cloud.AccountCredentials;
import com.jalvelio.security.SecureKey;
import com.jalvelio.settings.SettingStore;

import java.util.Optional;

/**
 * Supplies the secure key for transport encryption, if any.
 */
public interface TransportKeyProvider
{
    Optional<SecureKey> getSecureKey(SettingStore settingStore, AccountCredentials accountCredentials,
                                     long backupDateInSeconds) throws TransportKeyException;

    /**
     * Ignores its arguments and always yields an empty key.
     */
    TransportKeyProvider DISABLED = (settingStore, accountCredentials, backupDateInSeconds) -> Optional.empty();
}
