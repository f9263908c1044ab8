/*
 * Builds a RestoreContext for a backup and chooses how payloads are read according to the backup's
 * platform type. The three-argument getContext obtains a StoragePlatform from the setting store,
 * builds a RetryManager from the configured count, delay and status tied to the cancellation
 * token, and connects to a StorageServer. It then passes everything to the five-argument
 * getContext. That method logs the account, applies its profile, and then either opens a restore
 * session on the server for online-style backups, or, through createRestoreContext, reads payloads
 * from the paths recorded in BackupInfo for snapshot and local backups.
 */
package com.jalvelio.agentservice.restore2;

import com.jalvelio.StoragePlatformBackupType;
import com.jalvelio.agentservice.account.AccountSettingsManager;
import com.jalvelio.agentservice.cloud.StoragePlatformProvider;
import com.jalvelio.backup.BackupInfo;
import com.jalvelio.cloud.Account;
import com.jalvelio.cloud.AccountCredentials;
import com.jalvelio.cloud.ClientRestoreType;
import com.jalvelio.cloud.RestoreSession;
import com.jalvelio.cloud.RetryManager;
import com.jalvelio.cloud.RetryStatus;
import com.jalvelio.cloud.StoragePlatform;
import com.jalvelio.cloud.StoragePlatformException;
import com.jalvelio.cloud.StorageServer;
import com.jalvelio.common.CancellationToken;
import com.jalvelio.common.StringResource;
import com.jalvelio.common.file.FileService;
import com.jalvelio.restore.RestoreContext;
import com.jalvelio.restore.StandardRestoreContext;
import com.jalvelio.restore.online.OnlineBackupMountPayloadInputProvider;
import com.jalvelio.restore.snapshot.SnapshotBackupMountPayloadInputProvider;
import com.jalvelio.settings.SettingStore;
import com.jalvelio.snapshot.SnapshotReferencedPayloadReaderSupplierFactory;
import com.google.common.base.Preconditions;

import java.io.IOException;
import java.nio.file.Paths;
import java.text.MessageFormat;

import javax.annotation.Nonnull;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RestoreContextFactory {
    private static final Logger LOGGER = LoggerFactory.getLogger(RestoreContextFactory.class);

    private final SettingStore settingStore;
    private final StoragePlatformProvider storagePlatformProvider;
    /**
     * Together with retryDelay and retryStatus, used only when the three-argument getContext
     * builds its RetryManager.
     */
    private final int maximumRetryCount;
    private final int retryDelay;
    /**
     * Shared by the retry manager, the restore session and both payload input providers, so
     * cancelling it reaches every stage of the restore.
     */
    private final CancellationToken cancellationToken;
    private final RetryStatus retryStatus;
    private final StringResource strRes;
    private final AccountSettingsManager accountSettingsManager;
    private final FileService fileService;

    public RestoreContextFactory(SettingStore settingStore,
                                 StoragePlatformProvider storagePlatformProvider,
                                 int maximumRetryCount,
                                 int retryDelay,
                                 CancellationToken cancellationToken,
                                 RetryStatus retryStatus,
                                 @Nonnull StringResource strRes,
                                 AccountSettingsManager accountSettingsManager,
                                 FileService fileService) {
        // Only these three arguments are checked; the remaining ones are stored as given.
        Preconditions.checkNotNull(settingStore, "settingStore");
        Preconditions.checkNotNull(storagePlatformProvider, "storagePlatformProvider");
        Preconditions.checkNotNull(strRes, "strRes");
        this.settingStore = settingStore;
        this.storagePlatformProvider = storagePlatformProvider;
        this.maximumRetryCount = maximumRetryCount;
        this.retryDelay = retryDelay;
        this.cancellationToken = cancellationToken;
        this.strRes = strRes;
        this.retryStatus = retryStatus;
        this.accountSettingsManager = accountSettingsManager;
        this.fileService = fileService;
    }

    public RestoreContext getContext(StorageServer storageServer, RetryManager retryManager, AccountCredentials credentials, BackupInfo backupInfo, long restoreDateInSeconds) throws IOException, StoragePlatformException {
        Account account = storageServer.getAccount();

        LOGGER.info(MessageFormat.format(strRes.getString("using.backup.account.0.1.2"), account.getGroup(), account.getName(), account.getId()));

        // The profile is applied before the backup type is examined, so it remains set even when a
        // PENDING or OFFLINE backup is rejected just below.
        accountSettingsManager.setProfile(storageServer.getAccount().getProfile());

        StoragePlatformBackupType platformBackupType = backupInfo.getDescriptor().getType();
        switch (platformBackupType) {
            // Pending and offline backups cannot be restored, and callers receive
            // UnsupportedOperationException rather than a context.
            case PENDING:
                throw new UnsupportedOperationException("backup still pending");
            case OFFLINE:
                throw new UnsupportedOperationException("backup offline");
            case ONLINE:
            case ROLLUP:
            // ONLINE, ROLLUP and HSM share one path that reads payloads through a server restore
            // session and is labelled CLIENT.
            case HSM: {
                ClientRestoreType restoreType = ClientRestoreType.CLIENT;
                // The session is opened for the descriptor's own date, while restoreDateInSeconds
                // is passed separately into the context.
                RestoreSession session = storageServer.getBackupsManager().createRestoreSession(credentials, backupInfo.getDescriptor().getDateInSeconds(), retryManager, cancellationToken);
                OnlineBackupMountPayloadInputProvider onlineBackupMountPayloadInputProvider = new OnlineBackupMountPayloadInputProvider(session, retryManager, cancellationToken, strRes);
                return new StandardRestoreContext(restoreType, onlineBackupMountPayloadInputProvider, restoreDateInSeconds, credentials, storageServer);
            }
            case SNAPSHOT:
                return createRestoreContext(credentials, backupInfo, restoreDateInSeconds, storageServer, ClientRestoreType.SNAPSHOT);
            case LOCAL:
                return createRestoreContext(credentials, backupInfo, restoreDateInSeconds, storageServer, ClientRestoreType.LOCAL);
            // Reached by any other enum constant, which is reported as an IllegalStateException
            // that names the type.
            default:
                throw new IllegalStateException("unsupported backup type: " + platformBackupType);
        }
    }

    /**
     * Shared by SNAPSHOT and LOCAL, which differ only in the restore type label. The reader
     * factory is built from the backup key and payload container paths, and the provider opens the
     * descriptor path as the snapshot root, so no server session is created.
     */
    private RestoreContext createRestoreContext(AccountCredentials credentials, BackupInfo backupInfo, long restoreDateInSeconds, StorageServer storageServer, ClientRestoreType restoreType) {
        SnapshotReferencedPayloadReaderSupplierFactory snapshotReferencedPayloadReaderSupplierFactory = new SnapshotReferencedPayloadReaderSupplierFactory(
                strRes, backupInfo.getBackupKey(), backupInfo.getPayloadContainerPaths(), cancellationToken, fileService
        );
        SnapshotBackupMountPayloadInputProvider snapshotBackupMountPayloadInputProvider = new SnapshotBackupMountPayloadInputProvider(strRes, Paths.get(backupInfo.getDescriptor().getPath()), snapshotReferencedPayloadReaderSupplierFactory, cancellationToken, fileService);
        return new StandardRestoreContext(restoreType, snapshotBackupMountPayloadInputProvider, restoreDateInSeconds, credentials, storageServer);
    }

    public RestoreContext getContext(AccountCredentials credentials, BackupInfo backupInfo, long restoreDateInSeconds) throws IOException, StoragePlatformException {
        StoragePlatform storagePlatform = storagePlatformProvider.get(settingStore);
        RetryManager retryManager = new RetryManager(
                RetryManager.CancellationCheck.delegateToCancellationTokenCheck(cancellationToken),
                maximumRetryCount,
                retryDelay,
                retryStatus
        );
        // The same RetryManager that connects to the server is passed on and reused when the
        // restore session is created.
        StorageServer storageServer = storagePlatform.get(credentials, retryManager, cancellationToken);
        return getContext(storageServer, retryManager, credentials, backupInfo, restoreDateInSeconds);
    }

}
