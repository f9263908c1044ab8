/*
 * Provides a StoragePlatformScanAnalysisManager for the current account. It reads the account
 * credentials from the account settings, refuses when none are stored, and otherwise pairs those
 * credentials with a fresh storage server client. Since the credentials are read again on each
 * get, a later call sees whatever account is current at that time.
 */
package com.jalvelio.agentservice.cloud;

import com.jalvelio.account.AccountInfo;
import com.jalvelio.account.BackupAccountRequiredException;
import com.jalvelio.agentservice.account.AccountSettingsManager;
import com.jalvelio.cloud.AccountCredentials;
import com.jalvelio.cloud.RequestManager;
import com.jalvelio.cloud.StoragePlatformScanAnalysisManager;
import com.jalvelio.cloud.StorageServerClient;
import com.jalvelio.cloud.StorageServerClientProvider;
import com.jalvelio.common.StringResource;
import com.jalvelio.service.cloud.StoragePlatformScanAnalysisManagerProvider;

import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class StoragePlatformScanAnalysisManagerProviderImpl implements StoragePlatformScanAnalysisManagerProvider {

    private static final Logger LOGGER = LoggerFactory.getLogger(StoragePlatformScanAnalysisManagerProviderImpl.class);

    private final StringResource strRes;
    private final RequestManager requestManager;
    private final StorageServerClientProvider storageServerClientProvider;
    private final AccountSettingsManager accountSettingsManager;

    @Autowired
    public StoragePlatformScanAnalysisManagerProviderImpl(StringResource strRes, RequestManager requestManager, StorageServerClientProvider storageServerClientProvider, AccountSettingsManager accountSettingsManager) {
        this.strRes = strRes;
        this.requestManager = requestManager;
        this.storageServerClientProvider = storageServerClientProvider;
        this.accountSettingsManager = accountSettingsManager;
    }

    @Override
    public StoragePlatformScanAnalysisManager get() throws BackupAccountRequiredException {
        // The account info is fetched from the settings manager on every call rather than held in
        // a field.
        AccountInfo accountInfo = accountSettingsManager.getAccountInfo();
        Optional<AccountCredentials> credentialsOptional = accountInfo.getAccountCredentials();

        // Without stored credentials, a localized message is logged and
        // BackupAccountRequiredException is thrown, so callers get no manager at all instead of
        // one without credentials.
        if (credentialsOptional.isEmpty()) {
            LOGGER.error(strRes.getString("a.backup.account.is.required.for.this.action"));
            throw new BackupAccountRequiredException(strRes);
        }

        AccountCredentials credentials = credentialsOptional.get();
        // The client is created only after the credential check passes, so a missing account never
        // creates one.
        StorageServerClient storageServerClient = storageServerClientProvider.get();

        return new StoragePlatformScanAnalysisManager(strRes, requestManager, storageServerClient, credentials);
    }
}
