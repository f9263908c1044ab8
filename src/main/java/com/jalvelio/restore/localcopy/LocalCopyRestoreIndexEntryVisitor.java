/*
 * Restores index entries by pulling their data from a chain of local backup copies. Item entries
 * that pass the filter and carry the target's thumbprint (or any thumbprint when no target is
 * given) go to restoreFiles. restoreFiles picks a source: the shared ".global" folder beside the
 * backup, an older backup one depth further down the shared trackers list, or this copy's own
 * data. Data from this copy or the global folder is handed on as a RemovedChangeEvent. Links,
 * nodes and listing markers only replay the stored change event, and only at depth 0.
 */
package com.jalvelio.restore.localcopy;

import com.jalvelio.backup.localcopy.LocalCopyFunctions;
import com.jalvelio.backup.payload.Payloads;
import com.jalvelio.backup.snapshot.GlobalContainerFunctions;
import com.jalvelio.change.ChangeEvent;
import com.jalvelio.change.ChangeEventVisitor;
import com.jalvelio.change.RemovedChangeEvent;
import com.jalvelio.common.CancellationToken;
import com.jalvelio.common.StringResource;
import com.jalvelio.common.Thumbprint;
import com.jalvelio.common.TreePath;
import com.jalvelio.common.file.FileService;
import com.jalvelio.index.BooleanIndexEntryVisitor;
import com.jalvelio.index.IndexEntryVisitor;
import com.jalvelio.index.IndexItemCommonEntry;
import com.jalvelio.index.IndexLinkCommonEntry;
import com.jalvelio.index.IndexNodeCommonEntry;
import com.jalvelio.index.IndexNodeEndMarkerEntry;
import com.jalvelio.index.IndexNodeListingEndMarkerEntry;
import com.jalvelio.index.IndexNodeListingStartMarkerEntry;
import com.jalvelio.restore.PayloadReaderProvider;
import com.jalvelio.restore.snapshot.GlobalSnapshotPayloadReaderProvider;
import com.jalvelio.security.SecureKey;
import com.jalvelio.security.SecurityService;
import com.google.common.base.Preconditions;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.text.MessageFormat;
import java.util.List;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class LocalCopyRestoreIndexEntryVisitor implements IndexEntryVisitor {
    private static final Logger LOGGER = LoggerFactory.getLogger(LocalCopyRestoreIndexEntryVisitor.class);

    private final ChangeEvent changeEvent;
    private final ChangeEventVisitor changeEventVisitor;
    private final LocalCopyMountInclusionRootRestoreCalculation localCopyMountInclusionRootRestoreCalculation;
    private final IndexItemCommonEntry targetIndexItemEntry;
    /**
     * Depth into the backup chain and index into trackers; 0 is the first copy, and each older
     * backup adds one.
     */
    private final int currentBackup;
    /**
     * Shared across depths: index i holds the tracker for depth i, and restoreFiles appends a
     * tracker when an older depth is first needed, so the list must already hold an entry at
     * currentBackup.
     */
    private final List<LocalCopyRestoreTracker> trackers;
    private final Path parent;
    private final SecurityService decryptionService;
    private final TreePath mountPoint;
    private final String mountPointFullPath;
    private final StringResource strRes;
    private final BooleanIndexEntryVisitor filter;
    private final GlobalContainerFunctions globalContainerFunctions;
    private final CancellationToken cancellationToken;
    private final FileService fileService;
    private final LocalCopyFunctions localCopyFunctions;
    /**
     * Set only by item visits at a depth above 0.
     */
    private boolean itemFound = false;

    LocalCopyRestoreIndexEntryVisitor(
        ChangeEvent changeEvent,
        ChangeEventVisitor changeEventVisitor,
        LocalCopyMountInclusionRootRestoreCalculation localCopyMountInclusionRootRestoreCalculation,
        IndexItemCommonEntry targetIndexItemEntry,
        int currentBackup,
        List<LocalCopyRestoreTracker> trackers,
        Path parent,
        SecurityService decryptionService,
        TreePath mountPoint,
        String mountPointFullPath,
        StringResource strRes,
        BooleanIndexEntryVisitor filter,
        GlobalContainerFunctions globalContainerFunctions,
        CancellationToken cancellationToken,
        FileService fileService,
        LocalCopyFunctions localCopyFunctions
    ) {
        this.changeEvent = changeEvent;
        this.changeEventVisitor = changeEventVisitor;
        this.localCopyMountInclusionRootRestoreCalculation = localCopyMountInclusionRootRestoreCalculation;
        this.targetIndexItemEntry = targetIndexItemEntry;
        this.currentBackup = currentBackup;
        this.trackers = trackers;
        this.parent = parent;
        this.decryptionService = decryptionService;
        this.mountPoint = mountPoint;
        this.mountPointFullPath = mountPointFullPath;
        this.strRes = strRes;
        this.filter = filter;
        this.globalContainerFunctions = globalContainerFunctions;
        this.cancellationToken = cancellationToken;
        this.fileService = fileService;
        this.localCopyFunctions = localCopyFunctions;
    }

    boolean isItemFound() {
        return itemFound;
    }

    public void visit(IndexItemCommonEntry indexItemEntry) {
        // A filtered-out entry restores nothing and leaves itemFound unchanged.
        if (!indexItemEntry.accept(filter)) {
            return;
        }
        // With no target, the visited entry is restored as itself; with a target, the target's
        // path and metadata are written and the visited entry only supplies the data.
        final IndexItemCommonEntry indexEntry = targetIndexItemEntry == null ? indexItemEntry : targetIndexItemEntry;
        final Thumbprint thumbprintSelected = indexItemEntry.getThumbprint();
        Thumbprint thumbprint = thumbprintSelected;
        // Only entries whose thumbprint equals the one being sought are restored, so at older
        // depths a whole index can be walked to find one item.
        if (!thumbprint.equals(indexEntry.getThumbprint())) {
            return;
        }
        // An IOException, including the one raised for entries missing from this copy, is logged
        // rather than rethrown, so the visit goes on with the next entry.
        try {
            restoreFiles(indexItemEntry, indexEntry);
        } catch (final IOException ex) {
            LOGGER.error(
                MessageFormat.format(strRes.getString("localcopy.could.not.restore.0.consider.online"),
                    indexItemEntry.getPath().getFullPath(File.separator)), ex);
        }
        // Set even when the restore above failed and was only logged.
        if (currentBackup > 0) {
            itemFound = true;
        }
    }

    /**
     * Three routes, tested in this order: the shared global folder for large items with a
     * payload, an older backup when this copy does not hold full data, or this copy's own data.
     */
    private void restoreFiles(final IndexItemCommonEntry indexItemEntry, final IndexItemCommonEntry indexEntry) throws IOException {
        // List.get throws IndexOutOfBoundsException if no tracker was added for this depth.
        final LocalCopyRestoreTracker localCopyRestoreTracker = trackers.get(currentBackup);
        // The threshold is read from the current depth's metadata. An item whose size equals the
        // threshold already goes to the global folder, unless the backup wrote no payload for it
        // (an empty item is embedded in its index entry).
        if (!Payloads.isDataSelfContained(indexItemEntry.getThumbprint())
                && indexItemEntry.getScannedSize() >= trackers.get(currentBackup).getLocalCopyMetadata().getGlobalThreshold()) {
            restoreFromGlobalFolder(indexEntry, indexItemEntry.getThumbprint());
        } else {
            if (!localCopyFunctions.isDataFull(localCopyRestoreTracker.getLocalCopyMetadata(), indexItemEntry.getState())) {
                // For example at depth 0 with one tracker, olderBackup is 1; the size check sees 1
                // <= 1 and appends a tracker, so index 1 exists for the nested restoreFile call.
                final int olderBackup = currentBackup + 1;
                // The older backup's location is derived from this copy's directory and metadata,
                // not from the tracker list.
                final java.nio.file.Path olderParent = localCopyFunctions.getOlderBackup(parent, localCopyRestoreTracker.getLocalCopyMetadata());
                if (trackers.size() <= olderBackup) {
                    trackers.add(localCopyMountInclusionRootRestoreCalculation.openNewBackup(olderParent, decryptionService, mountPoint, mountPointFullPath));
                }
                // Recurses through the calculation with the older depth, which visits that
                // backup's index and can step further back again.
                localCopyMountInclusionRootRestoreCalculation.restoreFile(indexEntry, olderBackup, trackers, olderParent, decryptionService, mountPoint, mountPointFullPath);
            } else {
                // An entry recorded as missing from this copy stops here with an IOException,
                // which visit logs.
                if (localCopyRestoreTracker.getMissingEntriesInCopy().contains(indexItemEntry.getId())) {
                    throw new java.io.IOException();
                }
                // Full data in this copy: the entry's own id is passed so the current depth's
                // visitor can locate its data.
                restore(indexItemEntry.getId(), indexEntry, changeEventVisitor);
            }
        }
    }

    private void restoreFromGlobalFolder(final IndexItemCommonEntry indexEntry, final Thumbprint thumbprintSelected) throws IOException {
        // The global folder sits beside the backup directory, for example parent /backups/copyA
        // gives /backups/.global; a parent with no parent of its own fails the check with
        // IllegalStateException.
        final Optional<java.nio.file.Path> parentOptional = Optional.ofNullable(parent.getParent());
        Preconditions.checkState(parentOptional.isPresent(), "Parent file must be present");
        final java.nio.file.Path parentDir = parentOptional.get();
        // The container path is derived from a hash of the thumbprint, and the decryption key is
        // built from the thumbprint's own hash bytes.
        PayloadReaderProvider payloadReaderProvider = new GlobalSnapshotPayloadReaderProvider(strRes,
            globalContainerFunctions.computeGlobalPath(parentDir.resolve(".global"),
                globalContainerFunctions.computeGlobalHash(thumbprintSelected)),
            decryptionService,
            new SecureKey(thumbprintSelected.getHash().getData()),
            cancellationToken, fileService);
        // The provider is closed once the single item has been restored, even if restore throws.
        try (payloadReaderProvider) {
            // Id 0 is used because the data comes through a restore producer built on the global
            // payload rather than through this copy's index.
            restore(0, indexEntry, localCopyMountInclusionRootRestoreCalculation.createRestoreProducer(payloadReaderProvider));
        }
    }

    /**
     * Rebuilds the entry under the given id and wraps it as a RemovedChangeEvent; the visitor
     * passed in decides where the data is read from and written to.
     */
    private void restore(final int id, final IndexItemCommonEntry indexEntry, final ChangeEventVisitor changeEventVisitor) {
        final RemovedChangeEvent removedChangeEvent = new RemovedChangeEvent(new IndexItemCommonEntry(
            id,
            indexEntry.getPath(),
            indexEntry.getChangeTime(),
            indexEntry.getLastModified(),
            indexEntry.getScannedSize(),
            indexEntry.getDataFormat(),
            indexEntry.getThumbprint(),
            indexEntry.getExtra()));
        removedChangeEvent.accept(changeEventVisitor);
    }

    /**
     * At depth 0 the stored change event goes to the visitor; at older depths, which are searched
     * only for item data, links emit nothing.
     */
    public void visit(IndexLinkCommonEntry indexLinkEntry) {
        if (currentBackup == 0) {
            changeEvent.accept(changeEventVisitor);
        }
    }

    /**
     * Same rule for nodes: replayed only at depth 0.
     */
    public void visit(IndexNodeCommonEntry indexNodeEntry) {
        if (currentBackup == 0) {
            changeEvent.accept(changeEventVisitor);
        }
    }

    @Override
    public void visit(IndexNodeListingStartMarkerEntry entry) {
        // Listing start markers replay the change event only at depth 0.
        if (currentBackup == 0) {
            changeEvent.accept(changeEventVisitor);
        }
    }

    @Override
    public void visit(IndexNodeListingEndMarkerEntry entry) {
        // Listing end markers likewise replay it only at depth 0.
        if (currentBackup == 0) {
            changeEvent.accept(changeEventVisitor);
        }
    }

    @Override
    public void visit(IndexNodeEndMarkerEntry entry) {
        // Node end markers follow the same depth-0 rule.
        if (currentBackup == 0) {
            changeEvent.accept(changeEventVisitor);
        }
    }
}
