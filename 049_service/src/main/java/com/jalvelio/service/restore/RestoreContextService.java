package com.jalvelio.service.restore;

import com.jalvelio.cloud.RetryStatus;
import com.jalvelio.common.CancellationToken;
import com.jalvelio.common.StringResource;
import com.jalvelio.restore.snapshot.SnapshotBackupMountPayloadInputProviderFactory;
import com.jalvelio.service.account.BackupAccountResolver;
import com.talrotro.telemetry.TelemetrySession;

import org.springframework.stereotype.Service;

/**
 * Makes the restore context factory of one task.
 */
@Service
public class RestoreContextService {
    private final StringResource strRes;
    private final BackupAccountResolver.AccountStore accountStore;

    public RestoreContextService(StringResource strRes, BackupAccountResolver.AccountStore accountStore) {
        this.strRes = strRes;
        this.accountStore = accountStore;
    }

    /**
     * The retry count, delay and status are those of the task's RetryManager, which the caller
     * builds and hands to getContext; the token stops the restore session's reads.
     */
    public RestoreContextFactory createFactory(int maximumRetryCount, int retryDelay, CancellationToken cancellationToken,
                                               RetryStatus retryStatus,
                                               SnapshotBackupMountPayloadInputProviderFactory snapshotInputProviderFactory,
                                               TelemetrySession telemetrySession) {
        return new RestoreContextFactory(strRes, accountStore, cancellationToken, snapshotInputProviderFactory, telemetrySession);
    }
}
