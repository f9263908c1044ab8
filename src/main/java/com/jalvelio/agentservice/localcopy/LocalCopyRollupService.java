/*
 * Decides whether a local copy backup needs a rollup, and performs it by rewriting each mount
 * point of the oldest retained partial backup into a new full payload container. isRollupRequired
 * picks the oldest retained backup. It accepts that backup only if it is a non-stale partial and
 * some local copy outside retention is full, and it records the retained count that
 * getBackupsInRetentionSize reports later. rollup loads the target's layout and reads every
 * payload container header. It then keeps only the mounts that need rolling up, sizes them,
 * streams each mount's index through LocalCopyRollupIndexEntryVisitor into a payload writer, and
 * renames the ".rollup" files over the live ones. If a commit fails, the backup's layout is moved
 * aside and the failure is rethrown.
 */
package com.jalvelio.agentservice.localcopy;

import com.jalvelio.StoragePlatformBackupType;
import com.jalvelio.TransportKeyException;
import com.jalvelio.backup.BackupDate;
import com.jalvelio.backup.BackupDescriptor;
import com.jalvelio.backup.BackupFinder;
import com.jalvelio.backup.BackupInfoFactory;
import com.jalvelio.backup.BackupMetadata;
import com.jalvelio.backup.BackupMetadataService;
import com.jalvelio.backup.BaseBackupMountPointInfo;
import com.jalvelio.backup.InvalidUserKeyException;
import com.jalvelio.backup.LocalBackupMountInput;
import com.jalvelio.backup.layout.LayoutInfo;
import com.jalvelio.backup.payload.MountPointPayloadEntryWriter;
import com.jalvelio.backup.payload.Payloads;
import com.jalvelio.backup.snapshot.GlobalContainerFunctions;
import com.jalvelio.backup.snapshot.SnapshotMountPointBackupOutput;
import com.jalvelio.cloud.AccountCredentials;
import com.jalvelio.cloud.BackupProgressCallback;
import com.jalvelio.common.AbortionToken;
import com.jalvelio.common.CancellationToken;
import com.jalvelio.common.CancelledException;
import com.jalvelio.common.StringResource;
import com.jalvelio.common.Thumbprint;
import com.jalvelio.common.file.FileService;
import com.jalvelio.common.issue.Issue;
import com.jalvelio.common.issue.IssueHandler;
import com.jalvelio.common.TreePath;
import com.jalvelio.datapack.channel.DataPackInputChannel;
import com.jalvelio.disk.BackupMountOutput;
import com.jalvelio.disk.DiskRollupMountOutput;
import com.jalvelio.dto.localcopy.RollupCheckResult;
import com.jalvelio.dto.tasks.BackupInfo;
import com.jalvelio.dto.tasks.BackupType;
import com.jalvelio.dto.tasks.PayloadType;
import com.jalvelio.dto.tasks.TaskStatusType;
import com.jalvelio.index.AbstractIndexEntryVisitor;
import com.jalvelio.index.IndexEntry;
import com.jalvelio.index.IndexItemCommonEntry;
import com.jalvelio.indexio.ExtraDataKeyFilter;
import com.jalvelio.indexio.IndexHeader;
import com.jalvelio.indexio.IndexSequentialReader;
import com.jalvelio.indexio.SequentialIndexDataInput;
import com.jalvelio.layout.Layout;
import com.jalvelio.layout.LayoutReader;
import com.jalvelio.layout.LayoutReaderFactory;
import com.jalvelio.layout.MountEntry;
import com.jalvelio.agentservice.localcopy.LocalCopyListBackupService;
import com.jalvelio.restore.snapshot.SnapshotPayloadInput;
import com.jalvelio.restore.snapshot.SnapshotPayloadInputFactory;
import com.jalvelio.restore.snapshot.SnapshotPayloadReaderProvider;
import com.jalvelio.security.SecureKey;
import com.jalvelio.security.SecurityService;
import com.jalvelio.security.SecurityServiceProvider;
import com.jalvelio.settings.SettingStore;
import com.jalvelio.snapshot.PayloadHeader;
import com.jalvelio.snapshot.PayloadReader;
import com.jalvelio.snapshot.SeekableByteChannelSnapshotDataInput;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.Joiner;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;

import java.io.File;
import java.io.IOException;
import java.nio.channels.SeekableByteChannel;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.security.NoSuchAlgorithmException;
import java.time.Instant;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import javax.crypto.NoSuchPaddingException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Every field except backupsInRetentionSize is a collaborator set once in the constructor;
 * backupsInRetentionSize is the only state that changes between calls.
 */
public class LocalCopyRollupService {

    private static final Logger LOGGER = LoggerFactory.getLogger(LocalCopyRollupService.class);
    private final GlobalContainerFunctions globalContainerFunctions;
    private final SecurityServiceProvider securityServiceProvider;
    private final BackupInfoFactory backupInfoFactory;
    private final FileService fileService;
    private final StringResource stringResource;
    private final LayoutReaderFactory layoutReaderFactory;
    private final ObjectMapper objectMapper;
    private final Payloads payloads;
    private final BackupMetadataService backupMetadataService;
    private final LocalCopyListBackupService localCopyListBackupService;
    private final BackupFinder backupFinder;
    private final SnapshotPayloadInputFactory snapshotPayloadInputFactory;
    /**
     * Written only by isRollupRequired and read only by getBackupsInRetentionSize; it stays 0
     * until isRollupRequired has run, so callers must call that first to get a meaningful count.
     */
    private int backupsInRetentionSize;
    /**
     * Shared by all three index readers this class opens (self-contained check, size calculation
     * and rollup), so each of them parses index extra data with the same filter.
     */
    private final ExtraDataKeyFilter extraDataKeyFilter = ExtraDataKeyFilter.DEFAULT;

    /**
     * Package-private, so instances are built inside this package; it only stores the
     * collaborators and checks none of them for null.
     */
    LocalCopyRollupService(
            GlobalContainerFunctions globalContainerFunctions,
            SecurityServiceProvider securityServiceProvider,
            BackupInfoFactory backupInfoFactory,
            FileService fileService,
            ObjectMapper objectMapper,
            StringResource stringResource,
            LayoutReaderFactory layoutReaderFactory,
            Payloads payloads,
            BackupMetadataService backupMetadataService,
            LocalCopyListBackupService localCopyListBackupService,
            BackupFinder backupFinder,
            SnapshotPayloadInputFactory snapshotPayloadInputFactory
    ) {
        this.globalContainerFunctions = globalContainerFunctions;
        this.securityServiceProvider = securityServiceProvider;
        this.backupInfoFactory = backupInfoFactory;
        this.fileService = fileService;
        this.stringResource = stringResource;
        this.layoutReaderFactory = layoutReaderFactory;
        this.objectMapper = objectMapper;
        this.payloads = payloads;
        this.backupMetadataService = backupMetadataService;
        this.localCopyListBackupService = localCopyListBackupService;
        this.backupFinder = backupFinder;
        this.snapshotPayloadInputFactory = snapshotPayloadInputFactory;
    }

    /**
     * Determine if the rollup is required
     * 
     * @param backupInfoList full list of backups, they will get filtered by retention and type
     * @return rollup check information to be included in the {@link LocalCopyRollupResult}
     * @throws IOException 
     */
    RollupCheckResult isRollupRequired(List<BackupInfo> backupInfoList) throws IOException {
        
        // The size is stored before sorting so it reflects the full retained list; the sort below
        // works in place, so the returned list must be modifiable.
        List<BackupInfo> backupsInRetention = localCopyListBackupService.listLocalBackupsInRetention(backupInfoList, true);
        backupsInRetentionSize = backupsInRetention.size();

        //oldest backup is first in list
        backupsInRetention.sort(Comparator.comparing(BackupInfo::getDate));
        
        //all local copy backups
        List<BackupInfo> localCopies = backupInfoList.stream()
                .filter(backupInfo -> backupInfo.getType() == BackupType.LOCAL)
                .collect(Collectors.toList());
        
        // retained backup with the lowest date is the potential rollup target
        Optional<BackupInfo> rollupTarget = backupsInRetention.stream().findFirst();

        // An empty retention list gives no target and falls through to ROLLUP_NOT_REQUIRED at the
        // end of the method.
        if ( rollupTarget.isPresent() ) {
            BackupInfo targetBackupInfo = rollupTarget.get();
            
            // Only a PARTIAL target is examined further; a target of any other payload type, or a
            // stale partial, falls through to the final ROLLUP_NOT_REQUIRED.
            if ( targetBackupInfo.getPayloadType() == PayloadType.PARTIAL ) {
                // Staleness is read from the metadata stored in the target's own backup folder,
                // not from the BackupInfo passed in.
                BackupMetadata backupMetadata = backupMetadataService.getBackupMetadata(Paths.get(targetBackupInfo.getPath()));

                // non-stale partial rollup target
                if ( ! backupMetadata.isStale() ) {
                    // only the local copies outside retention remain, the rollup target included
                    localCopies.removeAll(backupsInRetention);
                    
                    // Example: the list holds L1 FULL outside retention and L2, L3 PARTIAL inside
                    // it, with L2 oldest. localCopies becomes [L1], which is FULL, so ready(L2) is
                    // returned. If L1 were PARTIAL, the method returns not-ready. removeAll
                    // matches entries through BackupInfo equality.
                    if ( localCopies.stream().anyMatch(backupInfo -> backupInfo.getPayloadType() == PayloadType.FULL) ) {
                        // accept the rollup target if the remaining localCopies list contains at least one full
                        return RollupCheckResult.ready(targetBackupInfo);
                    }
                    // Both exits return the same state; the two debug messages only tell apart a
                    // target with no full base outside retention from the case with no usable
                    // partial target.
                    LOGGER.debug(stringResource.getString("localcopy.rollup.requires.a.base"));
                    // no rollup is required
                    return RollupCheckResult.notReady(RollupCheckResult.State.ROLLUP_NOT_REQUIRED);
                }
            }
        }
        LOGGER.debug(stringResource.getString("localcopy.rollup.requires.a.target"));
        // no rollup is required
        return RollupCheckResult.notReady(RollupCheckResult.State.ROLLUP_NOT_REQUIRED);
    }
    
    /**
     * Rollup a partial local copy backup
     */
    public void rollup(
            AccountCredentials credentials,
            BackupInfo targetBackup,
            CancellationToken cancellationToken,
            LocalCopyRollupResult localCopyRollupResult,
            SettingStore settingStore,
            IssueHandler issueHandler
    ) throws InvalidUserKeyException, IOException, TransportKeyException, NoSuchAlgorithmException, NoSuchPaddingException {

        // The security service is closed when this block ends. The catch below handles only
        // CouldNotCommitMountPointException, so cancellation, precondition and IO failures
        // propagate without unlinking the backup.
        try ( var securityService = securityServiceProvider.create() ) {
            // The user key is used only to build the backup info; every later decryption uses the
            // backup key taken from that info.
            SecureKey userKey = SecureKey.fromString(credentials.getEncryptionKey());
            
            // Loads the target's layout from disk and turns the DTO BackupInfo into the
            // backup-level BackupInfo that carries mounts, layout and backup key.
            com.jalvelio.backup.BackupInfo targetBackupInfo = getBackupInfo(securityService, targetBackup, userKey, settingStore, credentials);

            // Keyed by container id; ImmutableMap.Builder.build throws IllegalArgumentException if
            // two containers report the same id.
            Map<Short, PayloadHeader> containerHeaderMap = getPayloadContainersHeaderMap(securityService, targetBackupInfo.getLayoutInfo(), targetBackupInfo.getBackupKey(), stringResource);

            // ***************************************************
            // Determine mounts to rollup
            // ***************************************************

            ImmutableList<MountEntry> mounts = determineMountPointsToRollup(securityService, targetBackupInfo, containerHeaderMap);

            // All mounts are sized before any is rolled up, so the result exposes every mount with
            // its total from the start; the ImmutableMap keeps insertion order, so the values
            // follow the order of mounts.
            Map<MountEntry, RollupMountResult> mountResultMap = calculateMountPointToRollupSize(securityService, targetBackupInfo, mounts);
            // The result receives the same RollupMountResult objects that the loop below updates,
            // so status changes and visitor progress show through it.
            localCopyRollupResult.setMounts(ImmutableList.copyOf(mountResultMap.values()));

            // Computed once and post-incremented per mount. Example: existing containers {0, 1, 2}
            // give 3 to the first rolled-up mount and 4 to the second. A backup with no containers
            // starts at 0.
            short containerId = getNextAvailableContainerId(containerHeaderMap.keySet());

            Path localCopyBackupFolder = targetBackupInfo.getLayoutInfo().getBackupPath();

            // Read once and shared by every mount's visitor; its global threshold is written back
            // after the loop.
            BackupMetadata metadata = backupMetadataService.getBackupMetadata(localCopyBackupFolder);

            // One payload input serves all mounts; each mount opens its own item data lookup from
            // it inside rollupMountPoint.
            SnapshotPayloadInput snapshotPayloadInput = snapshotPayloadInputFactory.create(targetBackupInfo);

            for ( MountEntry targetMountEntry : mounts ) {
                TreePath mountPath = targetMountEntry.getPath();

                LocalBackupMountInput targetMountInput = targetBackupInfo.getMountInput(targetMountEntry.getIndexId());
                // Throws IllegalStateException if the mount's input is missing, which stops the
                // whole rollup; that exception is not caught by the unlink handler below.
                Preconditions.checkState(targetMountInput.exists(), "The target mount input for " + mountPath + " does not exist");

                RollupMountResult mountResult = mountResultMap.get(targetMountEntry);
                // The status goes to ACTIVE before the work and to COMPLETED in the finally block,
                // so a mount that failed or was cancelled still reports COMPLETED while its
                // exception propagates and skips the later mounts.
                mountResult.setStatus(TaskStatusType.ACTIVE);

                try {
                    RollupMountPoint targetMountPoint = new RollupMountPoint(targetBackupInfo, targetMountInput, targetMountEntry);
                    // containerId++ passes the current id and then advances it, so each mount
                    // writes into a distinct new container id.
                    rollupMountPoint(securityService, mountResult, targetMountPoint, cancellationToken, containerId++, issueHandler, metadata, snapshotPayloadInput);
                } finally {
                    mountResult.setStatus(TaskStatusType.COMPLETED);
                }
            }
            
            // Reached only when every mount finished without an exception; mounts committed before
            // a failure stay committed even though this write is skipped.
            backupMetadataService.writeFull(localCopyBackupFolder, metadata.getGlobalThreshold().toBytes());
        } catch (CouldNotCommitMountPointException ex) {
            // if we couldn't commit the mount point, we need to unlink the backup.
            unlink(targetBackup, issueHandler);
            // Rethrown after unlink so the caller still sees the commit failure; unlink reports
            // its own IO errors as issues rather than throwing, so this exception is not replaced.
            throw ex;
        }
    }

    /**
     * Moves the backup's layout aside by renaming it to "<layout name>.corrupted" in the same
     * folder; REPLACE_EXISTING overwrites an earlier file of that name.
     */
    private void unlink(BackupInfo backupInfo, IssueHandler issueHandler) {
        Path backupPath = Paths.get(backupInfo.getPath());
        try {
            String layoutFileName = getLayoutFileName(backupInfo);
            Path sourcePath = backupPath.resolve(layoutFileName);
            // rename the layout so it is moved out of the way
            Path targetPath = backupPath.resolve(layoutFileName + ".corrupted");
            fileService.move(sourcePath, targetPath, StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            // A failed rename is logged and handed to the issue handler instead of thrown, so the
            // caller's original exception wins.
            Issue error = Issue.error("localcopy.rollup.could.not.unlink.corrupt.backup");
            LOGGER.error(error.format(stringResource), e);
            issueHandler.handle(error);
        }
    }

    /**
     * Keeps the backup's mounts in their original order, dropping those whose payload type comes
     * out FULL.
     */
    private ImmutableList<MountEntry> determineMountPointsToRollup(SecurityService securityService, com.jalvelio.backup.BackupInfo backupInfo, Map<Short, PayloadHeader> containerHeaderMap) throws IOException {
        ImmutableList.Builder<MountEntry> builder = ImmutableList.builder();
        for ( var mount : backupInfo.getMounts() ) {
            if ( getMountPointPayloadType(securityService, backupInfo, mount, containerHeaderMap) != com.jalvelio.payload.PayloadType.FULL ) {
                builder.add(mount);
            }
        }
        return builder.build();
    }

    /**
     * Opens every payload container only to read its header; the reader is closed after each
     * header, and a disabled cancellation token means this step cannot be cancelled.
     */
    private Map<Short, PayloadHeader> getPayloadContainersHeaderMap(SecurityService securityService, LayoutInfo layoutInfo, SecureKey backupKey, StringResource stringResource) throws IOException {
        ImmutableMap.Builder<Short, PayloadHeader> builder = ImmutableMap.builder();
        ImmutableList<Path> payloadContainerPaths = payloads.getPayloadPaths(layoutInfo, stringResource);
        for ( Path payloadContainerPath : payloadContainerPaths ) {
            try (SeekableByteChannel channel = fileService.newByteChannel(payloadContainerPath);
                 PayloadReader reader = new PayloadReader(
                        stringResource,
                        backupKey,
                        securityService,
                        new SeekableByteChannelSnapshotDataInput(channel),
                        null,
                        CancellationToken.DISABLED
                    )) {
                PayloadHeader header = reader.header();
                // The header's own container id is the key, not the file name, so lookups match
                // the ids referenced by mount payloads.
                builder.put(header.getContainerId(), header);
            }
        }
        return builder.build();
    }

    private com.jalvelio.payload.PayloadType getMountPointPayloadType(
            SecurityService securityService,
            com.jalvelio.backup.BackupInfo backupInfo,
            MountEntry mountEntry,
            Map<Short, PayloadHeader> payloadContainersHeaderMap) throws IOException {
        // A self-contained index counts as FULL without opening the mount's payload, so the
        // container check below runs only for indexes that reference data elsewhere.
        if (isIndexSelfContained(securityService, backupInfo, mountEntry)) {
            return com.jalvelio.payload.PayloadType.FULL;
        }
        try ( var payloadReaderProvider = new SnapshotPayloadReaderProvider(stringResource, Paths.get(backupInfo.getDescriptor().getPath()), mountEntry.getIndexId(), securityService, backupInfo.getBackupKey(), CancellationToken.DISABLED, fileService) ) {
            // Collects the container ids referenced by this mount's payload; they are checked
            // against the headers read in getPayloadContainersHeaderMap.
            Collection<Short> referencedContainerIds = payloads.getPayloadReferencedContainerIds(payloadReaderProvider);
            if (isMountPointPartial(referencedContainerIds, payloadContainersHeaderMap)) {
                return com.jalvelio.payload.PayloadType.PARTIAL;
            }
        }
        return com.jalvelio.payload.PayloadType.FULL;
    }

    private boolean isIndexSelfContained(SecurityService securityService, com.jalvelio.backup.BackupInfo backupInfo, MountEntry mountEntry) throws IOException {
        LocalBackupMountInput mountInput = backupInfo.getMountInput(mountEntry.getIndexId());
        try ( 
            var indexChannel = mountInput.openIndexChannel();
            var indexDataInputChannel = new DataPackInputChannel(IndexHeader.MAGIC, indexChannel, backupInfo.getBackupKey(), securityService);
            var sequentialIndexDataInput = new SequentialIndexDataInput(extraDataKeyFilter, indexDataInputChannel, stringResource);
            var indexReader = new IndexSequentialReader(sequentialIndexDataInput)
        ) {
            // data thumbprint has to be self contained (not reference another backup / side car payload container)
            IndexEntry entry;
            // An AtomicBoolean is used because the anonymous visitor cannot assign a captured
            // local variable.
            AtomicBoolean selfContained = new AtomicBoolean(true);
            // Only IndexItemCommonEntry items are examined; other entry kinds leave the flag
            // unchanged, and an index with no entries counts as self-contained.
            while ( (entry = indexReader.readEntry()) != null ) {
                entry.accept(new AbstractIndexEntryVisitor() {
                    @Override
                    public void visit(IndexItemCommonEntry indexItemEntry) {
                        Thumbprint thumbprint = indexItemEntry.getThumbprint();
                        if (!Payloads.isDataSelfContained(thumbprint)) {
                            selfContained.set(false);
                        }
                    }
                });
                // stop rest of index being parsed as soon as we know the index is not self contained
                if ( !selfContained.get() ) {
                    // Returns false as soon as one entry holds a thumbprint that is not
                    // self-contained, skipping the rest of the index.
                    return selfContained.get();
                }
            }
            return selfContained.get();
        }
    }

    /**
     * Example: references {1, 4} with headers {1: FULL, 2: PARTIAL}. Id 1 is FULL and id 4 has no
     * header, so the result is false. References {2} give true, and an empty reference set also
     * gives true.
     */
    private boolean isMountPointPartial(Collection<Short> referencedContainerIds, Map<Short, PayloadHeader> payloadContainersHeaderMap) {
        // if there are no referenced containers, 
        // we assume that it's a partial payload
        return referencedContainerIds.isEmpty() || referencedContainerIds.stream().anyMatch(referencedContainerId -> {
            // reference partial payload container we need to rollup
            if (payloadContainersHeaderMap.containsKey(referencedContainerId)) {
                // Ids without a header in the map count as not partial, so only a known non-FULL
                // container marks the mount partial.
                var header = payloadContainersHeaderMap.get(referencedContainerId);
                if (header.getPayloadType() != com.jalvelio.payload.PayloadType.FULL) {
                    return true;
                }
            }
            return false;
        });
    }

    /**
     * Builds one RollupMountResult per mount and adds the size of every item whose hash is MD5,
     * SHA256 or COMPOUND. A mount with no such items stays at zero. A MountEntry repeated in
     * mounts makes build throw.
     */
    private Map<MountEntry, RollupMountResult> calculateMountPointToRollupSize(SecurityService securityService, com.jalvelio.backup.BackupInfo backupInfo, ImmutableList<MountEntry> mounts) throws IOException {
        ImmutableMap.Builder<MountEntry, RollupMountResult> builder = ImmutableMap.builder();

        for ( var mount : mounts ) {
            RollupMountResult mountResult = new RollupMountResult(mount.getPath());
            // The result is registered before its index is read, so it exists in the map even if
            // reading adds nothing.
            builder.put(mount, mountResult);
            LocalBackupMountInput mountInput = backupInfo.getMountInput(mount.getIndexId());
            try (
                var indexChannel = mountInput.openIndexChannel();
                var indexDataInputChannel = new DataPackInputChannel(IndexHeader.MAGIC, indexChannel, backupInfo.getBackupKey(), securityService);
                var sequentialIndexDataInput = new SequentialIndexDataInput(extraDataKeyFilter, indexDataInputChannel, stringResource);
                var indexReader = new IndexSequentialReader(sequentialIndexDataInput)
            ) {
                    IndexEntry entry;
                    while ((entry = indexReader.readEntry()) != null) {
                        entry.accept(new AbstractIndexEntryVisitor() {
                            @Override
                            public void visit(IndexItemCommonEntry indexItemEntry) {
                                Thumbprint thumbprint = indexItemEntry.getThumbprint();
                                // There is no default branch, so items with any other hash type
                                // add nothing to the mount's total.
                                switch (thumbprint.getHash().getType()) {
                                    case MD5:
                                    case SHA256:
                                    case COMPOUND:
                                        mountResult.itemSelected(thumbprint.getSize());
                                        break;
                                }
                            }
                        });
                    }
                }
        }

        return builder.build();
    }

    private Short getNextAvailableContainerId(Collection<Short> containers) {
        // Example: {3, 7} gives 8 and an empty collection gives 0; the boxed Short is unboxed into
        // the loop counter in rollup.
        return containers.stream().max(Short::compare).map(x -> (short) (x + 1)).orElse((short) 0);
    }

    /**
     * Rewrites one mount into a new FULL payload container, then renames the rollup files over the
     * live ones; the commit runs only if every index entry was processed without an exception.
     */
    private void rollupMountPoint(
            SecurityService securityService,
            RollupMountResult mountResult,
            RollupMountPoint targetMountPoint,
            CancellationToken cancellationToken,
            short containerId,
            IssueHandler issueHandler,
            BackupMetadata backupMetadata, 
            SnapshotPayloadInput snapshotPayloadReaderProvider) throws IOException, NoSuchPaddingException, NoSuchAlgorithmException {
        com.jalvelio.backup.BackupInfo targetBackupInfo = targetMountPoint.getBackupInfo();

        Path targetBackupPath = Paths.get(targetBackupInfo.getDescriptor().getPath());

        MountEntry targetMountEntry = targetMountPoint.getMountEntry();
        UUID targetMountId = targetMountEntry.getIndexId();

        // The commit step later expects "<mountId>.pi.rollup" and "<mountId>.pc.rollup" under
        // targetBackupPath, the same folder passed here.
        BackupMountOutput mountPointOutput = new DiskRollupMountOutput(targetMountId, targetBackupPath, targetBackupPath, fileService);
        UUID accountId = targetBackupInfo.getLayout().getAccountId();
        UUID backupSet = targetBackupInfo.getLayout().getBackupSet();
        // The account, backup set, date, case sensitivity and key are copied from the target, so
        // the new container is written with the same identity and key as the backup it replaces.
        long dateInSeconds = targetBackupInfo.getDescriptor().getDateInSeconds();
        boolean caseSensitive = targetBackupInfo.getLayout().isPathCaseSensitive();
        SecureKey targetBackupKey = targetBackupInfo.getBackupKey();

        // The mount's tree path is joined with the platform's file separator, giving the full path
        // string passed to the payload writer.
        String mountPointFullPath = targetMountEntry.getPath().getFullPath(Joiner.on(File.separatorChar));

        // create a placeholder index
        AtomicInteger unusedIndex = new AtomicInteger(-1);
        // Progress reporting is disabled here; mount progress is tracked through mountResult by
        // the visitor instead.
        BackupProgressCallback progress = BackupProgressCallback.DISABLED;

        // The resources close in reverse order, index reader first and payload writer, container
        // output and lookup after it, all before commitMountPoint runs, so the written files are
        // closed before they are renamed.
        try (
            var restoreItemDataLookup = snapshotPayloadReaderProvider.openItemDataLookup(targetMountEntry.getPath(), securityService, seekableByteChannel -> seekableByteChannel);
            var containerOutput = new SnapshotMountPointBackupOutput(targetMountId,
                                                                     securityServiceProvider,
                                                                     containerId,
                                                                     mountPointOutput,
                                                                     accountId,
                                                                     targetBackupKey,
                                                                     caseSensitive,
                                                                     dateInSeconds,
                                                                     backupSet,
                                                                     ImmutableList.of(),
                                                                     BaseBackupMountPointInfo.NONE, 
                                                                     AbortionToken.DISABLED,
                                                                     MountPointPayloadEntryWriter.Type.ROLLUP,
                                                                     Optional.empty());
            var payloadWriter = containerOutput.openPayloadWriter(
                                                                  mountPointFullPath,
                                                                  unusedIndex.get(),
                                                                  unusedIndex.get(),
                                                                  com.jalvelio.payload.PayloadType.FULL,
                                                                  unusedIndex,
                                                                  progress,
                                                                  cancellationToken);
            var targetIndexByteChannel = targetMountPoint.getMountInput().openIndexChannel();
            var targetInputChannel = new DataPackInputChannel(IndexHeader.MAGIC, targetIndexByteChannel, targetBackupKey, securityService);
            var targetIndexReader = new IndexSequentialReader(new SequentialIndexDataInput(extraDataKeyFilter, targetInputChannel, stringResource))
        ) {
            // The visitor reads existing item data through restoreItemDataLookup and writes it
            // through payloadWriter; it also updates mountResult and the shared backup metadata.
            LocalCopyRollupIndexEntryVisitor indexRollup = new LocalCopyRollupIndexEntryVisitor(
                    globalContainerFunctions,
                    globalContainerFunctions.computeGlobalPathRelativeToBackupPath(targetBackupPath),
                    mountResult,
                    payloadWriter,
                    issueHandler,
                    stringResource,
                    restoreItemDataLookup,
                    backupMetadata);

            IndexEntry indexEntry;
            while ((indexEntry = targetIndexReader.readEntry()) != null) {
                indexEntry.accept(indexRollup);
                // Cancellation is checked after each entry, so at most one more entry is processed
                // after a cancel. CancelledException skips writeEndOfEntries and the commit,
                // leaving the live .pi and .pc files unrenamed.
                if (cancellationToken.isCancelled()) {
                    throw new CancelledException();
                }
            }
            // The end marker is written only after the last entry has been visited without
            // cancellation.
            payloadWriter.writeEndOfEntries();
        }

        // Runs only after the try block closed all writers without an exception.
        commitMountPoint(targetBackupPath, targetMountId, issueHandler);
    }

    /**
     * The index, then the container, then the missing-entry list. A failure on the first two
     * throws CouldNotCommitMountPointException, which makes rollup unlink the backup. A failure on
     * the list is only reported.
     */
    private void commitMountPoint(Path backupPath, UUID mountId, IssueHandler issueHandler) {
        commitMountPointPayloadIndex(backupPath, mountId);
        commitMountPointPayloadContainer(backupPath, mountId);
        commitMountPointPayloadMissingEntryList(backupPath, mountId, issueHandler);
    }

    private void commitMountPointPayloadIndex(Path backupPath, UUID mountId) {
        // The ".pi.rollup" file replaces "<mountId>.pi" by an atomic move that overwrites the
        // existing file.
        Path sourcePath = backupPath.resolve(mountId.toString() + ".pi.rollup");
        Path targetPath = backupPath.resolve(mountId.toString() + ".pi");
        try {
            fileService.move(sourcePath, targetPath, StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            // A fatal issue is wrapped in an unchecked exception that rollup catches in order to
            // unlink the backup.
            throw new CouldNotCommitMountPointException(stringResource, Issue.fatal("localcopy.rollup.could.not.commit.new.payload.index.0", targetPath.toString()), e);
        }
    }

    private void commitMountPointPayloadContainer(Path backupPath, UUID mountId) {
        // If this move fails after the index move succeeded, the new index is already live beside
        // the old container, and the thrown exception leads rollup to unlink the backup.
        Path sourcePath = backupPath.resolve(mountId.toString() + ".pc.rollup");
        Path targetPath = backupPath.resolve(mountId.toString() + ".pc");
        try {
            fileService.move(sourcePath, targetPath, StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            throw new CouldNotCommitMountPointException(stringResource, Issue.fatal("localcopy.rollup.could.not.commit.new.payload.container.0", targetPath.toString()), e);
        }
    }

    /**
     * When no ".missing.rollup" file was produced, any existing ".missing" list is deleted so the
     * mount keeps no list from before the rollup.
     */
    private void commitMountPointPayloadMissingEntryList(Path backupPath, UUID mountId, IssueHandler issueHandler) {
        Path sourcePath = backupPath.resolve(mountId.toString() + ".missing.rollup");
        Path targetPath = backupPath.resolve(mountId.toString() + ".missing");
        try {
            if (fileService.isRegularFile(sourcePath)) {
                fileService.move(sourcePath, targetPath, StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
            } else {
                fileService.deleteIfExists(targetPath);
            }
        } catch (IOException e) {
            // Reported as a non-fatal error; the rollup of later mounts goes on.
            Issue error = Issue.error("localcopy.rollup.could.not.commit.new.payload.missing.entry.list.0", targetPath.toString());
            LOGGER.error(error.format(stringResource), e);
            issueHandler.handle(error);
        }
    }
    

    /**
     * The layout name is the backup date as a BackupDate string plus ".layout"; getLayoutPath and
     * unlink both rely on this same name.
     */
    private String getLayoutFileName(BackupInfo backupInfo) {
        Instant backupDate = backupInfo.getDate();
        return BackupDate.fromInstant(backupDate).asString() + ".layout";
    }

    private Path getBackupPath(BackupInfo backupInfo) {
        return Paths.get(backupInfo.getPath());
    }

    private Path getLayoutPath(BackupInfo backupInfo) {
        Path backupPath = getBackupPath(backupInfo);
        String layoutFileName = getLayoutFileName(backupInfo);
        return backupPath.resolve(layoutFileName);
    }

    /**
     * Reads and parses the layout file, wraps it in a LayoutInfo and a LOCAL descriptor, and lets
     * the factory build the backup info with the user key. A wrong key surfaces as
     * InvalidUserKeyException from the factory call.
     */
    private com.jalvelio.backup.BackupInfo getBackupInfo(
            SecurityService securityService,
            BackupInfo backupInfo,
            SecureKey userKey, 
            SettingStore settingStore, 
            AccountCredentials accountCredentials) throws IOException, InvalidUserKeyException, TransportKeyException {
        Path backupPath = getBackupPath(backupInfo);
        Path layoutPath = getLayoutPath(backupInfo);
        byte[] layoutBytes = fileService.readAllBytes(layoutPath);
        LayoutReader layoutReader = layoutReaderFactory.createLayoutReader(layoutBytes);
        Layout layout = layoutReader.read();
        LayoutInfo layoutInfo = new LayoutInfo(fileService, objectMapper, backupPath, layoutPath, layout);
        BackupDescriptor backupDescriptor = new BackupDescriptor(
            StoragePlatformBackupType.LOCAL, backupInfo.getPath(), backupInfo.getDate()
        );
        return backupInfoFactory.createBackupInfo(
            securityService, userKey, layoutInfo, backupDescriptor, settingStore, accountCredentials, backupFinder
        );
    }

    /**
     * Returns the count recorded by the most recent isRollupRequired call, or 0 if it has not been
     * called.
     */
    int getBackupsInRetentionSize() {
        return backupsInRetentionSize;
    }
}
