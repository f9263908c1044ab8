/*
 * Provides a transport key for a backup. Each call resolves the backup account again, gets its
 * storage server and asks it for the key for the given credentials and backup time in seconds.
 * Retries and cancellation are disabled for both calls. A successful result is wrapped in a
 * SecureKey, kept in a field and returned. Account, platform and I/O failures become a
 * TransportKeyException carrying the localized key.transport.failed message.
 */
package com.jalvelio.agentservice;

import com.jalvelio.TransportKeyException;
import com.jalvelio.TransportKeyProvider;
import com.jalvelio.account.BackupAccountCheckException;
import com.jalvelio.cloud.AccountCredentials;
import com.jalvelio.settings.SettingStore;
import com.jalvelio.cloud.RetryManager;
import com.jalvelio.cloud.StoragePlatform;
import com.jalvelio.cloud.StoragePlatformException;
import com.jalvelio.cloud.StorageServer;
import com.jalvelio.common.CancellationToken;
import com.jalvelio.common.StringResource;
import com.jalvelio.security.SecureKey;
import com.jalvelio.service.account.BackupAccountResolver;
import com.jalvelio.service.account.BackupAccountResolverFactory;
import com.talrotro.telemetry.TelemetrySession;

import java.io.IOException;
import java.util.Optional;

public class TransportKeyService implements TransportKeyProvider {

    private final StringResource strRes;
    private final BackupAccountResolverFactory backupAccountResolverFactory;
    /**
     * Holds the most recently fetched key. It is empty until a call succeeds, and each later
     * success replaces it.
     */
    private Optional<SecureKey> transportKey;

    TransportKeyService(StringResource strRes, BackupAccountResolverFactory backupAccountResolverFactory) {
        this.strRes = strRes;
        this.backupAccountResolverFactory = backupAccountResolverFactory;
        this.transportKey = Optional.empty();
    }

    @Override
    public Optional<SecureKey> getSecureKey(SettingStore settingStore, AccountCredentials accountCredentials, long backupDateInSeconds)
            throws TransportKeyException {
        try {
            // A new resolver is built on every call, so account changes are picked up without
            // caching.
            BackupAccountResolver backupAccountResolver = backupAccountResolverFactory.builder().build();
            StoragePlatform storagePlatform = backupAccountResolver.resolve().getStoragePlatform();
            StorageServer storageServer = storagePlatform
                    .get(accountCredentials, RetryManager.disabled(), CancellationToken.DISABLED);
            byte[] transportKey = storageServer.getTransportKey(accountCredentials, backupDateInSeconds,
                    RetryManager.disabled(), CancellationToken.DISABLED);
            // On failure the exception is thrown before this assignment, so the field keeps the
            // key from any earlier success.
            this.transportKey = Optional.of(new SecureKey(transportKey));
        } catch (BackupAccountCheckException | StoragePlatformException | IOException e) {
            throw new TransportKeyException(strRes.getString("key.transport.failed"));
        }
        // Always present when reached, since reaching this line means the fetch succeeded.
        return this.transportKey;
    }
}
