/*
 * Builds snapshot backup contexts. The string resources, tree path factory, security service
 * provider and abortion token fixed at construction are combined, on each createContext call, with
 * the caller's storage server, credentials, backup output, start time, cancellation token and
 * retry manager into a new SnapshotBackupContext.
 */
package com.jalvelio.backup.snapshot;

import com.jalvelio.backup.BackupContext;
import com.jalvelio.backup.BackupContextFactory;
import com.jalvelio.cloud.AccountCredentials;
import com.jalvelio.cloud.RetryManager;
import com.jalvelio.cloud.StoragePlatform;
import com.jalvelio.cloud.StorageServer;
import com.jalvelio.common.AbortionToken;
import com.jalvelio.common.CancellationToken;
import com.jalvelio.common.StringResource;
import com.jalvelio.common.TreePathFactory;
import com.jalvelio.disk.BackupOutput;
import com.jalvelio.security.SecurityServiceProvider;

import java.io.IOException;

public class SnapshotBackupOutputFactory implements BackupContextFactory {

    private final StringResource strRes;
    private final TreePathFactory treePathFactory;
    private final SecurityServiceProvider securityServiceProvider;
    /**
     * One abortion token object is held here and handed to every context this factory creates, so
     * they all share it.
     */
    private final AbortionToken abortionToken;

    public SnapshotBackupOutputFactory(StringResource strRes, TreePathFactory treePathFactory,
        SecurityServiceProvider securityServiceProvider, AbortionToken abortionToken) {
        this.strRes = strRes;
        this.treePathFactory = treePathFactory;
        this.securityServiceProvider = securityServiceProvider;
        this.abortionToken = abortionToken;
    }

    @Override
    public BackupContext createContext(StoragePlatform storagePlatform, StorageServer storageServer,
        AccountCredentials accountCredentials, long startTime, CancellationToken cancellationToken, RetryManager retryManager,
        RetryManager backupSessionRetryManager, BackupOutput backupOutput) throws IOException {
        // A new context is built on every call, and nothing is cached between calls.
        return new SnapshotBackupContext(treePathFactory, securityServiceProvider, storageServer, accountCredentials, backupOutput, startTime,
            strRes, cancellationToken, retryManager, abortionToken);
    }
}
