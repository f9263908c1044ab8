/*
 * Spring service that makes one RestoreContextFactory per task. Each factory gets the string
 * resources, account store and resolver factory injected here, plus the retry settings,
 * cancellation token, snapshot provider factory and telemetry session the caller passes, so tasks
 * share no retry or cancellation state.
 */
package com.jalvelio.service.restore;

import com.jalvelio.cloud.RetryStatus;
import com.jalvelio.common.CancellationToken;
import com.jalvelio.common.StringResource;
import com.jalvelio.restore.snapshot.SnapshotBackupMountPayloadInputProviderFactory;
import com.jalvelio.service.account.BackupAccountResolver;
import com.jalvelio.service.account.BackupAccountResolverFactory;
import com.talrotro.telemetry.TelemetrySession;

import org.springframework.stereotype.Service;

/**
 * Makes the restore context factory of one task.
 */
@Service
public class RestoreContextService {
    private final StringResource strRes;
    /**
     * Shared by every factory made here, each of which stores the restored account's profile in
     * it.
     */
    private final BackupAccountResolver.AccountStore accountStore;
    private final BackupAccountResolverFactory backupAccountResolverFactory;

    public RestoreContextService(StringResource strRes, BackupAccountResolver.AccountStore accountStore,
                                 BackupAccountResolverFactory backupAccountResolverFactory) {
        this.strRes = strRes;
        this.accountStore = accountStore;
        this.backupAccountResolverFactory = backupAccountResolverFactory;
    }

    /**
     * The retry count, delay and status build the RetryManager of getContext's account lookup; the
     * token stops the lookup and the restore session's reads.
     */
    public RestoreContextFactory createFactory(int maximumRetryCount, int retryDelay, CancellationToken cancellationToken,
                                               RetryStatus retryStatus,
                                               SnapshotBackupMountPayloadInputProviderFactory snapshotInputProviderFactory,
                                               TelemetrySession telemetrySession) {
        // A new factory on every call, so the token and retry status of one task are not reused by
        // another.
        return new RestoreContextFactory(strRes, accountStore, backupAccountResolverFactory, maximumRetryCount, retryDelay,
                cancellationToken, retryStatus, snapshotInputProviderFactory, telemetrySession);
    }
}
