package com.talrotro.archiving.backup;

import com.jalvelio.cloud.AccountCredentials;
import com.jalvelio.cloud.StorageServer;
import com.jalvelio.common.StatusText;

import java.time.Instant;
import java.util.Map;

/**
 * Makes sure the rehydration service is installed and knows the account before a backup runs.
 */
public interface RehydrationServiceBackupInstaller {

    /**
     * @return the parameters to record with the backup, empty when nothing was installed
     */
    Map<String, String> install(AccountCredentials credentials, String accountServerHost, StorageServer storageServer,
                                Instant backupDate, StatusText statusText);
}
