/*
 * Restores one mount point from a local copy backup. `execute` opens network connections and a
 * security service, then calls `openNewBackup` to open the backup at the configured local-copy
 * path as a `LocalCopyRestoreTracker`. It then calls `restoreFile`, which walks that tracker's
 * change events with a `LocalCopyChangeEventVisitor`. `openNewBackup` wires an index reader, a
 * `ChangeEventProducer`, a payload reader provider built from the layout's payload files, a
 * `RestoreProducer` and a missing-entries query into the tracker. The trackers list is shared with
 * each visitor along with this calculation and the current backup index. `execute`'s finally block
 * tries to close every tracker in the list and then disconnects all network connections.
 */
package com.jalvelio.restore.localcopy;

import com.jalvelio.restore.IndexEntryIteratorImpl;
import com.jalvelio.backup.BackupExtraMode;
import com.jalvelio.backup.BackupInfo;
import com.jalvelio.backup.BaseBackupMountPointInfo;
import com.jalvelio.backup.ChangeEventProducer;
import com.jalvelio.backup.PayloadInterruptedException;
import com.jalvelio.backup.layout.LayoutInfo;
import com.jalvelio.backup.localcopy.LocalCopyBaseBackupInfo;
import com.jalvelio.backup.snapshot.GlobalContainerFunctions;
import com.jalvelio.backup.snapshot.LocalCopyBackupTracker;
import com.jalvelio.change.ChangeEvent;
import com.jalvelio.common.CancellationToken;
import com.jalvelio.common.NetworkPath;
import com.jalvelio.common.RangeList;
import com.jalvelio.common.StringResource;
import com.jalvelio.common.TreePath;
import com.jalvelio.common.file.FileService;
import com.jalvelio.common.thread.NamedThreadScope;
import com.jalvelio.dto.backup.LocalCopyMetadata;
import com.jalvelio.index.BooleanIndexEntryVisitor;
import com.jalvelio.index.IndexEntryIterator;
import com.jalvelio.index.IndexItemCommonEntry;
import com.jalvelio.indexio.IndexHeader;
import com.jalvelio.indexio.IndexSequentialReader;
import com.jalvelio.layout.MountEntry;
import com.jalvelio.network.NetworkConnectionMangerService;
import com.jalvelio.restore.AbstractMountPointInclusionRootRestoreCalculation;
import com.jalvelio.restore.PayloadReaderProvider;
import com.jalvelio.restore.PayloadRestoreException;
import com.jalvelio.restore.RestoreAccumulator;
import com.jalvelio.restore.RestoreDataVisitor;
import com.jalvelio.restore.RestoreMetaVisitor;
import com.jalvelio.restore.RestoreProducer;
import com.jalvelio.restore.SelectionModelIndexEntryFilter;
import com.jalvelio.restore.snapshot.SnapshotBackupMountPayloadInputProvider;
import com.jalvelio.scan.MountOutput;
import com.jalvelio.security.DecryptionService;
import com.jalvelio.security.SecureKey;
import com.jalvelio.security.SecurityService;
import com.jalvelio.security.SecurityServiceProvider;
import com.jalvelio.selection.SelectionModel;
import com.jalvelio.snapshot.SnapshotReferencedPayloadReaderSupplierFactory;
import com.jalvelio.vss.scan.ScanSelectionModel;
import com.google.common.base.Joiner;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LocalCopyMountInclusionRootRestoreCalculation extends AbstractMountPointInclusionRootRestoreCalculation {
    private static final Logger LOGGER = LoggerFactory.getLogger(LocalCopyMountInclusionRootRestoreCalculation.class);
    private final RestoreAccumulator accumulator;
    private final MountOutput mountOutput;
    private final BooleanIndexEntryVisitor filter;
    private final boolean overwrite;
    private final TreePath mountPoint;
    private final boolean restoreExtra;
    private final boolean restoreEmpty;
    private final boolean compareHash;
    private final SecurityServiceProvider securityServiceProvider;
    private final CancellationToken cancellationToken;
    /**
     * Passed unchanged to `openPayloadReaderProvider` alongside a fixed 0 when payload readers are
     * opened.
     */
    private final int numberOfMountPointCalculations;
    private final StringResource strRes;
    /**
     * Handed to every `ChangeEventProducer` built in `openNewBackup` as its unchanged-optimization
     * set.
     */
    private final SelectionModel disabledUnchangedOptimizationSet;
    private final LocalCopyRestoreConfiguration restoreConfiguration;
    /**
     * Created once per calculation, so every visitor built in `restoreFile` receives the same
     * instance.
     */
    private final GlobalContainerFunctions globalContainerFunctions;
    private final BackupInfo backupInfo;
    private final NetworkConnectionMangerService networkConnectionMangerService;

    public LocalCopyMountInclusionRootRestoreCalculation(
            TreePath mountPoint,
            SecurityServiceProvider securityServiceProvider,
            ScanSelectionModel scanSelectionModel,
            RestoreAccumulator accumulator,
            MountOutput mountOutput,
            boolean overwrite,
            boolean restoreExtra,
            boolean restoreEmpty,
            boolean compareHash,
            CancellationToken cancellationToken,
            int numberOfMountPointCalculations,
            StringResource strRes,
            LocalCopyRestoreConfiguration restoreConfiguration,
            BackupInfo backupInfo, NetworkConnectionMangerService networkConnectionMangerService
    ) {
        // `strRes` is the only argument checked here; the other arguments are stored as given, and
        // `scanSelectionModel` is dereferenced right away.
        Preconditions.checkNotNull(strRes, "strRes");
        this.mountPoint = mountPoint;
        this.securityServiceProvider = securityServiceProvider;
        this.cancellationToken = cancellationToken;
        this.numberOfMountPointCalculations = numberOfMountPointCalculations;
        this.strRes = strRes;
        // The same filter instance goes to every change-event visitor and to the
        // `RestoreProducer`, so both apply one selection.
        this.filter = new SelectionModelIndexEntryFilter(scanSelectionModel.getSelectionModel());
        this.accumulator = accumulator;
        this.mountOutput = mountOutput;
        this.overwrite = overwrite;
        this.restoreExtra = restoreExtra;
        this.restoreEmpty = restoreEmpty;
        this.compareHash = compareHash;
        this.disabledUnchangedOptimizationSet = scanSelectionModel.getDisabledUnchangedOptimizationSet();
        this.restoreConfiguration = restoreConfiguration;
        this.globalContainerFunctions = new GlobalContainerFunctions();
        this.backupInfo = backupInfo;
        this.networkConnectionMangerService = networkConnectionMangerService;
    }

    @Override
    public RestoreAccumulator getAccumulator() {
        return accumulator;
    }

    @Override
    public void execute() {

        // Returning before the try means no network connection is made and no tracker is opened,
        // so the finally cleanup is not needed.
        if (this.cancellationToken.isCancelled()) {
            return;
        }

        String mountPointFullPath = mountPoint.getFullPath(Joiner.on(File.separatorChar));
        List<LocalCopyRestoreTracker> trackers = Lists.newArrayList();
        // The thread scope, named after the mount point path, stays open for the whole restore,
        // including the cleanup in the finally block.
        try (NamedThreadScope namedThreadScope = new NamedThreadScope("Restore Mount Point " + mountPointFullPath)) {
            networkConnectionMangerService.connect(mountOutput.getOutputPath(mountPoint), backupInfo);
            // The boolean passed here is true only when this mount point's output path is not a
            // network path.
            networkConnectionMangerService.connect(backupInfo.getDescriptor().getType(), !NetworkPath.isNetworkPath(mountOutput.getOutputPath(mountPoint).toString()));
            try (SecurityService securityService = securityServiceProvider.create()) {
                Path parent = Paths.get((restoreConfiguration.getLocalCopyBackupPath()));
                // The first tracker is stored at index 0, which matches the `currentBackup` value
                // of 0 passed to `restoreFile` below.
                trackers.add(openNewBackup(parent, securityService, mountPoint, mountPointFullPath));
                // Starts with no target entry and backup 0, so the walk over that backup's change
                // events is not aimed at one item.
                restoreFile(null, 0, trackers, parent, securityService, mountPoint, mountPointFullPath);
            } catch (InterruptedIOException ex) {
                throw new PayloadInterruptedException(ex);
            } catch (IOException ex) {
                throw new PayloadRestoreException(ex);
            }
        } finally {
            // If `openNewBackup` failed, the list is still empty, because that method closes its
            // own resources. A close failure is only logged at debug level and the loop moves on
            // to the next tracker.
            trackers.forEach(tracker -> {
                try {
                    tracker.close();
                } catch (IOException e) {
                    LOGGER.debug("Could not close local copy restore trackers");
                }
            });
            // Runs on every exit path, including cancellation and failure, after the trackers have
            // been closed.
            networkConnectionMangerService.disconnectAll();
        }
    }

    /**
     * Visits the change events of the tracker at `currentBackup`, creating a fresh visitor for
     * each event. The loop stops at the first event whose visitor reports the item found, or as
     * soon as cancellation is seen. Each visitor receives the full trackers list and this
     * calculation.
     */
    void restoreFile(IndexItemCommonEntry targetIndexItemEntry, int currentBackup, List<LocalCopyRestoreTracker> trackers, Path parent, SecurityService decryptionService, TreePath mountPoint, String mountPointFullPath) throws IOException {
        LocalCopyRestoreTracker tracker = trackers.get(currentBackup);
        final Iterator<ChangeEvent> changeEvents = tracker.getChangeEvents();
        while (changeEvents.hasNext()) {
            final ChangeEvent changeEvent = changeEvents.next();
            // Cancellation is checked after `next()`, so the event just taken is dropped without
            // being visited.
            if (this.cancellationToken.isCancelled()) {
                break;
            }
            final LocalCopyChangeEventVisitor localCopyChangeEventVisitor = new LocalCopyChangeEventVisitor(
                    tracker.getRestoreProducer(),
                    this,
                    targetIndexItemEntry,
                    currentBackup,
                    trackers,
                    parent,
                    decryptionService,
                    mountPoint,
                    mountPointFullPath,
                    strRes,
                    filter,
                    globalContainerFunctions,
                    cancellationToken,
                    restoreConfiguration.getFileService(),
                    restoreConfiguration.getLocalCopyFunctions()
            );
            changeEvent.accept(localCopyChangeEventVisitor);
            // Checking cancellation again right after the visit avoids pulling another event once
            // a visit has been cancelled.
            if (localCopyChangeEventVisitor.isItemFound() || this.cancellationToken.isCancelled()) {
                break;
            }
        }
        // Only the first opened backup reads the index footer
        if (currentBackup == 0) {
            // The footer is read even when the loop ended early through a found item or
            // cancellation.
            tracker.getIndexReader().footer();
        }
    }

    /**
     * Opens the backup under `parent` for this mount point and assembles a
     * `LocalCopyRestoreTracker` from it. On success, the closeables list and readers pass to the
     * returned tracker. If any step throws before `opened` is set, the finally block closes
     * everything gathered so far.
     */
    LocalCopyRestoreTracker openNewBackup(Path parent, SecurityService securityService, TreePath mountPoint, String mountPointFullPath) throws IOException {
        LocalCopyBackupTracker localCopyBackupTracker = restoreConfiguration.getLocalCopyOpenBackupFactory().openNewBackupTracker(
                parent,
                mountPoint,
                restoreConfiguration.getAccountCredentials(),
                securityService,
                restoreConfiguration.getSettingStore(),
                cancellationToken,
                restoreConfiguration.getBackupFinder()
        );
        List<Closeable> closeableList = localCopyBackupTracker.getCloseableList();
        boolean opened = false;
        try {
        IndexSequentialReader indexReader = localCopyBackupTracker.getIndexReader();
        final IndexHeader indexHeader = localCopyBackupTracker.getIndexReader().header();
        // The output root is created from the index header before any entry is iterated.
        mountOutput.createRoot(indexHeader.getIndexPath());
        final IndexEntryIterator indexEntryIterator = new IndexEntryIteratorImpl(localCopyBackupTracker.getIndexReader());
        // `alwaysChange` and `fileSharingFileSet` are empty, extra mode is `AUTO`, no extra item
        // sources are given, and items are mapped by identity.
        final RangeList alwaysChange = new RangeList();
        final SelectionModel unchangedOptSet = this.disabledUnchangedOptimizationSet;
        final BackupExtraMode backupExtraMode = BackupExtraMode.AUTO;
        final RangeList fileSharingFileSet = new RangeList();
        final ChangeEventProducer changeEventProducer = new ChangeEventProducer(
                indexEntryIterator,
                Collections.emptyList(),
                item -> item,
                alwaysChange,
                unchangedOptSet,
                backupExtraMode,
                fileSharingFileSet
        );
        final SecureKey backupKey = localCopyBackupTracker.getBackupKey();
        final UUID mountID = localCopyBackupTracker.getMountID();
        // Only payload files of mounts whose index id equals `mountID` are included; see
        // `getPayloadPaths`.
        final ImmutableList<Path> payloadPaths = getPayloadPaths(parent, securityService, backupKey, mountID);

        final PayloadReaderProvider payloadReaderProvider = createPayloadReaderProvider(backupKey, payloadPaths, parent, mountID, mountPointFullPath, securityService);
        // Adding the provider to `closeableList` means it is closed with the tracker, or by the
        // cleanup below if a later step throws.
        closeableList.add(payloadReaderProvider);
        final RestoreProducer restoreProducer = createRestoreProducer(payloadReaderProvider);

        final RangeList.Query missingEntriesOfCopy = getMissingEntriesInCopy(parent, mountID);

        Optional<LocalCopyMetadata> localCopyMetadatas = restoreConfiguration.getLocalCopyMetadataService().getBackupMetadata(parent);
        // Throws `IllegalStateException` when no metadata exists for `parent`, which triggers the
        // cleanup in finally. Only presence is checked here; the tracker takes its metadata from
        // the backup tracker.
        Preconditions.checkState(localCopyMetadatas.isPresent(), "Local copy meta data is required");
        LocalCopyRestoreTracker restoreTracker = new LocalCopyRestoreTracker(
                changeEventProducer,
                restoreProducer,
                indexReader,
                missingEntriesOfCopy,
                mountID,
                localCopyBackupTracker.getLocalCopyMetadata(),
                closeableList,
                localCopyBackupTracker.getPayloadReader()
        );
        // Set only after the tracker exists, so every earlier exception leaves `opened` false.
        opened = true;
        return restoreTracker;
        } finally {
            if (!opened) {
                // The index and payload readers are closed separately from the closeables list,
                // each through `closeQuietly`.
                closeableList.forEach(LocalCopyMountInclusionRootRestoreCalculation::closeQuietly);
                closeQuietly(localCopyBackupTracker.getIndexReader());
                closeQuietly(localCopyBackupTracker.getPayloadReader());
            }
        }
    }

    /**
     * Objects that are not `AutoCloseable`, including null, are skipped. Close failures are logged
     * at debug level and never rethrown, so cleanup of the remaining resources continues.
     */
    private static void closeQuietly(Object resource) {
        if (resource instanceof AutoCloseable) {
            try {
                ((AutoCloseable) resource).close();
            } catch (Exception e) {
                LOGGER.debug("Could not close local copy backup resource", e);
            }
        }
    }

    /**
     * Builds a referenced-payload supplier factory over a copy of `payloadPaths` and an input
     * provider rooted at `parent`. It then takes the input for `mountID` and opens its payload
     * reader provider with `0`, `numberOfMountPointCalculations`, `0L` and an empty `RangeList`.
     */
    PayloadReaderProvider createPayloadReaderProvider(SecureKey backupKey, List<Path> payloadPaths, Path parent, UUID mountID, String mountPointFullPath, DecryptionService decryptionService) throws IOException {
        final FileService fileService = restoreConfiguration.getFileService();
        final SnapshotReferencedPayloadReaderSupplierFactory snapshotReferencedPayloadReaderSupplierFactory = new SnapshotReferencedPayloadReaderSupplierFactory(strRes, backupKey, ImmutableList.copyOf(payloadPaths), cancellationToken, fileService);
        final SnapshotBackupMountPayloadInputProvider snapshotBackupMountPayloadInputProvider = new SnapshotBackupMountPayloadInputProvider(strRes, parent, snapshotReferencedPayloadReaderSupplierFactory, cancellationToken, fileService);
        return snapshotBackupMountPayloadInputProvider.getInput(mountID).get().openPayloadReaderProvider(mountPointFullPath, 0, numberOfMountPointCalculations, decryptionService, backupKey, 0L, new RangeList());
    }

    /**
     * The meta and data visitors write through the same `mountOutput` and `accumulator`. The data
     * visitor reads file contents through `payloadReaderProvider` and applies the `compareHash`,
     * `restoreExtra`, `restoreEmpty` and `overwrite` flags.
     */
    RestoreProducer createRestoreProducer(PayloadReaderProvider payloadReaderProvider) throws IOException {

        final RestoreMetaVisitor restoreMetaVisitor = new RestoreMetaVisitor(mountOutput, accumulator, strRes, restoreExtra);
        final RestoreDataVisitor restoreDataVisitor = new RestoreDataVisitor(
                payloadReaderProvider,
                mountOutput,
                accumulator,
                cancellationToken,
                strRes,
                compareHash,
                restoreExtra,
                restoreEmpty,
                overwrite
        );
        return new RestoreProducer(
                restoreDataVisitor, restoreMetaVisitor, filter, accumulator, mountOutput, strRes, overwrite, restoreExtra
        );
    }

    /**
     * Reads the base backup info stored at `path`, looks up the mount info for `mountID`, and
     * returns a new sequential query over its missing entries.
     */
    private RangeList.Query getMissingEntriesInCopy(Path path, UUID mountID) {
        final LocalCopyBaseBackupInfo localCopyBaseBackupInfo = new LocalCopyBaseBackupInfo(strRes, restoreConfiguration.getFileService(), path);
        final BaseBackupMountPointInfo mountInfo = localCopyBaseBackupInfo.getMountInfo(Optional.of(mountID));
        return mountInfo.getMissingEntries().newSequentialQuery();
    }

    /**
     * Loads the layout file named after the backup folder inside it, then maps every mount whose
     * index id equals `mountID` to `<id>.pc` in the same folder. For example, parent `/b/Copy1`
     * and id `X` read `/b/Copy1/Copy1.layout` and yield `/b/Copy1/X.pc`. If no mount matches, the
     * list is empty.
     */
    private ImmutableList<Path> getPayloadPaths(Path parent, DecryptionService decryptionService, SecureKey backupKey, UUID mountID) throws IOException {
        final List<Path> payloads = Lists.newArrayList();
        LayoutInfo layoutInfo = restoreConfiguration.getLayoutService().loadLayoutInfo(parent.resolve(parent.getFileName() + ".layout"));
        layoutInfo.getMounts(decryptionService, backupKey).forEach((MountEntry mountEntry) -> {
            if (mountID.equals(mountEntry.getIndexId())) {
                payloads.add(parent.resolve(mountEntry.getIndexId().toString() + ".pc"));
            }
        });
        return ImmutableList.copyOf(payloads);
    }
}
