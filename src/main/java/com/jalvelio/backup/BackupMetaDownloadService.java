package com.jalvelio.backup;

import com.jalvelio.account.BackupAccountCheckException;
import com.jalvelio.agentservice.account.AccountSettingsManager;
import com.jalvelio.agentservice.backup.browse.download.BackupDownloader;
import com.jalvelio.cloud.AccountCredentials;
import com.jalvelio.cloud.StoragePlatformException;
import com.jalvelio.common.TreePath;
import com.jalvelio.security.KeyNotFoundException;
import com.jalvelio.util.stream.ProgressImpl;
import com.google.common.base.Preconditions;

import java.io.IOException;
import java.time.Instant;
import java.util.Map;

/**
 * Fetches the metadata a backup stored (such as the settings of its features), by backup date.
 */
public class BackupMetaDownloadService {
    private final BackupDownloader backupDownloader;
    private final AccountSettingsManager accountSettingsManager;

    public BackupMetaDownloadService(BackupDownloader backupDownloader, AccountSettingsManager accountSettingsManager) {
        this.backupDownloader = Preconditions.checkNotNull(backupDownloader, "backupDownloader");
        this.accountSettingsManager = Preconditions.checkNotNull(accountSettingsManager, "accountSettingsManager");
    }

    /**
     * The metadata of the account's backup of that date, downloading its index first where it is
     * not cached.
     */
    public Map<TreePath, byte[]> getMetaData(AccountCredentials credentials, Instant backupDate)
            throws IOException, StoragePlatformException, BackupAccountCheckException, KeyNotFoundException {
        BackupInfo backupInfo = backupDownloader.download(credentials, accountSettingsManager.getSettingStore(),
                BackupDate.fromInstant(backupDate), new ProgressImpl());
        return backupInfo.getMetaInput().getMetaDataMap();
    }
}
