/*
 * Looks up the most recent online backup or archive through an EntityStoreFactory over a history
 * folder. Both lookups share one pattern: the platform's backup list filtered by its HSM flag, the
 * local folders matched by account id and date, and a download function for a chosen date. Backups
 * come through the backup info service over a network connection opened for each download.
 * Archives come through the archive download service, which is given a PlatformArchive adapter.
 * Listing failures are rethrown unchecked, so a platform or I/O error ends the lookup instead of
 * looking like an empty list.
 */
package com.jalvelio.service.stubs;

import com.jalvelio.StoragePlatformBackupType;
import com.jalvelio.account.AccountInfo;
import com.jalvelio.agentservice.backup.stored.BackupInfoService;
import com.jalvelio.backup.BackupDate;
import com.jalvelio.backup.BackupInfo;
import com.jalvelio.cloud.AccountCredentials;
import com.jalvelio.cloud.BackupsManager;
import com.jalvelio.cloud.ProgressCallback;
import com.jalvelio.cloud.RetryManager;
import com.jalvelio.cloud.RetryManager.CancellationCheck;
import com.jalvelio.cloud.StoragePlatformBackupInfo;
import com.jalvelio.cloud.StoragePlatformException;
import com.jalvelio.cloud.StorageServer;
import com.jalvelio.common.CancellationToken;
import com.jalvelio.common.StringResource;
import com.jalvelio.disk.NetworkConnectionManager;
import com.jalvelio.network.NetworkConnectionManagerFactoryProvider;
import com.jalvelio.security.SecureKey;
import com.jalvelio.service.locations.ArchiveHistoryLocation;
import com.jalvelio.service.locations.BackupHistoryLocation;
import com.jalvelio.settings.SettingStore;
import com.jalvelio.shared.progress.ProgressImpl;
import com.talrotro.telemetry.TelemetrySession;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.channels.SeekableByteChannel;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Finds the most recent online backup and the most recent archive of the account: the platform
 * lists both (archives as its HSM backups, at /client/backups/{date}), and each is taken from its
 * local history folder, or downloaded into it when it is not there.
 */
@Component
class ArchivingEntityStores {
    private final StringResource strRes;
    private final BackupHistoryLocation backupHistoryLocation;
    private final ArchiveHistoryLocation archiveHistoryLocation;
    private final BackupEntityFinderService backupEntityFinderService;
    private final ArchiveEntityFinderService archiveEntityFinderService;
    private final ArchiveDownloadService archiveDownloadService;
    private final BackupInfoService backupInfoService;
    private final NetworkConnectionManagerFactoryProvider networkConnectionManagerFactoryProvider;

    @Autowired
    ArchivingEntityStores(StringResource strRes, BackupHistoryLocation backupHistoryLocation,
                          ArchiveHistoryLocation archiveHistoryLocation,
                          BackupEntityFinderService backupEntityFinderService,
                          ArchiveEntityFinderService archiveEntityFinderService,
                          ArchiveDownloadService archiveDownloadService, BackupInfoService backupInfoService,
                          NetworkConnectionManagerFactoryProvider networkConnectionManagerFactoryProvider) {
        this.strRes = strRes;
        this.backupHistoryLocation = backupHistoryLocation;
        this.archiveHistoryLocation = archiveHistoryLocation;
        this.backupEntityFinderService = backupEntityFinderService;
        this.archiveEntityFinderService = archiveEntityFinderService;
        this.archiveDownloadService = archiveDownloadService;
        this.backupInfoService = backupInfoService;
        this.networkConnectionManagerFactoryProvider = networkConnectionManagerFactoryProvider;
    }

    Optional<BackupInfo> getMostRecentBackup(SettingStore settingStore, AccountInfo accountInfo,
                                             AccountCredentials credentials, StorageServer server,
                                             CancellationToken cancellationToken) {
        // For backups: the platform list without its HSM entries, the finder from the backup
        // finder service, and a download that asks the backup info service for an ONLINE backup at
        // the date.
        EntityStoreFactory<BackupInfo, ServerEntity> factory =
                new EntityStoreFactory<BackupInfo, ServerEntity>(ArchivingEntityStores::local, backupHistoryLocation) { };
        return factory.create(settingStore, credentials,
                () -> list(server.getBackupsManager(), credentials, cancellationToken, info -> !info.isHsm()),
                backupEntityFinderService.create(server::getBackupsManager, credentials, cancellationToken,
                        TelemetrySession.NO_OP),
                date -> download(accountInfo, date)).getMostRecentOnlineEntity();
    }

    Optional<ArchiveInfo> getMostRecentArchive(SettingStore settingStore, AccountCredentials credentials,
                                               StorageServer server, CancellationToken cancellationToken) {
        // The archive path fetches the manager once and shares it between the listing, the
        // transport key lookup and each PlatformArchive. The backup path instead calls
        // server.getBackupsManager again on each use.
        BackupsManager manager = server.getBackupsManager();
        // Resolved before the store is built because the download function writes each downloaded
        // archive into this folder.
        Path historyPath = archiveHistoryLocation.resolvePath(settingStore);
        EntityStoreFactory<ArchiveInfo, ServerEntity> factory =
                new EntityStoreFactory<ArchiveInfo, ServerEntity>(ArchivingEntityStores::local, archiveHistoryLocation) { };
        // Each download is bound to its requested date through a new PlatformArchive, and is given
        // a new ProgressImpl of its own.
        return factory.create(settingStore, credentials,
                () -> list(manager, credentials, cancellationToken, StoragePlatformBackupInfo::isHsm),
                archiveEntityFinderService.create(() -> manager::getTransportKey, credentials, cancellationToken),
                date -> archiveDownloadService.download(credentials, historyPath,
                        new PlatformArchive(manager, credentials, date, cancellationToken), new ProgressImpl()))
                .getMostRecentOnlineEntity();
    }

    /**
     * The connection is opened only for this download and is closed by try-with-resources, even
     * when the lookup throws. An empty result becomes an IllegalStateException that names the
     * date.
     */
    private BackupInfo download(AccountInfo accountInfo, Instant date) {
        try (NetworkConnectionManager connectionManager = networkConnectionManagerFactoryProvider.snap().create(true)) {
            return backupInfoService.getBackupInfo(accountInfo, date, StoragePlatformBackupType.ONLINE,
                    connectionManager, Optional.empty(), TelemetrySession.NO_OP)
                    .orElseThrow(() -> new IllegalStateException("Backup " + date + " does not exist."));
        }
    }

    /**
     * Takes the platform's full backup list with retries disabled, cancellable through the run's
     * token. It keeps the entries that match kind and reduces each to its date, read through
     * strRes, and its online flag.
     */
    private List<ServerEntity> list(BackupsManager manager, AccountCredentials credentials,
                                    CancellationToken cancellationToken, Predicate<StoragePlatformBackupInfo> kind) {
        try {
            return manager.getBackupList(credentials, RetryManager.disabled(), cancellationToken).stream()
                    .filter(kind)
                    .map(info -> new ServerEntity(info.getBackupDate(strRes), info.isOnline()))
                    .collect(Collectors.toList());
        } catch (IOException e) {
            // Both checked failures are rethrown unchecked and keep the original as their cause,
            // so a caller can still tell I/O from platform errors.
            throw new UncheckedIOException(e);
        } catch (StoragePlatformException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    /**
     * The local copy of each listed entity is the folder history/(account id)/(date).
     */
    private static List<EntityStoreFactory.LocalEntityInfo> local(AccountCredentials credentials, Path locationPath,
                                                                  List<ServerEntity> serverEntities) {
        // Each account's copies live in a subfolder named by the string form of its account id.
        Path accountPath = locationPath.resolve(credentials.getAccountId().toString());
        return serverEntities.stream().map(entity -> {
            // The folder name is the date's BackupDate string, which is precise to the second. Two
            // instants within the same second therefore map to the same folder.
            Path folder = accountPath.resolve(BackupDate.fromInstant(entity.getDate()).asString());
            // Only an existing directory counts as a local copy. A plain file at that path, or
            // nothing there, gives an empty folder. The date and online flag of the server entity
            // pass through unchanged.
            return new EntityStoreFactory.LocalEntityInfo(
                    Files.isDirectory(folder) ? Optional.of(folder) : Optional.empty(), entity.getDate(), entity.online);
        }).collect(Collectors.toList());
    }

    /**
     * One entry of the platform list. The local method reads online directly, since the interface
     * shown exposes only the date.
     */
    private static final class ServerEntity implements EntityStoreFactory.ServerEntityInfo {
        private final Instant date;
        private final boolean online;

        ServerEntity(Instant date, boolean online) {
            this.date = date;
            this.online = online;
        }

        @Override
        public Instant getDate() {
            return date;
        }
    }

    /**
     * An archive as the platform keeps it: an HSM backup at its date.
     */
    private static final class PlatformArchive implements ArchiveDownloadContext {
        /**
         * Every call to the platform keys the archive by the epoch second of date, so any fraction
         * of a second is dropped.
         */
        private final BackupsManager manager;
        private final AccountCredentials credentials;
        private final Instant date;
        private final CancellationToken cancellationToken;

        PlatformArchive(BackupsManager manager, AccountCredentials credentials, Instant date,
                        CancellationToken cancellationToken) {
            this.manager = manager;
            this.credentials = credentials;
            this.date = date;
            this.cancellationToken = cancellationToken;
        }

        @Override
        public ArchiveDate getArchiveDate() {
            return new ArchiveDate(date);
        }

        @Override
        public byte[] getLayout() throws IOException, StoragePlatformException {
            return manager.getLayout(credentials, date.getEpochSecond());
        }

        @Override
        public SecureKey getTransportKey() throws IOException, StoragePlatformException {
            // Wraps the raw key the platform returns. Retries are disabled, and cancellation is
            // checked through the run's token while waiting.
            return new SecureKey(manager.getTransportKey(credentials, date.getEpochSecond(), RetryManager.disabled(),
                    CancellationCheck.delegateToCancellationTokenCheck(cancellationToken), TelemetrySession.NO_OP));
        }

        @Override
        public long getIndexSize(UUID indexId) throws IOException, StoragePlatformException {
            return manager.getIndexSize(credentials, date.getEpochSecond(), indexId);
        }

        @Override
        public void downloadIndex(UUID indexId, ProgressCallback progressCallback,
                                  SeekableByteChannel channel)
                throws IOException, StoragePlatformException {
            // The index bytes are written into the caller's channel. Progress goes to the given
            // callback, and the download can be stopped through the run's token.
            manager.downloadIndex(credentials, date.getEpochSecond(), indexId, progressCallback, channel,
                    cancellationToken);
        }
    }
}
