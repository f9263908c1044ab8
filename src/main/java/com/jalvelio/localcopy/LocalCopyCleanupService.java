/*
 * Prunes an account's local-copy directory so it holds only data still needed by local backups in
 * retention. cleanup runs three passes over the account directory in a fixed order. First it
 * removes directories that lack a matching .layout file. Next it removes backup directories older
 * than a full local base that matches an online backup. Last, inside each remaining backup, it
 * deletes UUID-named index and payload files that no mount references, found by reading each
 * layout's mounts with a backup key derived from the account's encryption key and by matching
 * snapshot container ids to payload files through their headers.
 */
package com.jalvelio.localcopy;

import com.jalvelio.agentservice.localcopy.LocalCopyListBackupService;
import com.jalvelio.backup.BackupDate;
import com.jalvelio.backup.BackupMetadata;
import com.jalvelio.backup.BackupMetadataService;
import com.jalvelio.backup.layout.LayoutInfo;
import com.jalvelio.backup.layout.LayoutService;
import com.jalvelio.backup.payload.Payloads;
import com.jalvelio.cloud.AccountCredentials;
import com.jalvelio.common.CancellationToken;
import com.jalvelio.common.StringResource;
import com.jalvelio.common.file.FileService;
import com.jalvelio.dto.backup.BackupMetadataTransferModel;
import com.jalvelio.dto.backup.BackupMode;
import com.jalvelio.dto.localcopy.LocalCopyModel;
import com.jalvelio.dto.tasks.BackupInfo;
import com.jalvelio.dto.tasks.BackupType;
import com.jalvelio.layout.MountEntry;
import com.jalvelio.restore.snapshot.SnapshotPayloadReaderProvider;
import com.jalvelio.security.SecureKey;
import com.jalvelio.security.SecurityService;
import com.jalvelio.security.SecurityServiceProvider;
import com.jalvelio.snapshot.PayloadHeader;
import com.jalvelio.snapshot.SeekableByteChannelSnapshotDataInput;
import com.jalvelio.snapshot.SnapshotDataInput;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.MessageFormat;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.StreamSupport;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Removes local copies files that are no longer referenced by the
 * backups maintained by locally created backups.
 */
@Component
public class LocalCopyCleanupService {
    private static final Logger LOGGER = LoggerFactory.getLogger(LocalCopyCleanupService.class);
    /**
     * Matches a name made of a UUID in 8-4-4-4-12 hex groups followed by one of the listed
     * extension alternatives, anchored at both ends; the CASE_INSENSITIVE flag below lets
     * upper-case hex match too. deleteFiles only ever removes files whose names match, so
     * differently named files in a backup directory are never touched.
     */
    private static final String PATTERN_REGEX = "^([0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12})" +
            "(.index|.index.chunks|.index.nodes|.index.extra|.missing|.pi|.pi.rollup|.pc|.pc.rollup)$";
    private static final Pattern REMOVABLE_FILES_PATTERN = Pattern.compile(PATTERN_REGEX, Pattern.CASE_INSENSITIVE);
    /**
     * Per-mount files kept for every referenced mount UUID. The .pi.rollup, .pc and .pc.rollup
     * endings accepted by the removable pattern are absent here, so such a file survives only when
     * it is the payload file of a referenced container.
     */
    private static final List<String> REFERENCED_EXTENSIONS = Arrays.asList(".index", ".index.chunks", ".index.nodes",
            ".index.extra", ".missing", ".pi");

    private final FileService fileService;
    private final LayoutService layoutService;
    private final Payloads payloads;
    private final StringResource stringResource;
    private final SecurityServiceProvider securityServiceProvider;
    private final BackupMetadataService backupMetadataService;
    private final LocalCopyListBackupService localCopyListBackupService;
    private final LocalCopyPlatformSupport localCopyPlatformSupport;

    /**
     * Spring injects every collaborator; the class holds no mutable state of its own, so each
     * cleanup call works only from its arguments and the file system.
     */
    @Autowired
    LocalCopyCleanupService(FileService fileService,
                            LayoutService layoutService,
                            SecurityServiceProvider securityServiceProvider,
                            Payloads payloads,
                            BackupMetadataService backupMetadataService,
                            StringResource stringResource,
                            LocalCopyListBackupService localCopyListBackupService,
                            LocalCopyPlatformSupport localCopyPlatformSupport) {
        this.fileService = fileService;
        this.layoutService = layoutService;
        this.securityServiceProvider = securityServiceProvider;
        this.payloads = payloads;
        this.backupMetadataService = backupMetadataService;
        this.stringResource = stringResource;
        this.localCopyListBackupService = localCopyListBackupService;
        this.localCopyPlatformSupport = localCopyPlatformSupport;
    }

    /**
     * Cleanup the local copies directory for the supplied
     * {@link AccountCredentials} removing any contents that are not referenced from
     * the local backups in retention.
     *
     * @param accountCredentials  the account credentials to cleanup the local copies for
     * @param backups             the cloud backups
     * @param localCopyModel      the local copy settings
     * @throws NullPointerException  if the supplied <code>accountCredentials</code> or <code>backups</code> is <code>null</code>
     * @throws IOException           when the file system IO fails
     */
    public void cleanup(AccountCredentials accountCredentials, List<BackupInfo> backups, LocalCopyModel localCopyModel)
            throws IOException {
        Preconditions.checkNotNull(accountCredentials, "accountCredentials");
        Preconditions.checkNotNull(backups, "backups");
        // Returns without touching the disk when local copy is disabled or the configured path's
        // platform is unsupported.
        if (!localCopyModel.isEnabled()) {
            return;
        }

        if (!localCopyPlatformSupport.isSupported(Paths.get(localCopyModel.getPath()))) {
            return;
        }

        // Each account gets its own subdirectory, named by its account id, under the configured
        // local copy path.
        Path localCopiesPath = getLocalCopiesPath(accountCredentials, localCopyModel);
        CancellationToken cancellationToken = CancellationToken.DISABLED;
        // Sorted oldest first by date so that findFirst below yields the oldest backup in
        // retention, whose date is the cut-off used by deleteStaleBackups.
        List<BackupInfo> backupInfos = localCopyListBackupService.listLocalBackupsInRetention(backups, false)
                .stream()
                .sorted(Comparator.comparing(BackupInfo::getDate))
                .collect(Collectors.toList());
        // With nothing in retention no local data is needed: the account directory is emptied and
        // then made to exist again for later copies.
        if (backupInfos.isEmpty()) {
            fileService.deleteFiles(localCopiesPath, stringResource, cancellationToken);
            fileService.createDirectories(localCopiesPath);
        } else {
            // Runs before the two passes below, so directories without a <name>.layout file are
            // gone before the stale-backup and reference checks inspect the rest.
            deleteNonBackupDirectories(localCopiesPath, cancellationToken);
            Optional<BackupInfo> oldestBackupInRetention = backupInfos.stream().findFirst();
            // Cannot fail because the list was checked for emptiness above; it only guards the
            // Optional unwrap.
            Preconditions.checkState(oldestBackupInRetention.isPresent(),
                    "Local copy backups in retention was not check for empty");

            deleteStaleBackups(backups, localCopiesPath, cancellationToken, oldestBackupInRetention.get());

            // Errors in this last pass are only logged at debug level, so cleanup still returns
            // normally; IOExceptions from the earlier steps propagate to the caller.
            try {
                deleteUnreferencedFiles(accountCredentials, localCopiesPath, cancellationToken);
            } catch (IOException ex) {
                // Ignore exceptions while deleting unreferenced local files
                LOGGER.debug("Failed to clean up unreferenced local copy files", ex);
            }
        }
    }

    /**
     * Delete non backup directories.
     *
     * @param localCopiesPath  local copies path
     * @param cancellationToken cancellation token
     * @throws IOException  if an I/O error occurs
     */
    private void deleteNonBackupDirectories(Path localCopiesPath, CancellationToken cancellationToken) throws IOException {
        // Only top-level directories are considered, so plain files in the account directory are
        // kept. A directory survives if its path ends in .global or it holds a regular file named
        // after itself plus .layout, e.g. directory X needs X/X.layout.
        try (DirectoryStream<Path> paths = fileService.newDirectoryStream(localCopiesPath)) {
            StreamSupport.stream(paths.spliterator(), false)
                    .filter(fileService::isDirectory)
                    .filter(path -> !path.toAbsolutePath().toString().endsWith(".global"))
                    .filter(path -> !fileService.isRegularFile(path.resolve(path.getFileName() + ".layout")))
                    .forEach(path -> fileService.deleteFiles(path, stringResource, cancellationToken));
        }
    }

    /**
     * Delete stale backups.
     *
     * @param backups             Backups
     * @param localCopiesPath     local copies path
     * @param cancellationToken   cancellation token
     * @param oldestBackupInRetention oldest backup in retention
     * @throws IOException  if an I/O error occurs
     */
    private void deleteStaleBackups(List<BackupInfo> backups,
                                    Path localCopiesPath,
                                    CancellationToken cancellationToken, BackupInfo oldestBackupInRetention)
            throws IOException {
        // Online dates cover every backup type except LOCAL, IMPORT_PENDING and UNKNOWN. Both
        // lists hold BackupDate strings so they can be matched directly against backup directory
        // names.
        Collection<String> onlineBackupDates = backups.stream()
                .filter(backup -> backup.getType() != BackupType.LOCAL &&
                        backup.getType() != BackupType.IMPORT_PENDING &&
                        backup.getType() != BackupType.UNKNOWN)
                .map(BackupInfo::getDate)
                .map(BackupDate::fromInstant)
                .map(BackupDate::asString)
                .collect(Collectors.toList());
        Collection<String> localBackupDates = backups.stream()
                .filter(backup -> backup.getType() == BackupType.LOCAL)
                .map(BackupInfo::getDate)
                .map(BackupDate::fromInstant)
                .map(BackupDate::asString)
                .collect(Collectors.toList());

        // Shared across filter calls: once a qualifying base has been seen, every later directory
        // in the scan is deleted. This relies on the sequential stream passing elements through
        // the filters one at a time in sorted order.
        AtomicBoolean foundLocalBase = new AtomicBoolean(false);
        String oldestBackupInRetentionDate =
                BackupDate.fromInstant(oldestBackupInRetention.getDate()).asString();

        // Newest first, so everything older than the first in retention local full base gets deleted
        try (DirectoryStream<Path> paths = fileService.newDirectoryStream(localCopiesPath)) {
            // Directories are visited in descending path order, newest first for date-named
            // directories. Files and .global directories are removed from the stream before
            // filterToFindBase, so they are never deleted here.
            StreamSupport.stream(paths.spliterator(), false)
                    .sorted(Comparator.reverseOrder())
                    .filter(fileService::isDirectory)
                    .filter(path -> !path.toAbsolutePath().toString().endsWith(".global"))
                    .filter(path -> filterToFindBase(onlineBackupDates, localBackupDates, foundLocalBase, path,
                            oldestBackupInRetentionDate))
                    .forEach(path -> fileService.deleteFiles(path, stringResource, cancellationToken));
        }
    }

    /**
     * Decides whether a backup directory is deleted (true) or kept (false) while scanning newest
     * to oldest. Trace with directories D3 > D2 > D1: D3 is a valid local incremental, so it is
     * kept. D2 is a full local backup whose date also appears online and is not after the oldest
     * retained date, so it is kept and sets the flag. D1 then returns true at the first check and
     * is deleted without inspection.
     */
    private boolean filterToFindBase(Collection<String> onlineBackupDates,
                                   Collection<String> localBackupDates,
                                   AtomicBoolean foundLocalBase,
                                   Path path,
                                   String oldestBackupInRetentionDate) {
        if (foundLocalBase.get()) {
            return true;
        }

        try {
            String backupDate = path.toFile().getName();
            Path layoutPath = path.resolve(backupDate + ".layout");

            // Directories whose name is not a LOCAL backup date are deleted even if they hold a
            // layout, while a LOCAL-dated directory without a layout file is kept at this point.
            if (!localBackupDates.contains(backupDate)) {
                // This isn't a local backup for this account
                return true;
            } else if (!fileService.isRegularFile(layoutPath)) {
                // This isn't a valid backup datastore
                return false;
            }

            // A directory whose metadata cannot be found is deleted.
            Optional<BackupMetadata> backupMetadata = backupMetadataService.findBackupMetadata(path);
            if (!backupMetadata.isPresent()) {
                // This isn't a valid backup datastore
                return true;
            }

            // The base must be full, also known online, and dated on or before the oldest
            // in-retention backup. The base itself is kept because the method still returns false
            // after setting the flag.
            if (backupMetadata.get().isFull() &&
                    onlineBackupDates.contains(backupDate) && backupDate.compareTo(oldestBackupInRetentionDate) <= 0) {
                // This corresponds to an online backup and is an in retention full backup so can safely
                // delete any older local files.

                foundLocalBase.set(true);
            }

            return false;
        } catch (IOException ex) {
            // A directory whose metadata read throws is treated as corrupt and deleted.
            LOGGER.warn(stringResource.getString("localcopy.cleanup.corrupt.backup"), ex);
            return true;
        }
    }

    /**
     * Delete unreferenced files.
     *
     * @param accountCredentials  Account Credentials
     * @param localCopiesPath     local copies path
     * @param cancellationToken   cancellation token
     * @throws IOException  if an I/O error occurs
     */
    private void deleteUnreferencedFiles(AccountCredentials accountCredentials,
                                         Path localCopiesPath,
                                         CancellationToken cancellationToken) throws IOException {
        // One SecurityService serves every backup directory and is closed together with the stream
        // after the loop.
        try (DirectoryStream<Path> paths = fileService.newDirectoryStream(localCopiesPath);
             SecurityService securityService = securityServiceProvider.create()) {
            for (Path backupPath : paths) {
                if (!fileService.isDirectory(backupPath) || backupPath.toAbsolutePath().toString().endsWith(".global")) {
                    continue;
                }

                // Any IOException from reading this backup's layout, key, mounts or payload
                // headers causes the whole backup directory to be deleted, and the loop then moves
                // on to the next directory.
                try {
                    deleteReferencesForPath(accountCredentials, cancellationToken, securityService, backupPath);
                }
                catch (IOException ex) {
                    LOGGER.warn(MessageFormat.format(stringResource.getString("localcopy.cleanup.1.corrupt.backup"), backupPath));
                    fileService.deleteFiles(backupPath, stringResource, cancellationToken);
                }
            }
        }
    }

    private void deleteReferencesForPath(AccountCredentials accountCredentials,
                                         CancellationToken cancellationToken,
                                         SecurityService securityService, Path backupPath) throws IOException {
        Path layoutPath = backupPath.resolve(backupPath.getFileName() + ".layout");
        LayoutInfo layoutInfo = layoutService.loadLayoutInfo(layoutPath);
        Optional<BackupMetadataTransferModel> modelOptional = backupMetadataService.readTransferModel(layoutInfo);
        // && binds tighter than ||, so the directory is deleted when no transfer model exists or
        // when it is neither FULL nor version 2. A FULL backup of any version, or any version-2
        // backup, goes on to reference collection.
        if (!modelOptional.isPresent()
                || modelOptional.get().getBackupMode() != BackupMode.FULL && modelOptional.get().getVersion() != 2) {
            // Neither a full backup nor a version 2 datastore
            fileService.deleteFiles(backupPath, stringResource, cancellationToken);
            return;
        }

        Optional<SecureKey> backupKeyOptional = readSecureKey(accountCredentials, securityService, layoutInfo);

        // Without the backup key the mounts cannot be read, so the directory is left as it is and
        // only a warning is logged.
        if (!backupKeyOptional.isPresent()) {
            LOGGER.warn(MessageFormat.format(stringResource.getString("localcopy.cleanup.encrypted.backup.missing.key"),
                    backupPath));
            return;
        }

        Collection<Path> referencedPaths = collectReferences(securityService, backupPath, layoutInfo,
                backupKeyOptional.get());

        // Only files that match the removable pattern and are outside referencedPaths are deleted;
        // the layout and all other files stay.
        deleteFiles(backupPath, referencedPaths);
    }

    /**
     * Parses the account's encryption key string into a SecureKey and has the layout derive this
     * backup's key from it.
     */
    private Optional<SecureKey> readSecureKey(AccountCredentials accountCredentials,
                                              SecurityService securityService, LayoutInfo layoutInfo) throws IOException {
        // Read the secure key for the local backup
        SecureKey userKey = SecureKey.fromString(accountCredentials.getEncryptionKey());
        return layoutInfo.getBackupKey(securityService, userKey);
    }

    private Collection<Path> collectReferences(SecurityService securityService,
                                               Path backupPath,
                                               LayoutInfo layoutInfo,
                                               SecureKey backupKey) throws IOException {
        // Collected into a set so that mounts sharing an index id are scanned only once.
        Collection<UUID> mountUuids = layoutInfo.getMounts(securityService, backupKey).stream()
                .map(MountEntry::getIndexId)
                .collect(Collectors.toSet());
        // The container map is built once per backup and shared by all mounts; a payload file
        // whose header cannot be read throws IOException, and the caller then deletes the whole
        // backup directory.
        ImmutableList<Path> payloadFilePaths = payloads.getPayloadPaths(layoutInfo, stringResource);
        Map<Short, Path> containerPathMap = createContainerPathMap(payloadFilePaths);
        Collection<Path> referencedPaths = new HashSet<>();
        // Every mount adds to the same set, so a file referenced by several mounts is recorded
        // once.
        for (UUID mountUuid : mountUuids) {
            collectMountReferences(securityService, backupPath, backupKey,
                    containerPathMap, referencedPaths, mountUuid);
        }
        return referencedPaths;
    }

    /**
     * Adds to referencedPaths the six per-mount files for mountUuid under backupPath, such as
     * <uuid>.index and <uuid>.pi, plus the payload file of every container the mount's snapshot
     * references. Container ids with no entry in containerPathMap are dropped by the null filter
     * and add nothing.
     */
    private void collectMountReferences(SecurityService securityService,
                                         Path backupPath,
                                         SecureKey backupKey,
                                         Map<Short, Path> containerPathMap, Collection<Path> referencedPaths,
                                         UUID mountUuid) throws IOException {
        // Add index files from mount
        referencedPaths.addAll(REFERENCED_EXTENSIONS.stream()
                .map(extension -> backupPath.resolve(mountUuid.toString() + extension))
                .collect(Collectors.toList()));

        // The reader gets its own new CancellationToken rather than the cleanup's token, and it is
        // closed once the container ids have been read.
        try (SnapshotPayloadReaderProvider snapshotPayloadReaderProvider =
                             new SnapshotPayloadReaderProvider(stringResource, backupPath, mountUuid,
                                     securityService, backupKey, new CancellationToken(), fileService)) {
            // Determine payload files in container
            Collection<Short> referencedPayloadContainerIds = payloads
                    .getPayloadReferencedContainerIds(snapshotPayloadReaderProvider);
            referencedPaths.addAll(referencedPayloadContainerIds.stream()
                    .map(containerPathMap::get)
                    .filter(Objects::nonNull)
                    .collect(Collectors.toList()));
        }
    }

    /**
     * A failure deleting one file is logged and the loop continues with the rest; only opening the
     * directory stream can throw out of this method.
     */
    private void deleteFiles(Path backupPath, Collection<Path> referencedPaths) throws IOException {
        try (DirectoryStream<Path> paths = fileService.newDirectoryStream(backupPath, removableFileFilter(referencedPaths))) {
            for (Path path : paths) {
                try {
                    fileService.deleteIfExists(path);
                } catch (IOException ex) {
                    LOGGER.error(ex.getMessage(), ex);
                }
            }
        }
    }

    /**
     * Example: a configured path /mnt/lc and account id 42 give /mnt/lc/42.
     */
    private Path getLocalCopiesPath(AccountCredentials accountCredentials, LocalCopyModel localCopyModel) {
        return Paths.get(localCopyModel.getPath(), accountCredentials.getAccountId().toString());
    }

    /**
     * Accepts a directory entry only when it is a regular file, is not in referencedPaths and its
     * whole file name matches REMOVABLE_FILES_PATTERN. Membership uses Path equality, so
     * referenced paths are built by resolving names against the same backupPath that is being
     * listed.
     */
    private DirectoryStream.Filter<Path> removableFileFilter(Collection<Path> referencedPaths) {
        return path -> Optional.of(path)
                .filter(fileService::isRegularFile)
                .filter(p -> !referencedPaths.contains(p))
                .filter(p -> REMOVABLE_FILES_PATTERN.asPredicate().test(p.getFileName().toString()))
                .isPresent();
    }

    /**
     * Reads only the header of each payload file to learn its container id. If two files report
     * the same id, the later one in payloadFilePaths replaces the earlier one in the map.
     */
    private Map<Short, Path> createContainerPathMap(List<Path> payloadFilePaths) throws IOException {
        Map<Short, Path> containerPathMap = new HashMap<>();
        for (Path payloadFilePath : payloadFilePaths) {
            try (SnapshotDataInput dataInput = new SeekableByteChannelSnapshotDataInput(
                    fileService.newByteChannel(payloadFilePath))) {
                PayloadHeader header = PayloadHeader.parse(dataInput);
                short containerId = header.getContainerId();
                containerPathMap.put(containerId, payloadFilePath);
            }
        }
        return containerPathMap;
    }
}
