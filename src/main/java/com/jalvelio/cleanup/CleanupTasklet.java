/*
 * Runs one cleanup pass for the backup account that the resolver returns, over the local
 * backup-history and archive folders. execute runs the JRE and updater cleanups, resolves
 * credentials, cleans backups (corrupt entries, unused index data, local copies), then archives,
 * then system state, and finally hands the backup list to each extra CleanupService. The
 * cancellation token is checked before each backup and archive step. Most I/O and storage failures
 * inside these steps are logged and swallowed so that later steps still run. Storage, BackupStore
 * and ArchiveStore stand between this code and the file system and the remote listings.
 */
package com.jalvelio.cleanup;

import com.jalvelio.backup.BackupLocationFactory;
import com.jalvelio.backup.IndexCleanupService;
import com.jalvelio.backup.OnlineBackupLocationFactory;
import com.jalvelio.cleanup.services.CleanupService;
import com.jalvelio.cleanup.services.JreCleanupService;
import com.jalvelio.cleanup.services.UpdaterCleanupService;
import com.jalvelio.cloud.AccountCredentials;
import com.jalvelio.cloud.StoragePlatformArchiveInfo;
import com.jalvelio.cloud.StoragePlatformException;
import com.jalvelio.cloud.StorageServer;
import com.jalvelio.common.CancellationToken;
import com.jalvelio.common.StringResource;
import com.jalvelio.disk.NetworkConnectionManager;
import com.jalvelio.dto.localcopy.LocalCopyModel;
import com.jalvelio.dto.tasks.BackupInfo;
import com.jalvelio.dto.tasks.CleanupProgress;
import com.jalvelio.dto.tasks.CleanupSuccess;
import com.jalvelio.dto.tasks.TaskStatusValue;
import com.jalvelio.localcopy.LocalCopyCleanupService;
import com.jalvelio.network.NetworkConnectionManagerFactory;
import com.jalvelio.service.account.BackupAccountResolver;
import com.jalvelio.agentservice.backup.stored.BackupCleanupService;
import com.jalvelio.agentservice.backup.stored.BackupLocationSource;
import com.jalvelio.service.stubs.ArchiveDate;
import com.jalvelio.service.tasks.Tasklet;
import com.jalvelio.systemstate.SystemStateCleanupService;

import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Instant;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.stream.StreamSupport;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * All fields are final and set once by the constructor, so each instance serves a single account
 * path layout for its lifetime.
 */
public class CleanupTasklet implements Tasklet {

    private static final Logger LOGGER = LoggerFactory.getLogger(CleanupTasklet.class);
    private final StringResource strRes;
    private final Storage storage;
    private final CancellationToken cancellationToken;
    private final Path archivesPath;
    private final Path backupsPath;
    private final BackupAccountResolver backupAccountResolver;
    private final NetworkConnectionManagerFactory networkConnectionManagerFactory;
    private final LocalCopyModel localCopyModel;
    private final ArchiveStore archiveStore;
    private final BackupStore backupStore;
    private final BackupCleanupService backupCleanupService;
    private final IndexCleanupService indexCleanupService;
    private final LocalCopyCleanupService localCopyCleanupService;
    private final SystemStateCleanupService systemStateCleanupService;
    private final UpdaterCleanupService updaterCleanupService;
    private final JreCleanupService jreCleanupService;
    /**
     * Extra services run last; each gets the list built by cleanupBackups, which is empty when the
     * history directory is missing or the listing fails.
     */
    private final Collection<CleanupService> cleanupServices;

    /**
     * Package-private: every collaborator, including the Storage, BackupStore and ArchiveStore
     * interfaces declared below, is passed in rather than created here.
     */
    CleanupTasklet(final StringResource strRes,
                   final Storage storage,
                   final CancellationToken cancellationToken,
                   final Path archivesPath,
                   final Path backupsPath,
                   final BackupAccountResolver backupAccountResolver,
                   final NetworkConnectionManagerFactory networkConnectionManagerFactory,
                   final LocalCopyModel localCopyModel,
                   final ArchiveStore archiveStore,
                   final BackupStore backupStore,
                   final BackupCleanupService backupCleanupService,
                   final IndexCleanupService indexCleanupService,
                   final LocalCopyCleanupService localCopyCleanupService,
                   final SystemStateCleanupService systemStateCleanupService,
                   final UpdaterCleanupService updaterCleanupService,
                   final JreCleanupService jreCleanupService,
                   final Collection<CleanupService> cleanupServices) {
        this.strRes = strRes;
        this.storage = storage;
        this.cancellationToken = cancellationToken;
        this.archivesPath = archivesPath;
        this.backupsPath = backupsPath;
        this.backupAccountResolver = backupAccountResolver;
        this.networkConnectionManagerFactory = networkConnectionManagerFactory;
        this.localCopyModel = localCopyModel;
        this.archiveStore = archiveStore;
        this.backupStore = backupStore;
        this.backupCleanupService = backupCleanupService;
        this.indexCleanupService = indexCleanupService;
        this.localCopyCleanupService = localCopyCleanupService;
        this.systemStateCleanupService = systemStateCleanupService;
        this.updaterCleanupService = updaterCleanupService;
        this.jreCleanupService = jreCleanupService;
        this.cleanupServices = cleanupServices;
    }

    @Override
    public Tasklet.Result execute() throws Exception {
        // These two cleanups and resolve have no catch here, so an exception from any of them
        // leaves execute before any backup or archive work starts.
        jreCleanupService.run();
        updaterCleanupService.run();
        final BackupAccountResolver.Result result = backupAccountResolver.resolve();
        final AccountCredentials credentials = result.getCredentials();
        // The list is captured here and reused by the extra services, so archive and system-state
        // cleanup cannot change what they receive.
        final List<BackupInfo> backupInfos = cleanupBackups(credentials);
        cleanupArchives(credentials, result.getStorageServer());
        cleanupSystemState();
        cleanupServices.forEach(service -> service.cleanup(backupInfos));
        LOGGER.info(strRes.getString("cleanup.task.completed"));
        return new Tasklet.Result(false, false, new CleanupSuccess(), Collections.emptyList());
    }

    private List<BackupInfo> cleanupBackups(final AccountCredentials credentials) {
        cancellationToken.check();
        // When the history directory is missing, nothing below runs, including local-copy cleanup,
        // and callers get an empty list.
        if (!storage.isDirectory(backupsPath)) {
            LOGGER.info(strRes.format("backup.history.directory.does.not.exist", backupsPath));
            return Collections.emptyList();
        }
        // The connection manager is closed by try-with-resources only after all three backup steps
        // finish. connect targets the local copy path even when local copies are disabled.
        try (final NetworkConnectionManager networkConnectionManagerService = networkConnectionManagerFactory.create(true)) {
            networkConnectionManagerService.connect(Paths.get(localCopyModel.getPath()));
            final BackupLocationFactory backupLocations = new OnlineBackupLocationFactory(backupsPath);
            // Local copies under the configured path for this account are added as a backup source
            // only when the model is enabled. Otherwise the store sees no extra sources.
            final List<BackupLocationSource> backupLocationSources = localCopyModel.isEnabled()
                    ? Collections.singletonList(BackupLocationSource.localCopies(Paths.get(localCopyModel.getPath()), credentials.getAccountId()))
                    : Collections.emptyList();
            final List<BackupInfo> backupList;
            try {
                backupList = backupStore.getBackupList(credentials, backupLocations, backupLocationSources);
            } catch (final IOException e) {
                LOGGER.error(strRes.format("cleanup.of.backup.history.failed", e.getMessage()), e);
                // A listing failure skips the corrupt, unused and local-copy steps, since each of
                // them needs the list.
                return Collections.emptyList();
            }
            // All three steps get the same list. The first and third log their checked exceptions
            // and continue. The second has no catch, so anything it throws ends cleanupBackups.
            cleanupCorruptBackups(credentials, backupList);
            cleanupUnusedBackups(credentials, backupList);
            cleanupLocalCopies(credentials, backupList);
            return backupList;
        }
    }

    private void cleanupCorruptBackups(final AccountCredentials credentials, final List<BackupInfo> backupList) {
        cancellationToken.check();
        try {
            backupCleanupService.cleanup(backupsPath, backupList, credentials);
        } catch (final IOException | StoragePlatformException e) {
            LOGGER.error(strRes.format("cleanup.of.backup.history.failed", e.getMessage()), e);
        }
    }

    private void cleanupUnusedBackups(final AccountCredentials credentials, final List<BackupInfo> backupList) {
        cancellationToken.check();
        // Index data lives in a per-account subfolder, for example backupsPath/<accountId>.
        indexCleanupService.cleanup(backupsPath.resolve(credentials.getAccountId().toString()), backupList, cancellationToken);
    }

    private void cleanupLocalCopies(final AccountCredentials credentials, final List<BackupInfo> backupList) {
        cancellationToken.check();
        try {
            localCopyCleanupService.cleanup(credentials, backupList, localCopyModel);
        } catch (final IOException e) {
            LOGGER.error(strRes.format("cleanup.of.backup.history.failed", e.getMessage()), e);
        }
    }

    private void cleanupArchives(final AccountCredentials credentials, final StorageServer archiveServer) {
        cancellationToken.check();
        final List<StoragePlatformArchiveInfo> archiveList;
        try {
            archiveList = archiveStore.getArchiveList(credentials, archiveServer);
        } catch (final InterruptedException | IOException | StoragePlatformException e) {
            LOGGER.error(strRes.format("cleanup.of.archives.failed", e.getMessage()), e);
            return;
        }
        // The cutoff is the date of the first entry in the order the store returns them. With an
        // empty list it falls back to now, so every archive directory dated before the current
        // instant is unlinked.
        final Instant archiveDate = archiveList.stream()
                .map(StoragePlatformArchiveInfo::getArchiveDate)
                .findFirst()
                .orElseGet(Instant::now);

        try {
            // Runs on the archives root, not the account folder, so folders of any other account
            // are deleted before the account's own archives are examined.
            removeUnknownFilesAndFolders(archivesPath, credentials.getAccountId());
            final Path accountArchivesPath = archivesPath.resolve(credentials.getAccountId().toString());
            // Unlinking must come before deleteNonArchiveDirectories. A directory whose layout
            // file was just removed no longer counts as an archive, so the next call deletes it in
            // the same pass.
            unlinkArchivesOlderThan(accountArchivesPath, archiveDate);
            deleteNonArchiveDirectories(accountArchivesPath);
        } catch (final IOException e) {
            LOGGER.error(strRes.format("cleanup.of.archives.failed", e.getMessage()), e);
        }
    }

    private void removeUnknownFilesAndFolders(final Path entityPath, final UUID accountId) throws IOException {
        if (!storage.isDirectory(entityPath)) {
            return;
        }
        try (final DirectoryStream<Path> directoryStream = storage.newDirectoryStream(entityPath)) {
            for (final Path path : directoryStream) {
                // The test is on the whole path string. For example, archivesPath/<accountId> is
                // kept, while archivesPath/tmp is deleted. Any entry whose path text merely ends
                // with the id is also kept.
                if (!path.toString().endsWith(accountId.toString())) {
                    LOGGER.info(strRes.format("orphan.account.found.deleting", storage.getAbsolutePath(path)));
                    // The returned count is not used, and a failed deletion here does not throw
                    // IOException out of this loop.
                    storage.deleteFileTree(path, strRes, cancellationToken);
                }
            }
        }
    }

    private void unlinkArchivesOlderThan(final Path accountArchivesPath, final Instant date) throws IOException {
        // A missing account folder is only traced. Other IOExceptions reach the catch in
        // cleanupArchives, which logs them and skips the remaining archive steps.
        try (final DirectoryStream<Path> paths = storage.newDirectoryStream(accountArchivesPath)) {
            // Filters run in order, so the date is parsed only from directories that already have
            // a layout file.
            StreamSupport.stream(paths.spliterator(), false)
                    .filter(storage::isDirectory)
                    .filter(this::isArchivePath)
                    .filter(path -> filterArchiveOlderThan(path, date))
                    .forEach(this::tryToUnlinkArchive);
        } catch (final NoSuchFileException e) {
            LOGGER.trace("The account archives path does not exist.", e);
        }
    }

    // Removing the layout file unlinks the archive; the directory is then removed as a non-archive directory.
    private void tryToUnlinkArchive(final Path path) {
        try {
            cancellationToken.check();
            // A failed delete of one archive is logged and the stream moves on to the next
            // directory.
            storage.deleteIfExists(path.resolve(path.getFileName() + ".layout"));
        } catch (final IOException e) {
            LOGGER.error(strRes.format("archive.cleanup.failed", e.getMessage()), e);
        }
    }

    private void deleteNonArchiveDirectories(final Path accountArchivesPath) throws IOException {
        // The folder is listed again rather than reusing the earlier stream, so it reflects the
        // layout files removed by unlinkArchivesOlderThan.
        try (final DirectoryStream<Path> paths = storage.newDirectoryStream(accountArchivesPath)) {
            StreamSupport.stream(paths.spliterator(), false)
                    .filter(storage::isDirectory)
                    .filter(path -> !isArchivePath(path))
                    .forEach(this::deleteNonArchiveDirectory);
        } catch (final NoSuchFileException e) {
            LOGGER.trace("The account archives path does not exist.", e);
        }
    }

    private boolean isArchivePath(final Path path) {
        // An archive is a directory holding a regular file named after itself. For example,
        // directory A1 is an archive only if A1/A1.layout exists.
        return storage.isRegularFile(path.resolve(path.getFileName() + ".layout"));
    }

    private boolean filterArchiveOlderThan(final Path path, final Instant date) {
        // The date comes from the directory name via ArchiveDate. A date equal to the cutoff is
        // not before it, so that archive is kept.
        return ArchiveDate.getDate(path.toFile().getName()).isBefore(date);
    }

    /**
     * The int result exists so the method fits deleteFileTree's signature. forEach discards it.
     */
    private int deleteNonArchiveDirectory(final Path path) {
        cancellationToken.check();
        return storage.deleteFileTree(path, strRes, cancellationToken);
    }

    @Override
    public TaskStatusValue getStatus() {
        // A fresh CleanupProgress is built on every call, and no progress state from the running
        // pass is put into it.
        return new CleanupProgress();
    }

    private void cleanupSystemState() {
        systemStateCleanupService.cleanup();
    }

    /**
     * Supplies the backups known for an account from the history folder plus any extra sources,
     * such as local copies.
     */
    interface BackupStore {
        List<BackupInfo> getBackupList(AccountCredentials credentials,
                                       BackupLocationFactory backupLocations,
                                       List<BackupLocationSource> backupLocationSources) throws IOException;
    }

    /**
     * Lists the account's archives on the resolved storage server. The first entry's date sets the
     * unlink cutoff in cleanupArchives.
     */
    interface ArchiveStore {
        List<StoragePlatformArchiveInfo> getArchiveList(AccountCredentials credentials,
                                                        StorageServer archiveServer)
                throws InterruptedException, IOException, StoragePlatformException;
    }

    /**
     * All file-system access in this class goes through this interface.
     */
    interface Storage {
        String getAbsolutePath(Path path);
        boolean isDirectory(Path path);
        boolean isRegularFile(Path path);
        void deleteIfExists(Path path) throws IOException;
        DirectoryStream<Path> newDirectoryStream(Path directory) throws IOException;
        /**
         * Takes the string resource and token so the deletion can report through them and be
         * cancelled part way. The int it returns is not used by this class.
         */
        int deleteFileTree(Path path, StringResource strRes, CancellationToken cancellationToken);
    }
}
