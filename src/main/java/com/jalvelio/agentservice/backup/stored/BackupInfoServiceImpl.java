/*
 * Reads the backup account from account settings and looks up a backup's info for a given instant.
 * getAccountInfo returns empty when the account has no credentials; its result is meant to feed
 * getBackupInfo, which assumes credentials exist. getBackupInfo connects to the account's backup
 * history path and searches the local history first. For online backup types it falls back to
 * downloading the previous backup's info from the storage server found by BackupAccountResolver.
 * Checked exceptions raised during the lookup or download are rethrown wrapped in
 * RuntimeException.
 */
package com.jalvelio.agentservice.backup.stored;

import com.jalvelio.StoragePlatformBackupType;
import com.jalvelio.account.AccountInfo;
import com.jalvelio.account.BackupAccountCheckException;
import com.jalvelio.agentservice.account.AccountSettingsManager;
import com.jalvelio.backup.BackupDate;
import com.jalvelio.backup.BackupDownloadContext;
import com.jalvelio.backup.BackupFinder;
import com.jalvelio.backup.BackupHistory;
import com.jalvelio.backup.BackupInfo;
import com.jalvelio.backup.OnlineBackupDownloadContext;
import com.jalvelio.backup.OnlineBackupLocationFactory;
import com.jalvelio.backup.layout.LayoutService;
import com.jalvelio.cloud.AccountCredentials;
import com.jalvelio.cloud.RetryManager;
import com.jalvelio.cloud.RetryStatus;
import com.jalvelio.cloud.StoragePlatformException;
import com.jalvelio.common.CancellationToken;
import com.jalvelio.common.StringResource;
import com.jalvelio.common.file.FileService;
import com.jalvelio.disk.NetworkConnectionManager;
import com.jalvelio.disk.StorageSystem;
import com.jalvelio.disk.StorageSystemService;
import com.jalvelio.restore.snapshot.SnapshotBackupMountPayloadInputProviderFactory;
import com.jalvelio.security.KeyNotFoundException;
import com.jalvelio.service.account.BackupAccountResolver;
import com.jalvelio.service.account.BackupAccountResolverFactory;
import com.jalvelio.service.backup.BackupDownloadService;
import com.jalvelio.service.backup.BackupDownloadServiceFactory;
import com.jalvelio.service.restore.RestoreContextFactory;
import com.jalvelio.service.restore.RestoreContextService;
import com.jalvelio.settings.SettingStore;
import com.jalvelio.shared.progress.ProgressImpl;
import com.jalvelio.shared.settings.ConnectionRetryCountSetting;
import com.jalvelio.shared.settings.ConnectionRetryDelaySetting;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.Preconditions;
import com.talrotro.telemetry.TelemetrySession;

import java.io.IOException;
import java.nio.file.Path;
import java.time.Instant;
import java.util.Optional;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class BackupInfoServiceImpl implements BackupInfoService {

    private final AccountSettingsManager accountSettingsManager;
    private final BackupFinder backupFinder;
    private final StringResource strRes;
    private final StorageSystemService storageSystemService;
    private final LayoutService layoutService;
    private final FileService fileService;
    private final ObjectMapper objectMapper;
    private final BackupDownloadServiceFactory backupDownloadServiceFactory;
    private final BackupsService backupsService;
    private final RestoreContextService restoreContextService;
    private final ConnectionRetryCountSetting connectionRetryCountSetting;
    private final ConnectionRetryDelaySetting connectionRetryDelaySetting;
    private final BackupAccountResolverFactory backupAccountResolverFactory;

    @Autowired
    public BackupInfoServiceImpl(AccountSettingsManager accountSettingsManager, BackupFinder backupFinder, StringResource strRes, StorageSystemService storageSystemService, LayoutService layoutService, FileService fileService, ObjectMapper objectMapper, BackupDownloadServiceFactory backupDownloadServiceFactory, BackupsService backupsService, RestoreContextService restoreContextService, ConnectionRetryCountSetting connectionRetryCountSetting, ConnectionRetryDelaySetting connectionRetryDelaySetting, BackupAccountResolverFactory backupAccountResolverFactory) {

        this.accountSettingsManager = accountSettingsManager;
        this.backupFinder = backupFinder;
        this.strRes = strRes;
        this.storageSystemService = storageSystemService;
        this.layoutService = layoutService;
        this.fileService = fileService;
        this.objectMapper = objectMapper;
        this.backupDownloadServiceFactory = backupDownloadServiceFactory;
        this.backupsService = backupsService;
        this.restoreContextService = restoreContextService;
        this.connectionRetryCountSetting = connectionRetryCountSetting;
        this.connectionRetryDelaySetting = connectionRetryDelaySetting;
        this.backupAccountResolverFactory = backupAccountResolverFactory;
    }

    /**
     * Retrieves the backup account information from the account settings.
     *
     * @return Account information, or nothing if no account credentials are available
     */
    @Override
    public Optional<AccountInfo> getAccountInfo() {

        AccountInfo accountInfo = accountSettingsManager.getAccountInfo();

        Optional<AccountCredentials> accountCredentials = accountInfo.getAccountCredentials();

        // Only the credentials are checked here. getBackupInfo also requires an encryption key and
        // account id, so a present result can still fail that method's precondition.
        if (accountCredentials.isEmpty()) {

            return Optional.empty();
        }

        return Optional.of(accountInfo);
    }

    @Override
    public Optional<BackupInfo> getBackupInfo(AccountInfo accountInfo, Instant date, StoragePlatformBackupType storagePlatformBackupType, NetworkConnectionManager networkConnectionManager, Optional<String> alternateServer, TelemetrySession telemetrySession)  {

        // Throws IllegalStateException unless both the encryption key and the account id are
        // present. The credentials are not checked here.
        Preconditions.checkState(accountInfo.getEncryptionKey().isPresent() && accountInfo.getAccountId().isPresent());

        // Optional.get throws NoSuchElementException if the credentials are absent, so callers
        // should pass an AccountInfo that getAccountInfo returned as present.
        AccountCredentials accountCredentials = accountInfo.getAccountCredentials().get();

        SettingStore settingStore = accountSettingsManager.getSettingStore();

        // The history location depends on the credentials' account id, the backup type and the
        // current setting store.
        Path backupHistoryPath = backupsService.getHistoryPath(accountCredentials.getAccountId(), storagePlatformBackupType, settingStore);

        // The connection is made before BackupHistory is built and read, so the history path is
        // reachable for both the local lookup and the online location factory below.
        networkConnectionManager.connect(backupHistoryPath);

        // A new BackupHistory is built on every call; this class caches nothing between lookups.
        BackupHistory backupHistory = new BackupHistory(backupHistoryPath, backupFinder, strRes, layoutService, fileService, objectMapper);
        // The same BackupDate is used for the local lookup and for the online download context, so
        // both refer to the same backup.
        BackupDate backupDate = BackupDate.fromInstant(date);

        try {
            Optional<BackupInfo> backupInfoOption = backupHistory.getBackup(accountCredentials, backupDate, storagePlatformBackupType, settingStore);

            // lets try and fetch from online if not available locally.
            if (backupInfoOption.isEmpty() && storagePlatformBackupType != StoragePlatformBackupType.SNAPSHOT && storagePlatformBackupType != StoragePlatformBackupType.IMPORT_PENDING && storagePlatformBackupType != StoragePlatformBackupType.FINALISE_PENDING && storagePlatformBackupType != StoragePlatformBackupType.UNKNOWN && storagePlatformBackupType != StoragePlatformBackupType.UNCLASSIFIED && storagePlatformBackupType != StoragePlatformBackupType.LOCAL) {
                // Reached only when the local history had nothing and the type is not SNAPSHOT,
                // IMPORT_PENDING, FINALISE_PENDING, UNKNOWN, UNCLASSIFIED or LOCAL. For those six
                // types an empty local result is returned as is.
                int maximumRetryCount = connectionRetryCountSetting.getValue(settingStore);
                StorageSystem storageSystem = storageSystemService.getStorageSystem(settingStore);
                int retryDelayInSeconds = connectionRetryDelaySetting.getValue(settingStore);
                RetryStatus retryStatus = new RetryStatus();
                // The download runs with cancellation disabled and the UNSUPPORTED snapshot input
                // provider factory, using a fresh RetryStatus for each call.
                CancellationToken cancellationToken = CancellationToken.DISABLED;
                SnapshotBackupMountPayloadInputProviderFactory inputProviderFactory = SnapshotBackupMountPayloadInputProviderFactory.UNSUPPORTED;
                // The retry count and delay read from settings reach only the restore context
                // factory and, through it, the download service.
                RestoreContextFactory restoreContextFactory = restoreContextService.createFactory(maximumRetryCount, retryDelayInSeconds, cancellationToken, retryStatus, inputProviderFactory, telemetrySession);
                BackupDownloadService backupDownloadService = backupDownloadServiceFactory.createService(storageSystem, restoreContextFactory);
                // The resolver and the download context share this disabled retry manager, unlike
                // the restore context, which gets the configured retry count and delay.
                RetryManager retryManager = RetryManager.disabled();
                BackupAccountResolver backupAccountResolver = backupAccountResolverFactory.builder().retryManager(retryManager)
                        .cancellationToken(cancellationToken)
                        .alternateServer(alternateServer)
                        .build();
                // The resolver is built with alternateServer, and the storage server it returns
                // becomes part of the download context.
                BackupAccountResolver.Result result = backupAccountResolver.resolve();
                BackupDownloadContext backupDownloadContext = new OnlineBackupDownloadContext(accountCredentials, result.getStorageServer(), backupDate, cancellationToken, retryManager);
                // The online location factory uses the same history path the local lookup read.
                // alternateServer is passed to this download call as well as to the resolver.
                BackupInfo backupInfo = backupDownloadService.downloadPreviousBackup(accountCredentials, new OnlineBackupLocationFactory(backupHistoryPath), backupDownloadContext, new ProgressImpl(), alternateServer);
                // Optional.of rejects null, so a null download result would surface as
                // NullPointerException rather than an empty result.
                backupInfoOption = Optional.of(backupInfo);
            }
            return backupInfoOption;
        } catch (BackupAccountCheckException | IOException | StoragePlatformException | KeyNotFoundException e) {
            // The four checked exception types are wrapped unchecked with the original as cause.
            // Unchecked exceptions from the body propagate unwrapped.
            throw new RuntimeException(e);
        }
    }
}
