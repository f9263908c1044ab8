/*
 * Callers make one context per cleanup run with createContext and pass it to createFactory. The
 * returned factory builds each CleanupTasklet and wires the context's cancellation token and
 * status text into it. Archive listing comes from the storage platform's backup list and backup
 * listing from ListBackupsService. Both reach the tasklet as lambdas, so they run only when the
 * tasklet calls them. FileStorage adapts java.nio Files to the tasklet's Storage interface.
 */
package com.jalvelio.cleanup;

import com.jalvelio.agentservice.account.AccountSettingsManager;
import com.jalvelio.agentservice.backup.stored.BackupCleanupService;
import com.jalvelio.agentservice.backup.stored.ListBackupsService;
import com.jalvelio.backup.IndexCleanupService;
import com.jalvelio.cleanup.services.CleanupService;
import com.jalvelio.cleanup.services.JreCleanupService;
import com.jalvelio.cleanup.services.UpdaterCleanupService;
import com.jalvelio.cloud.AccountCredentials;
import com.jalvelio.cloud.RetryManager;
import com.jalvelio.cloud.StoragePlatformArchiveInfo;
import com.jalvelio.cloud.StoragePlatformBackupInfo;
import com.jalvelio.cloud.StoragePlatformException;
import com.jalvelio.cloud.StorageServer;
import com.jalvelio.common.CancellationToken;
import com.jalvelio.common.StringResource;
import com.jalvelio.common.file.FileServices;
import com.jalvelio.localcopy.LocalCopyCleanupService;
import com.jalvelio.network.NetworkConnectionManagerFactoryProvider;
import com.jalvelio.service.account.BackupAccountResolverFactory;
import com.jalvelio.service.local.copy.LocalCopyFeatureService;
import com.jalvelio.service.locations.ArchiveHistoryLocation;
import com.jalvelio.service.locations.BackupHistoryLocation;
import com.jalvelio.service.tasks.Tasklet;
import com.jalvelio.settings.SettingStore;
import com.jalvelio.systemstate.SystemStateCleanupService;
import com.talrotro.telemetry.TelemetrySession;

import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Makes the cleanup tasklets from the service's beans; the locations are resolved when a run starts.
 */
@Component
public class CleanupTaskletService {
    private final StringResource strRes;
    private final AccountSettingsManager accountSettingsManager;
    private final BackupHistoryLocation backupHistoryLocation;
    private final ArchiveHistoryLocation archiveHistoryLocation;
    private final BackupAccountResolverFactory backupAccountResolverFactory;
    private final NetworkConnectionManagerFactoryProvider networkConnectionManagerFactoryProvider;
    private final LocalCopyFeatureService localCopyFeatureService;
    private final ListBackupsService listBackupsService;
    private final BackupCleanupService backupCleanupService;
    private final IndexCleanupService indexCleanupService;
    private final LocalCopyCleanupService localCopyCleanupService;
    private final SystemStateCleanupService systemStateCleanupService;
    private final UpdaterCleanupService updaterCleanupService;
    private final JreCleanupService jreCleanupService;
    /**
     * Spring injects every CleanupService bean it finds as this list, which is handed unchanged to
     * each tasklet.
     */
    private final List<CleanupService> cleanupServices;
    /**
     * Created here rather than injected; FileStorage uses it to delete file trees.
     */
    private final FileServices fileServices = new FileServices();

    @Autowired
    public CleanupTaskletService(StringResource strRes, AccountSettingsManager accountSettingsManager,
            BackupHistoryLocation backupHistoryLocation, ArchiveHistoryLocation archiveHistoryLocation,
            BackupAccountResolverFactory backupAccountResolverFactory,
            NetworkConnectionManagerFactoryProvider networkConnectionManagerFactoryProvider,
            LocalCopyFeatureService localCopyFeatureService, ListBackupsService listBackupsService,
            BackupCleanupService backupCleanupService, IndexCleanupService indexCleanupService,
            LocalCopyCleanupService localCopyCleanupService, SystemStateCleanupService systemStateCleanupService,
            UpdaterCleanupService updaterCleanupService, JreCleanupService jreCleanupService,
            List<CleanupService> cleanupServices) {
        this.strRes = strRes;
        this.accountSettingsManager = accountSettingsManager;
        this.backupHistoryLocation = backupHistoryLocation;
        this.archiveHistoryLocation = archiveHistoryLocation;
        this.backupAccountResolverFactory = backupAccountResolverFactory;
        this.networkConnectionManagerFactoryProvider = networkConnectionManagerFactoryProvider;
        this.localCopyFeatureService = localCopyFeatureService;
        this.listBackupsService = listBackupsService;
        this.backupCleanupService = backupCleanupService;
        this.indexCleanupService = indexCleanupService;
        this.localCopyCleanupService = localCopyCleanupService;
        this.systemStateCleanupService = systemStateCleanupService;
        this.updaterCleanupService = updaterCleanupService;
        this.jreCleanupService = jreCleanupService;
        this.cleanupServices = cleanupServices;
    }

    /**
     * Each call gives a fresh token and an empty status text, so two factories built from one
     * context would share cancellation and status.
     */
    public CleanupTaskletContext createContext() {
        return new CleanupTaskletContext();
    }

    public Tasklet.Factory createFactory(CleanupTaskletContext context, TelemetrySession telemetrySession) {
        return new Tasklet.Factory() {
            @Override
            public String getTaskName() {
                // The task name reported for every tasklet this factory creates.
                return "Cleanup";
            }

            @Override
            public Tasklet create(Instant startTime) {
                // The same token goes to the tasklet, the account resolver and the archive
                // listing, so cancelling through the context reaches each of them.
                CancellationToken cancellationToken = context.getCancellationToken();
                // The setting store is fetched on each create call rather than once in the
                // constructor, so settings changed between runs are picked up.
                SettingStore settingStore = accountSettingsManager.getSettingStore();
                // The backup-list lambda passes the context's status text, so listing progress
                // lands where the context's holder can read it, and it copies the result into a
                // new ArrayList for the tasklet.
                return new CleanupTasklet(strRes, new FileStorage(), cancellationToken,
                        archiveHistoryLocation.resolvePath(settingStore), backupHistoryLocation.resolvePath(settingStore),
                        backupAccountResolverFactory.builder().cancellationToken(cancellationToken).build(),
                        networkConnectionManagerFactoryProvider.snap(), localCopyFeatureService.getModel(),
                        (credentials, archiveServer) -> listArchives(credentials, archiveServer, cancellationToken),
                        (credentials, backupLocations, sources) -> new ArrayList<>(listBackupsService.getBackupsInfoResult(credentials,
                                backupLocations, sources, settingStore, context.getStatusText(), true).getBackupInfoList()),
                        backupCleanupService, indexCleanupService, localCopyCleanupService, systemStateCleanupService,
                        updaterCleanupService, jreCleanupService, cleanupServices);
            }
        };
    }

    /**
     * The platform lists archives among the backups, as its HSM backups; newest first, as the
     * cleanup keeps the local archives from the first one on.
     */
    private List<StoragePlatformArchiveInfo> listArchives(AccountCredentials credentials, StorageServer server,
            CancellationToken cancellationToken) throws IOException, StoragePlatformException {
        // Retries are disabled, so one failed platform call ends the listing with its exception.
        // With two HSM backups, one older and one newer, the newer comes first, and non-HSM
        // backups are dropped.
        return server.getBackupsManager().getBackupList(credentials, RetryManager.disabled(), cancellationToken).stream()
                .filter(StoragePlatformBackupInfo::isHsm)
                .map(info -> new StoragePlatformArchiveInfo(info.getBackupDate(strRes)))
                .sorted(Comparator.comparing(StoragePlatformArchiveInfo::getArchiveDate).reversed())
                .collect(Collectors.toList());
    }

    /**
     * Non-static, so deleteFileTree can reach the service's FileServices instance.
     */
    private class FileStorage implements CleanupTasklet.Storage {
        @Override
        public String getAbsolutePath(Path path) {
            // A relative path is resolved against the process's working directory.
            return path.toAbsolutePath().toString();
        }

        @Override
        public boolean isDirectory(Path path) {
            // Files.isDirectory follows symbolic links and returns false for a missing or
            // unreadable path.
            return Files.isDirectory(path);
        }

        @Override
        public boolean isRegularFile(Path path) {
            // Follows symbolic links; a missing path, a directory or an unreadable path gives
            // false.
            return Files.isRegularFile(path);
        }

        @Override
        public void deleteIfExists(Path path) throws IOException {
            // A path already gone is not an error, but a non-empty directory throws
            // DirectoryNotEmptyException.
            Files.deleteIfExists(path);
        }

        @Override
        public DirectoryStream<Path> newDirectoryStream(Path directory) throws IOException {
            // The stream holds an open directory handle, which the caller must close.
            return Files.newDirectoryStream(directory);
        }

        @Override
        public int deleteFileTree(Path path, StringResource strRes, CancellationToken cancellationToken) {
            // Deletes with the strRes and token the tasklet passes in, not the service's own.
            return fileServices.deleteFileTree(path, strRes, cancellationToken);
        }
    }
}
