/*
 * Fetches a previous backup's info or its layout file from online storage, building every
 * collaborator fresh from the given SettingStore on each call. The Progress overload of download
 * connects through StoragePlatformProvider and applies the server's account profile. The
 * TelemetrySession overload and downloadLayoutInfo share createService and createDownloadContext,
 * which resolve the server through a backup account resolver that can target an alternate server.
 * Every path resolves the backup history location from the setting store and wraps it in an
 * InternalBackupLocationFactory. The retry settings reach only the restore context factory, while
 * the server connection and download context get a disabled RetryManager.
 */
package com.jalvelio.agentservice.backup.browse.download;

import com.jalvelio.account.BackupAccountCheckException;
import com.jalvelio.agentservice.account.AccountSettingsManager;
import com.jalvelio.agentservice.cloud.StoragePlatformProvider;
import com.jalvelio.agentservice.restore2.RestoreContextFactory;
import com.jalvelio.backup.BackupDate;
import com.jalvelio.backup.BackupDownloadContext;
import com.jalvelio.backup.BackupInfo;
import com.jalvelio.backup.InternalBackupLocationFactory;
import com.jalvelio.backup.OnlineBackupDownloadContext;
import com.jalvelio.backup.layout.LayoutInfo;
import com.jalvelio.cloud.AccountCredentials;
import com.jalvelio.cloud.RetryManager;
import com.jalvelio.cloud.RetryStatus;
import com.jalvelio.cloud.StoragePlatform;
import com.jalvelio.cloud.StoragePlatformException;
import com.jalvelio.cloud.StorageServer;
import com.jalvelio.common.CancellationToken;
import com.jalvelio.common.StringResource;
import com.jalvelio.common.file.FileService;
import com.jalvelio.disk.StorageSystem;
import com.jalvelio.disk.StorageSystemService;
import com.jalvelio.restore.snapshot.SnapshotBackupMountPayloadInputProviderFactory;
import com.jalvelio.security.KeyNotFoundException;
import com.jalvelio.service.account.BackupAccountResolverFactory;
import com.jalvelio.service.locations.Locations;
import com.jalvelio.service.restore.RestoreContextService;
import com.jalvelio.settings.SettingStore;
import com.jalvelio.util.stream.Progress;
import com.talrotro.telemetry.TelemetrySession;

import java.io.IOException;
import java.nio.file.Path;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Entry point that fetches a backup's layout and indexes from the storage platform when they are
 * not present locally.
 */
@Component
public class BackupDownloader {

    private static final Logger LOGGER = LoggerFactory.getLogger(BackupDownloader.class);
    private final Locations locations;
    private final AccountSettingsManager accountSettingsManager;
    private final StorageSystemService storageSystemService;
    private final StoragePlatformProvider storagePlatformProvider;
    /**
     * Used only by the Progress overload of download; the TelemetrySession paths use
     * serviceDownloadServiceFactory instead.
     */
    private final BackupDownloadServiceFactory backupDownloadServiceFactory;
    private final FileService fileService;
    private final StringResource strRes;
    private final MaximumRetrySetting maximumRetrySetting;
    private final RetryDelaySetting retryDelaySetting;
    private final RestoreContextService restoreContextService;
    /**
     * Service-layer factory with the same simple name as backupDownloadServiceFactory, so it is
     * written fully qualified; createService builds the service for the TelemetrySession overload
     * and downloadLayoutInfo from it.
     */
    private final com.jalvelio.service.backup.BackupDownloadServiceFactory serviceDownloadServiceFactory;
    /**
     * Used by createDownloadContext to find the storage server, optionally on an alternate server.
     */
    private final BackupAccountResolverFactory backupAccountResolverFactory;

    /**
     * Spring injects all twelve collaborators; the constructor only stores them, so per-call state
     * is never kept on the instance.
     */
    @Autowired
    public BackupDownloader(
            Locations locations,
            AccountSettingsManager accountSettingsManager,
            StorageSystemService storageSystemService,
            StoragePlatformProvider storagePlatformProvider,
            BackupDownloadServiceFactory backupDownloadServiceFactory,
            FileService fileService,
            StringResource strRes,
            MaximumRetrySetting maximumRetrySetting,
            RetryDelaySetting retryDelaySetting,
            RestoreContextService restoreContextService,
            com.jalvelio.service.backup.BackupDownloadServiceFactory serviceDownloadServiceFactory,
            BackupAccountResolverFactory backupAccountResolverFactory
    ) {
        this.locations = locations;
        this.accountSettingsManager = accountSettingsManager;
        this.storageSystemService = storageSystemService;
        this.storagePlatformProvider = storagePlatformProvider;
        this.backupDownloadServiceFactory = backupDownloadServiceFactory;
        this.fileService = fileService;
        this.strRes = strRes;
        this.maximumRetrySetting = maximumRetrySetting;
        this.retryDelaySetting = retryDelaySetting;
        this.restoreContextService = restoreContextService;
        this.serviceDownloadServiceFactory = serviceDownloadServiceFactory;
        this.backupAccountResolverFactory = backupAccountResolverFactory;
    }

    /**
     * Builds every per-call collaborator from the given setting store before delegating to
     * BackupDownloadService.
     */
    public BackupInfo download(AccountCredentials credentials, SettingStore settingStore, BackupDate backupDate, Progress progress) throws KeyNotFoundException, IOException, StoragePlatformException {
        // Logged before any storage system lookup or network work, so the message appears even
        // when a later step throws.
        LOGGER.info(strRes.getString("backup.not.found.retrieving"));

        // The storage system depends on the setting store and is handed to the service factory
        // together with the restore context factory.
        StorageSystem storageSystem = storageSystemService.getStorageSystem(settingStore);

        // Retry count and delay come from settings, but only the restore context factory receives
        // them.
        int maximumRetryCount = maximumRetrySetting.getValue(settingStore);
        int retryDelay = retryDelaySetting.getValue(settingStore);
        // Each call gets its own RetryStatus, so retry state from one download is not carried into
        // the next.
        RetryStatus retryStatus = new RetryStatus();
        // Cancellation is disabled both for the restore context and for the storage server
        // connection, so this download cannot be cancelled through this path.
        CancellationToken cancellationToken = CancellationToken.DISABLED;
        RestoreContextFactory restoreContextFactory = new RestoreContextFactory(settingStore, storagePlatformProvider, maximumRetryCount, retryDelay, cancellationToken, retryStatus, strRes, accountSettingsManager, fileService);

        BackupDownloadService backupDownloadService = backupDownloadServiceFactory.createService(storageSystem, restoreContextFactory);

        // The storage server connection and the download context use a disabled retry manager,
        // unlike the restore context.
        RetryManager retryManager = RetryManager.disabled();
        // The platform is chosen per setting store, and the server connection is opened with the
        // caller's credentials and the disabled retry manager.
        StoragePlatform storagePlatform = storagePlatformProvider.get(settingStore);
        StorageServer storageServer = storagePlatform.get(credentials, retryManager, cancellationToken);
        // The account profile from the server is applied before any download begins.
        accountSettingsManager.setProfile(storageServer.getAccount().getProfile());

        // The download context holds the same server connection, cancellation token and retry
        // manager as above, tied to the requested backup date.
        BackupDownloadContext backupDownloadContext = new OnlineBackupDownloadContext(credentials, storageServer, backupDate, cancellationToken, retryManager);
        Path backupHistoryPath = locations.getBackupHistoryLocation().resolvePath(settingStore);
        // Index files are placed under the backup history location for this setting store.
        InternalBackupLocationFactory locationFactory = new InternalBackupLocationFactory(backupHistoryPath);

        // The setting store is passed on again here, so the service can read further settings
        // itself.
        return backupDownloadService.downloadPreviousBackup(credentials, locationFactory, backupDownloadContext, progress, settingStore);
    }

    /**
     * Downloads the backup's layout and indexes from the account's storage server, or from
     * alternateServer when one is given.
     */
    public BackupInfo download(AccountCredentials credentials, SettingStore settingStore, BackupDate backupDate,
                               com.jalvelio.shared.progress.Progress progress, Optional<String> alternateServer,
                               TelemetrySession telemetrySession)
            throws KeyNotFoundException, IOException, StoragePlatformException, BackupAccountCheckException {
        LOGGER.info(strRes.getString("backup.not.found.retrieving"));
        // Java evaluates arguments left to right, so the service is created and the history path
        // is resolved before createDownloadContext contacts the account resolver; a failure there
        // still means nothing is downloaded.
        Path backupHistoryPath = locations.getBackupHistoryLocation().resolvePath(settingStore);
        // alternateServer goes both to the download context and to downloadPreviousBackup itself;
        // unlike the Progress overload, no account profile is applied on this path.
        return createService(settingStore, telemetrySession).downloadPreviousBackup(credentials,
                new InternalBackupLocationFactory(backupHistoryPath),
                createDownloadContext(credentials, backupDate, alternateServer), progress, alternateServer);
    }

    /**
     * Brings the backup's layout file up to date under the backup history location, downloading it
     * when the server has a newer one.
     */
    public LayoutInfo downloadLayoutInfo(AccountCredentials credentials, SettingStore settingStore, BackupDate backupDate,
                                         Optional<String> alternateServer, TelemetrySession telemetrySession)
            throws IOException, StoragePlatformException, BackupAccountCheckException {
        // No log message is written on this path, unlike either download overload.
        Path backupHistoryPath = locations.getBackupHistoryLocation().resolvePath(settingStore);
        // The service, download context and location factory are built just as in the
        // TelemetrySession overload of download, but getLatestLayoutFile returns only the
        // LayoutInfo.
        return createService(settingStore, telemetrySession).getLatestLayoutFile(credentials,
                createDownloadContext(credentials, backupDate, alternateServer),
                new InternalBackupLocationFactory(backupHistoryPath));
    }

    /**
     * Retry count and delay are read from the setting store on every call, so a changed setting
     * takes effect on the next download; snapshot mount input is marked UNSUPPORTED for the
     * restore context.
     */
    private com.jalvelio.service.backup.BackupDownloadService createService(SettingStore settingStore,
                                                                            TelemetrySession telemetrySession) {
        // As in download above: retries apply to the restore context only; nothing cancels it.
        com.jalvelio.service.restore.RestoreContextFactory restoreContextFactory = restoreContextService.createFactory(
                maximumRetrySetting.getValue(settingStore), retryDelaySetting.getValue(settingStore),
                CancellationToken.DISABLED, new RetryStatus(), SnapshotBackupMountPayloadInputProviderFactory.UNSUPPORTED,
                telemetrySession);
        // The storage system comes from the same setting store as the retry values.
        return serviceDownloadServiceFactory.createService(storageSystemService.getStorageSystem(settingStore),
                restoreContextFactory);
    }

    /**
     * The server is resolved here, so IOException, StoragePlatformException and
     * BackupAccountCheckException raised while resolving reach the public callers before any
     * download starts.
     */
    private BackupDownloadContext createDownloadContext(AccountCredentials credentials, BackupDate backupDate,
                                                        Optional<String> alternateServer)
            throws IOException, StoragePlatformException, BackupAccountCheckException {
        // One RetryManager instance is shared by the resolver and the download context, so neither
        // retries.
        RetryManager retryManager = RetryManager.disabled();
        // An empty alternateServer is passed to the builder unchanged, and the builder decides
        // which server is used in that case.
        StorageServer storageServer = backupAccountResolverFactory.builder()
                .retryManager(retryManager)
                .alternateServer(alternateServer)
                .build()
                .resolve()
                .getStorageServer();
        // The context carries a disabled cancellation token, matching the restore context built in
        // createService.
        return new OnlineBackupDownloadContext(credentials, storageServer, backupDate, CancellationToken.DISABLED, retryManager);
    }
}
