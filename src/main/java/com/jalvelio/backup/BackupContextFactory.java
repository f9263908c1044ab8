/*
 * Creates a BackupContext for one backup date from a platform, server, credentials, cancellation
 * token and output. It takes two retry managers, the second used for backup writes.
 */
package com.jalvelio.backup;

import com.jalvelio.cloud.AccountCredentials;
import com.jalvelio.cloud.RetryManager;
import com.jalvelio.cloud.StoragePlatform;
import com.jalvelio.cloud.StorageServer;
import com.jalvelio.common.CancellationToken;
import com.jalvelio.disk.BackupOutput;

import java.io.IOException;

public interface BackupContextFactory {
  BackupContext createContext(StoragePlatform storagePlatform, StorageServer storageServer,
                              AccountCredentials credentials, long backupDateInSeconds,
                              CancellationToken cancellationToken,
                              RetryManager retryManager,
                              RetryManager backupWriteRetryManager,
                              BackupOutput backupOutput) throws IOException;
}
