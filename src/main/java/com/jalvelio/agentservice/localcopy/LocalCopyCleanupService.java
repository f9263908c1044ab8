/*
 * Prunes a per-account local copy folder so that it keeps only backup directories tied to retained
 * backups, and inside those only the files still referenced. cleanup runs three passes in order.
 * First it deletes directories that lack a same-named .layout file. Next it walks the directories
 * in reverse name order and deletes unknown, unreadable or metadata-less ones, plus everything
 * after the first full local backup that also exists online. Last it decrypts each remaining
 * layout and removes index and payload files that no mount snapshot references. With no local
 * backup in retention, the whole account folder is wiped and recreated empty.
 */
package com.jalvelio.agentservice.localcopy;

import com.jalvelio.backup.BackupDate;
import com.jalvelio.backup.LocalCopyMetadataService;
import com.jalvelio.backup.layout.LayoutInfo;
import com.jalvelio.backup.layout.LayoutService;
import com.jalvelio.backup.payload.Payloads;
import com.jalvelio.cloud.AccountCredentials;
import com.jalvelio.common.CancellationToken;
import com.jalvelio.common.StringResource;
import com.jalvelio.common.file.FileService;
import com.jalvelio.common.file.FileServices;
import com.jalvelio.dto.backup.BackupMode;
import com.jalvelio.dto.backup.LocalCopyMetadata;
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

/**
 * Cleans up the given folder. It removes backup-sets that are out of bounds
 * (BackupRetention). Only backup-sets containing all the required files are kept.
 */
public class LocalCopyCleanupService {

    private static final Logger LOGGER = LoggerFactory.getLogger(LocalCopyCleanupService.class);

    /**
     * Matches a lowercase-hex UUID in 8-4-4-4-12 form followed by one known suffix, such as a name
     * ending in .index.chunks; with CASE_INSENSITIVE, upper-case hex matches too. Only files whose
     * name matches can be removed by the unreferenced-file pass.
     */
    private static final String PATTERN_REGEX =
            "^([0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12})"
                    + "(.index|.index.chunks|.index.nodes|.index.extra|.missing|.pi|.pi.rollup|.pc|.pc.rollup)$";
    private static final Pattern REMOVABLE_FILES_PATTERN = Pattern.compile(PATTERN_REGEX, Pattern.CASE_INSENSITIVE);
    /**
     * Per-mount files kept for every mount listed in a layout, named by the mount's index UUID
     * plus each suffix; .pi.rollup, .pc and .pc.rollup are absent here, so such files survive only
     * if they are payload paths of a referenced container.
     */
    private static final List<String> REFERENCED_EXTENSIONS = Arrays.asList(
            ".index", ".index.chunks", ".index.nodes", ".index.extra", ".missing", ".pi");

    /**
     * Used for whole-tree deletion, while fileService does listing, type checks, single-file
     * deletion, directory creation and channel opening.
     */
    private final FileServices fileServices;
    private final FileService fileService;
    private final LayoutService layoutService;
    private final Payloads payloads;
    private final StringResource stringResource;
    private final SecurityServiceProvider securityServiceProvider;
    private final LocalCopyMetadataService localCopyMetadataService;
    private final LocalCopyListBackupService localCopyListBackupService;

    LocalCopyCleanupService(
            final FileServices fileServices,
            final FileService fileService,
            final LayoutService layoutService,
            final SecurityServiceProvider securityServiceProvider,
            final Payloads payloads,
            final LocalCopyMetadataService localCopyMetadataService,
            final StringResource stringResource,
            final LocalCopyListBackupService localCopyListBackupService) {
        this.fileServices = fileServices;
        this.fileService = fileService;
        this.layoutService = layoutService;
        this.securityServiceProvider = securityServiceProvider;
        this.payloads = payloads;
        this.localCopyMetadataService = localCopyMetadataService;
        this.stringResource = stringResource;
        this.localCopyListBackupService = localCopyListBackupService;
    }

    /**
     * Removes all unnecessary backups.
     *
     * @param accountCredentials {@link AccountCredentials}, used to find local secondary storage path and for decrypting the backups
     * @param backups            {@link BackupInfo} locations of the backups
     * @param model              {@link LocalCopyModel}, of which the current status has to be cleaned up
     * @throws IOException If one of backups cannot be deleted completely.
     */
    public void cleanup(final AccountCredentials accountCredentials, final List<BackupInfo> backups, final LocalCopyModel model)
            throws IOException {
        // model is not checked here; a disabled model returns before any path is built or any file
        // is touched.
        Preconditions.checkNotNull(accountCredentials, "accountCredentials");
        Preconditions.checkNotNull(backups, "backups");
        if (!model.isEnabled()) {
            return;
        }
        final Path localCopiesPath = getLocalCopiesPath(accountCredentials, model);
        final CancellationToken cancellationToken = CancellationToken.DISABLED;

        // Pending backups are not excluded here, and the call sorts the given list in place,
        // newest first.
        final List<BackupInfo> localBackupsInRetention = localCopyListBackupService.listLocalBackupsInRetention(backups, false);
        if (localBackupsInRetention.isEmpty()) {
            // No retained local backup means nothing in the folder is kept, so the account folder,
            // .global directories included, is removed and recreated empty.
            fileServices.deleteFileTree(localCopiesPath, stringResource, cancellationToken);
            fileService.createDirectories(localCopiesPath);
        } else {
            // The first pass removes directories without a layout, so the later passes, which look
            // for or load each layout, meet only directories that had one.
            deleteNonBackupDirectories(localCopiesPath, cancellationToken);
            deleteStaleBackups(backups, localCopiesPath, cancellationToken);
            // Failures of the last pass are logged at debug only, so an IOException from it never
            // reaches the caller.
            try {
                deleteUnreferencedFiles(accountCredentials, localCopiesPath, cancellationToken);
            } catch (final IOException ex) {
                LOGGER.debug("Failed to clean up unreferenced local copy files", ex);
            }
        }
    }

    private void deleteNonBackupDirectories(final Path localCopiesPath, final CancellationToken cancellationToken)
            throws IOException {
        // A subdirectory counts as a backup only if it holds <name>/<name>.layout as a regular
        // file; plain files at this level are left alone.
        try (final DirectoryStream<Path> paths = fileService.newDirectoryStream(localCopiesPath)) {
            StreamSupport.stream(paths.spliterator(), false)
                    .filter(fileService::isDirectory)
                    .filter(p -> !p.toAbsolutePath().toString().endsWith(".global"))
                    .filter(p -> !fileService.isRegularFile(p.resolve(p.getFileName() + ".layout")))
                    .forEach(p -> fileServices.deleteFileTree(p, stringResource, cancellationToken));
        }
    }

    private void deleteStaleBackups(final List<BackupInfo> backups, final Path localCopiesPath,
            final CancellationToken cancellationToken) throws IOException {
        // Dates of every backup that is neither LOCAL nor PENDING, as BackupDate strings so they
        // compare directly with directory names.
        final Collection<String> onlineBackupDates = backups.stream()
                .filter(b -> b.getType() != BackupType.LOCAL && b.getType() != BackupType.PENDING)
                .map(BackupInfo::getDate)
                .map(BackupDate::fromInstant)
                .map(BackupDate::asString)
                .collect(Collectors.toList());

        // Dates of LOCAL backups; a directory whose name is not among them is deleted by the stale
        // pass.
        final Collection<String> localBackupDates = backups.stream()
                .filter(b -> b.getType() == BackupType.LOCAL)
                .map(BackupInfo::getDate)
                .map(BackupDate::fromInstant)
                .map(BackupDate::asString)
                .collect(Collectors.toList());


        // Shared across the whole stream: once set, every directory that follows is deleted.
        final AtomicBoolean foundLocalBase = new AtomicBoolean(false);
        try (final DirectoryStream<Path> paths = fileService.newDirectoryStream(localCopiesPath)) {
            // The stream is sequential and sorted is stateful, so all paths are sorted in reverse
            // name order before filterToFindBase sees them one at a time; the base flag depends on
            // that order.
            StreamSupport.stream(paths.spliterator(), false)
                    .sorted(Comparator.reverseOrder())
                    .filter(fileService::isDirectory)
                    .filter(p -> !p.toAbsolutePath().toString().endsWith(".global"))
                    .filter(p -> filterToFindBase(onlineBackupDates, localBackupDates, foundLocalBase, p))
                    .forEach(p -> fileServices.deleteFileTree(p, stringResource, cancellationToken));
        }
    }

    /**
     * Mark and Sweep algorithm to find and remove all removable directories in Local Copy.
     */
    private boolean filterToFindBase(final Collection<String> onlineBackupDates, final Collection<String> localBackupDates,
            final AtomicBoolean foundLocalBase, final Path p) {
        // Returning true means delete, so after the base has been found every remaining directory
        // is removed.
        if (foundLocalBase.get()) {
            return true;
        }

        try {
            final String backupDate = p.getFileName().toString();
            final Path layoutPath = p.resolve(backupDate + ".layout");

            // Directory does not match a known local backup
            if (!localBackupDates.contains(backupDate)) {
                return true;
            }

            // Directories without a layout file are kept here
            if (!fileService.isRegularFile(layoutPath)) {
                return false;
            }
            // Any IOException from here or above lands in the catch and deletes the directory.
            final Optional<LocalCopyMetadata> backupMetadata = localCopyMetadataService.getBackupMetadata(p);

            // No metadata to operate with so must be deleted
            if (!backupMetadata.isPresent()) {
                return true;
            }

            // Full base backup
            if (backupMetadata.get().getBackupMode() == BackupMode.FULL && onlineBackupDates.contains(backupDate)) {
                foundLocalBase.set(true);
                return false;
            }

        } catch (final IOException ex) {
            // A directory that cannot be read is treated as corrupt and deleted rather than
            // failing the whole pass.
            LOGGER.warn(stringResource.getString("localcopy.cleanup.corrupt.backup"), ex);
            return true;
        }
        // Known local backups with metadata that come before the base in the walk, but are not
        // themselves full online ones, are kept.
        return false;
    }

    private void deleteUnreferencedFiles(final AccountCredentials accountCredentials, final Path localCopiesPath,
            final CancellationToken cancellationToken) throws IOException {
        // One security service serves every directory and is closed together with the listing when
        // the loop ends.
        try (final DirectoryStream<Path> paths = fileService.newDirectoryStream(localCopiesPath);
                final SecurityService securityService = securityServiceProvider.create()) {
            for (final Path path : paths) {
                if (fileService.isDirectory(path) && !path.toAbsolutePath().toString().endsWith(".global")) {
                    try {
                        // An IOException for one directory deletes that directory's whole tree,
                        // and the loop moves on to the next.
                        deleteReferencesForPath(accountCredentials, cancellationToken, securityService, path);
                    } catch (final IOException ex) {
                        LOGGER.warn(MessageFormat.format(stringResource.getString("localcopy.cleanup.1.corrupt.backup"), path));
                        fileServices.deleteFileTree(path, stringResource, cancellationToken);
                    }

                }
            }
        }
    }

    private void deleteReferencesForPath(
            final AccountCredentials accountCredentials, final CancellationToken cancellationToken, final SecurityService securityService, final Path path) throws IOException {
        // A missing or unreadable layout throws, which makes the caller delete the directory.
        final LayoutInfo layoutInfo = layoutService.loadLayoutInfo(path.resolve(path.getFileName() + ".layout"));
        final Optional<LocalCopyMetadata> localCopyMetadata = localCopyMetadataService.readBackupMetadata(layoutInfo);

        // Only full backups or metadata version 2 are pruned file by file; anything else, absent
        // metadata included, has its whole directory deleted.
        if (localCopyMetadata.isPresent() && (localCopyMetadata.get().getBackupMode() == BackupMode.FULL
                || localCopyMetadata.get().getVersion() == 2)) {
            final Optional<SecureKey> backupKeyOptional = readSecureKey(accountCredentials, securityService, layoutInfo);
            // Without the backup key no references can be read, so the directory is left untouched
            // instead of being pruned.
            if (!backupKeyOptional.isPresent()) {
                LOGGER.warn(MessageFormat.format(stringResource.getString("localcopy.cleanup.encrypted.backup.missing.key"), path));
                return;
            }
            final Collection<Path> referencedPaths = collectReferences(cancellationToken, securityService, path, layoutInfo,
                    backupKeyOptional.get());
            deleteFiles(path, referencedPaths);
        } else {
            fileServices.deleteFileTree(path, stringResource, cancellationToken);
        }
    }

    private Optional<SecureKey> readSecureKey(
            final AccountCredentials accountCredentials, final SecurityService securityService, final LayoutInfo layoutInfo) throws IOException {
        // The account's encryption key is passed with the security service to get the backup key
        // stored in the layout.
        final SecureKey userKey = SecureKey.fromString(accountCredentials.getEncryptionKey());
        return layoutInfo.getBackupKey(securityService, userKey);
    }

    private Collection<Path> collectReferences(final CancellationToken cancellationToken, final SecurityService securityService,
            final Path path, final LayoutInfo layoutInfo, final SecureKey backupKey) throws IOException {
        // Index ids go into a set, so mounts sharing an index id are read once.
        final Collection<UUID> mountUuids = layoutInfo.getMounts(securityService, backupKey).stream()
                .map(MountEntry::getIndexId)
                .collect(Collectors.toSet());
        final ImmutableList<Path> payloadFilePaths = payloads.getPayloadPaths(layoutInfo, stringResource);
        // Built once per directory from every payload file's header, then shared by all mounts.
        final Map<Short, Path> containerPathMap = createContainerPathMap(payloadFilePaths);

        final Collection<Path> referencedPaths = new HashSet<>();
        for (final UUID mountUuid : mountUuids) {
            collectMountReferences(cancellationToken, securityService, path, backupKey, containerPathMap, referencedPaths,
                    mountUuid);
        }
        return referencedPaths;
    }

    private void collectMountReferences(
            final CancellationToken cancellationToken, final SecurityService securityService,
            final Path path, final SecureKey backupKey, final Map<Short, Path> containerPathMap,
            final Collection<Path> referencedPaths, final UUID mountUuid) throws IOException {
        // For mount id u this adds u.index, u.index.chunks, u.index.nodes, u.index.extra,
        // u.missing and u.pi under the backup directory; later lookups use Path equality, so these
        // are resolved against the same directory path the listing uses.
        referencedPaths.addAll(REFERENCED_EXTENSIONS.stream()
                .map(ext -> path.resolve(mountUuid.toString() + ext))
                .collect(Collectors.toList()));

        try (final SnapshotPayloadReaderProvider snapshotPayloadReaderProvider = new SnapshotPayloadReaderProvider(
                stringResource, path, mountUuid, securityService, backupKey, cancellationToken, fileService)
        ) {
            // Container ids come from the mount's snapshot payloads; ids with no payload file in
            // the map are dropped by the null filter.
            final Collection<Short> referencedPayloadContainerIds = payloads.getPayloadReferencedContainerIds(
                    snapshotPayloadReaderProvider);
            referencedPaths.addAll(referencedPayloadContainerIds.stream()
                    .map(containerPathMap::get)
                    .filter(Objects::nonNull)
                    .collect(Collectors.toList()));
        }
    }

    private void deleteFiles(final Path path, final Collection<Path> referencedPaths) throws IOException {
        // The filter runs during listing, so only the regular, unreferenced files matching the
        // removable pattern are returned and deleted.
        try (final DirectoryStream<Path> stream = fileService.newDirectoryStream(path, removableFileFilter(referencedPaths))) {
            for (final Path item : stream) {
                fileService.deleteIfExists(item);
            }
        }
    }

    private Path getLocalCopiesPath(final AccountCredentials accountCredentials, final LocalCopyModel model) {
        // E.g. model path /copies and account id 42 give /copies/42.
        return Paths.get(model.getPath(), accountCredentials.getAccountId().toString());
    }

    private DirectoryStream.Filter<Path> removableFileFilter(final Collection<Path> referencedPaths) {
        // A regular file named <uuid>.pc that is not in referencedPaths passes all three filters
        // and is removed; <uuid>.index of a listed mount is stopped by the second filter.
        return path -> Optional.of(path)
                .filter(fileService::isRegularFile) // no need to remove dirs here
                .filter(p -> !referencedPaths.contains(p))
                .filter(p -> REMOVABLE_FILES_PATTERN.asPredicate().test(p.getFileName().toString()))
                .isPresent();
    }

    private Map<Short, Path> createContainerPathMap(final List<Path> payloadFilePaths) throws IOException {
            final Map<Short, Path> containerPathMap = new HashMap<>();
            for (final Path payloadFilePath : payloadFilePaths) {
                try (final SnapshotDataInput dataInput = new SeekableByteChannelSnapshotDataInput(
                        fileService.newByteChannel(payloadFilePath))) {
                    // Only the header is read, to learn the file's container id; if two files
                    // report the same id, the later one in list order wins.
                    final PayloadHeader header = PayloadHeader.parse(dataInput);
                    final short containerId = header.getContainerId();
                    containerPathMap.put(containerId, payloadFilePath);
                }
            }
        return containerPathMap;
    }
}
