/*
 * Fetches an account's backup list from the storage platform and returns it sorted newest first. A
 * platform instance is obtained from the settings and the optional alternate server, its info
 * logging is set, and the account's storage server is resolved from the credentials. The server's
 * account profile is stored in the account settings manager before the list is requested, so that
 * happens even if the listing then fails.
 */
package com.jalvelio.agentservice.backup.stored;

import com.jalvelio.agentservice.account.AccountSettingsManager;
import com.jalvelio.agentservice.cloud.StoragePlatformProvider;
import com.jalvelio.cloud.AccountCredentials;
import com.jalvelio.cloud.BackupsManager;
import com.jalvelio.cloud.RetryManager;
import com.jalvelio.cloud.StoragePlatform;
import com.jalvelio.cloud.StoragePlatformBackupInfo;
import com.jalvelio.cloud.StoragePlatformException;
import com.jalvelio.cloud.StorageServer;
import com.jalvelio.common.CancellationToken;
import com.jalvelio.common.StringResource;
import com.jalvelio.service.storedbackups.RemoteBackupsListProvider;
import com.jalvelio.settings.SettingStore;
import com.google.common.collect.Ordering;

import java.io.IOException;
import java.util.List;
import java.util.Optional;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class RemoteBackupLocatorService implements RemoteBackupsListProvider {

    private final StringResource strRes;
    private final StoragePlatformProvider storagePlatformProvider;
    private final AccountSettingsManager accountSettingsManager;

    @Autowired
    public RemoteBackupLocatorService(StringResource strRes, StoragePlatformProvider storagePlatformProvider,
                                      AccountSettingsManager accountSettingsManager) {
        this.strRes = strRes;
        this.storagePlatformProvider = storagePlatformProvider;
        this.accountSettingsManager = accountSettingsManager;
    }

    /**
     * Same listing through the server the settings select, with no alternate server.
     */
    public List<StoragePlatformBackupInfo> getRemoteSortedBackups(SettingStore settingStore,
                                                                  AccountCredentials credentials,
                                                                  CancellationToken cancellationToken,
                                                                  boolean suppressInfoLogging)
            throws StoragePlatformException, IOException {
        return getRemoteSortedBackups(settingStore, credentials, cancellationToken, suppressInfoLogging, Optional.empty());
    }

    /**
     * As above, through the alternate storage server where one is given.
     */
    public List<StoragePlatformBackupInfo> getRemoteSortedBackups(SettingStore settingStore,
                                                                  AccountCredentials credentials,
                                                                  CancellationToken cancellationToken,
                                                                  boolean suppressInfoLogging,
                                                                  Optional<String> alternateServer)
            throws StoragePlatformException, IOException {

        // Compares entries by their backup date as resolved with the string resource and then
        // reverses, so dates of 1, 3 and 2 days ago come out as 1, 2, 3 days ago.
        Ordering<StoragePlatformBackupInfo> backupInfoOrdering = new Ordering<StoragePlatformBackupInfo>() {
            @Override
            public int compare(StoragePlatformBackupInfo left, StoragePlatformBackupInfo right) {
                return left.getBackupDate(strRes).compareTo(right.getBackupDate(strRes));
            }
        }.reverse();

        StoragePlatform storagePlatform = storagePlatformProvider.get(settingStore, alternateServer);
        storagePlatform.setSuppressInfoLogging(suppressInfoLogging);

        StorageServer storageServer = storagePlatform.get(credentials);
        BackupsManager backupsManager = storageServer.getBackupsManager();

        accountSettingsManager.setProfile(storageServer.getAccount().getProfile());

        // Passes a disabled retry manager and the caller's token. sortedCopy builds a new sorted
        // list instead of sorting the one returned by the manager.
        return backupInfoOrdering.sortedCopy(backupsManager.getBackupList(credentials,
                RetryManager.disabled(),
                cancellationToken
        ));
    }
}
