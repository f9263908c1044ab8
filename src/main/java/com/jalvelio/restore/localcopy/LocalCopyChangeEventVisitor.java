package com.jalvelio.restore.localcopy;

import com.jalvelio.backup.localcopy.LocalCopyFunctions;
import com.jalvelio.backup.snapshot.GlobalContainerFunctions;
import com.jalvelio.change.AddedChangeEvent;
import com.jalvelio.change.ChangeEventVisitor;
import com.jalvelio.change.ErrorChangeEvent;
import com.jalvelio.change.ItemDataChangeEvent;
import com.jalvelio.change.ItemMetaChangeEvent;
import com.jalvelio.change.ItemMissingChangeEvent;
import com.jalvelio.change.LinkMetaChangeEvent;
import com.jalvelio.change.NoChangeEvent;
import com.jalvelio.change.RemovedChangeEvent;
import com.jalvelio.common.CancellationToken;
import com.jalvelio.common.StringResource;
import com.jalvelio.common.TreePath;
import com.jalvelio.common.file.FileService;
import com.jalvelio.index.BooleanIndexEntryVisitor;
import com.jalvelio.index.IndexEntry;
import com.jalvelio.index.IndexItemCommonEntry;
import com.jalvelio.security.SecurityService;

import java.nio.file.Path;
import java.util.List;

/**
 * Visitor to restore from a local copy.
 */
class LocalCopyChangeEventVisitor implements ChangeEventVisitor {

    /**
     * Receives forwarded events directly and is also handed to the index entry visitor when a
     * removed event is processed.
     */
    private final ChangeEventVisitor changeEventVisitor;
    private final LocalCopyMountInclusionRootRestoreCalculation localCopyMountInclusionRootRestoreCalculation;
    private final IndexItemCommonEntry targetIndexItemEntry;
    /**
     * Only a value of zero lets non-removed events reach the wrapped visitor. Removed events are
     * processed for every value.
     */
    private final int currentBackup;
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
     * Stays false until a removed event has been visited, and the other event types never change
     * it.
     */
    private boolean itemFound = false;

    LocalCopyChangeEventVisitor(ChangeEventVisitor changeEventVisitor, LocalCopyMountInclusionRootRestoreCalculation localCopyMountInclusionRootRestoreCalculation, IndexItemCommonEntry targetIndexItemEntry, int currentBackup, List<LocalCopyRestoreTracker> trackers, Path parent, SecurityService decryptionService, TreePath mountPoint, String mountPointFullPath, StringResource strRes, BooleanIndexEntryVisitor filter, GlobalContainerFunctions globalContainerFunctions, CancellationToken cancellationToken, FileService fileService, LocalCopyFunctions localCopyFunctions) {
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

    /**
     * Information whether the target index item entry was found while visiting a removed item's index entry.
     *
     * @return True if the entry was found, false otherwise.
     */
    public boolean isItemFound() {
        return itemFound;
    }

    /**
     * Forwards the event to the wrapped visitor when currentBackup is 0.
     */
    @Override
    public void visit(NoChangeEvent noChangeEvent) {
        // For any nonzero currentBackup this event is dropped silently, and the wrapped visitor
        // never sees it.
        if (currentBackup == 0)
            noChangeEvent.accept(changeEventVisitor);
    }

    /**
     * Forwards the event to the wrapped visitor when currentBackup is 0.
     */
    @Override
    public void visit(ItemMetaChangeEvent metaChangeEvent) {
        if (currentBackup == 0)
            metaChangeEvent.accept(changeEventVisitor);
    }

    /**
     * Forwards the event to the wrapped visitor when currentBackup is 0.
     */
    @Override
    public void visit(LinkMetaChangeEvent metaChangeEvent) {
        if (currentBackup == 0)
            metaChangeEvent.accept(changeEventVisitor);
    }

    /**
     * Forwards the event to the wrapped visitor when currentBackup is 0.
     */
    @Override
    public void visit(ItemDataChangeEvent dataChangeEvent) {
        if (currentBackup == 0)
            dataChangeEvent.accept(changeEventVisitor);
    }

    /**
     * Forwards the event to the wrapped visitor when currentBackup is 0.
     */
    @Override
    public void visit(AddedChangeEvent addedChangeEvent) {
        if (currentBackup == 0)
            addedChangeEvent.accept(changeEventVisitor);
    }

    /**
     * Forwards the event to the wrapped visitor when currentBackup is 0.
     */
    @Override
    public void visit(ItemMissingChangeEvent missingChangeEvent) {
        if (currentBackup == 0)
            missingChangeEvent.accept(changeEventVisitor);
    }

    /**
     * Visits the removed item's index entry with a local copy restore visitor and records whether the target item was found.
     */
    @Override
    public void visit(RemovedChangeEvent removedChangeEvent) {
        // Removed events are handled whatever the value of currentBackup, unlike every other event
        // type, which is dropped unless it is zero.
        IndexEntry indexEntry = removedChangeEvent.getIndexEntry();
        // A new index entry visitor is built for each event, so found state never carries over
        // between removed events. All restore settings are passed through unchanged.
        var localCopyRestoreIndexEntryVisitor = new LocalCopyRestoreIndexEntryVisitor(removedChangeEvent, this.changeEventVisitor, this.localCopyMountInclusionRootRestoreCalculation, this.targetIndexItemEntry,
                this.currentBackup, this.trackers, this.parent, this.decryptionService, this.mountPoint, this.mountPointFullPath, this.strRes, this.filter, this.globalContainerFunctions, this.cancellationToken, this.fileService, this.localCopyFunctions);
        indexEntry.accept(localCopyRestoreIndexEntryVisitor);
        // This is overwritten on every removed event, so it reflects only the most recently
        // visited one. An earlier hit is lost if a later removed event does not find the target
        // entry.
        itemFound = localCopyRestoreIndexEntryVisitor.isItemFound();
    }

    /**
     * Forwards the event to the wrapped visitor when currentBackup is 0.
     */
    @Override
    public void visit(ErrorChangeEvent errorChangeEvent) {
        if (currentBackup == 0)
            errorChangeEvent.accept(changeEventVisitor);
    }
}
