/*
 * Opens a restore context for one backup by its platform type. Online, rollup and HSM backups get
 * a restore session on the storage server; snapshot and local backups get a provider from the
 * snapshot factory. Pending and offline ones throw. The second getContext first resolves the
 * account and its server with a RetryManager of its own, then passes both to the first. The
 * account's profile is stored before the type is examined, so it is set even when the type is
 * rejected. One token is shared with the session, the providers and the account lookup.
 */
package com.jalvelio.service.restore;

import com.jalvelio.StoragePlatformBackupType;
import com.jalvelio.account.BackupAccountCheckException;
import com.jalvelio.backup.BackupInfo;
import com.jalvelio.cloud.Account;
import com.jalvelio.cloud.AccountCredentials;
import com.jalvelio.cloud.ClientRestoreType;
import com.jalvelio.cloud.RestoreSession;
import com.jalvelio.cloud.RetryManager;
import com.jalvelio.cloud.RetryStatus;
import com.jalvelio.cloud.StoragePlatformException;
import com.jalvelio.cloud.StorageServer;
import com.jalvelio.common.CancellationToken;
import com.jalvelio.common.StringResource;
import com.jalvelio.restore.RestoreContext;
import com.jalvelio.restore.StandardRestoreContext;
import com.jalvelio.restore.online.OnlineBackupMountPayloadInputProvider;
import com.jalvelio.restore.snapshot.SnapshotBackupMountPayloadInputProviderFactory;
import com.jalvelio.service.account.BackupAccountResolver;
import com.jalvelio.service.account.BackupAccountResolverFactory;
import com.talrotro.telemetry.TelemetrySession;

import java.io.IOException;
import java.text.MessageFormat;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Opens the payload input of one backup for a restore: a restore session on the storage server for
 * online, rollup and HSM backups, the backup's folder for snapshot and local ones. Made by
 * RestoreContextService for one task.
 */
public class RestoreContextFactory {
    private static final Logger LOGGER = LoggerFactory.getLogger(RestoreContextFactory.class);

    private final StringResource strRes;
    /**
     * Receives the profile of the account being restored from, at the start of every getContext.
     */
    private final BackupAccountResolver.AccountStore accountStore;
    private final CancellationToken cancellationToken;
    private final SnapshotBackupMountPayloadInputProviderFactory snapshotInputProviderFactory;
    private final TelemetrySession telemetrySession;
    private final BackupAccountResolverFactory backupAccountResolverFactory;
    /**
     * With retryDelay and retryStatus, used only to build the RetryManager in the second
     * getContext.
     */
    private final int maximumRetryCount;
    private final int retryDelay;
    private final RetryStatus retryStatus;

    RestoreContextFactory(StringResource strRes, BackupAccountResolver.AccountStore accountStore,
                          BackupAccountResolverFactory backupAccountResolverFactory,
                          int maximumRetryCount, int retryDelay, CancellationToken cancellationToken,
                          RetryStatus retryStatus,
                          SnapshotBackupMountPayloadInputProviderFactory snapshotInputProviderFactory,
                          TelemetrySession telemetrySession) {
        this.strRes = strRes;
        this.accountStore = accountStore;
        this.backupAccountResolverFactory = backupAccountResolverFactory;
        this.maximumRetryCount = maximumRetryCount;
        this.retryDelay = retryDelay;
        this.retryStatus = retryStatus;
        this.cancellationToken = cancellationToken;
        this.snapshotInputProviderFactory = snapshotInputProviderFactory;
        this.telemetrySession = telemetrySession;
    }

    /**
     * The account's profile is saved first. Pending and offline backups cannot be restored yet.
     */
    public RestoreContext getContext(StorageServer storageServer, Account account, RetryManager retryManager,
                                     AccountCredentials credentials, BackupInfo backupInfo, long restoreDateInSeconds)
            throws IOException, StoragePlatformException {
        LOGGER.info(MessageFormat.format(strRes.getString("using.backup.account.0.1.2"), account.getGroup(), account.getName(), account.getId()));
        // Done before the type check, so the profile is stored even for a pending or offline
        // backup that then throws.
        accountStore.setProfile(account.getProfile());

        StoragePlatformBackupType platformBackupType = backupInfo.getDescriptor().getType();
        // One event per type name, such as "restore.context.ONLINE".
        telemetrySession.trackEvent("restore.context." + platformBackupType);
        // The type comes from the backup's descriptor, not from the account or the server.
        switch (platformBackupType) {
            case PENDING:
                throw new UnsupportedOperationException("backup still pending");
            case OFFLINE:
                throw new UnsupportedOperationException("backup offline");
            // Online, rollup and HSM fall through to one branch and are all read through a server
            // restore session.
            case ONLINE:
            case ROLLUP:
            case HSM: {
                // The session is opened for the backup's own date from its descriptor;
                // restoreDateInSeconds is only passed on to the context.
                RestoreSession session = storageServer.getBackupsManager().createRestoreSession(credentials,
                        backupInfo.getDescriptor().getDateInSeconds(), retryManager, cancellationToken);
                return new StandardRestoreContext(ClientRestoreType.CLIENT,
                        new OnlineBackupMountPayloadInputProvider(session, retryManager, cancellationToken, strRes),
                        restoreDateInSeconds, credentials, storageServer);
            }
            case SNAPSHOT:
                // Snapshot and local share the same provider factory and differ only in the
                // restore type set on the context.
                return new StandardRestoreContext(ClientRestoreType.SNAPSHOT,
                        snapshotInputProviderFactory.create(backupInfo, cancellationToken), restoreDateInSeconds, credentials, storageServer);
            case LOCAL:
                return new StandardRestoreContext(ClientRestoreType.LOCAL,
                        snapshotInputProviderFactory.create(backupInfo, cancellationToken), restoreDateInSeconds, credentials, storageServer);
            default:
                // Reached for any other type, so a new value of the type fails here rather than
                // being restored by the wrong path.
                throw new IllegalStateException("unsupported backup type: " + platformBackupType);
        }
    }

    /**
     * A new RetryManager is made per call; it serves the account lookup and, for online types, the
     * restore session. directServer is the storage server to use instead of the account's own.
     */
    public RestoreContext getContext(AccountCredentials credentials, BackupInfo backupInfo, long restoreDateInSeconds,
                                     Optional<String> directServer)
            throws IOException, StoragePlatformException, BackupAccountCheckException {
        // Cancelling the token also ends the manager's retries; the same manager serves the lookup
        // and the session.
        RetryManager retryManager = new RetryManager(
                RetryManager.CancellationCheck.delegateToCancellationTokenCheck(cancellationToken),
                maximumRetryCount, retryDelay, retryStatus);
        // The alternate server, when present, takes the place of the account's own one.
        BackupAccountResolver.Result result = backupAccountResolverFactory.builder()
                .retryManager(retryManager)
                .cancellationToken(cancellationToken)
                .alternateServer(directServer)
                .build()
                .resolve();
        // The resolved server and account feed the first getContext.
        return getContext(result.getStorageServer(), result.getAccount(), retryManager, credentials, backupInfo,
                restoreDateInSeconds);
    }
}
