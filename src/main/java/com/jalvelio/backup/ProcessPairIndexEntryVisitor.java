/*
 * Compares each index entry with the scan entry at the same position and turns each pair into one
 * change event appended to a shared deque. The caller dispatches the current index entry to a
 * visit overload, which casts the scan cursor's current entry to the matching scan type, chooses
 * the event and advances the cursors. Item pairs go through an ordered chain (payload missing,
 * payload missing in the copy, data change, meta change, no change), and the first non-empty
 * result wins. Listing start and end markers also call into a ScanErrorProcessor, which holds its
 * own cursor references and may step past scan errors or an index listing-end marker.
 */
package com.jalvelio.backup;

import com.jalvelio.change.ChangeEvent;
import com.jalvelio.change.ErrorChangeEvent;
import com.jalvelio.change.ItemDataChangeEvent;
import com.jalvelio.change.ItemMetaChangeEvent;
import com.jalvelio.change.ItemMissingChangeEvent;
import com.jalvelio.change.LinkMetaChangeEvent;
import com.jalvelio.change.NoChangeEvent;
import com.jalvelio.common.RangeList;
import com.jalvelio.common.hash.HashType;
import com.jalvelio.disk.HardLinkInfo;
import com.jalvelio.index.IndexCommonEntry;
import com.jalvelio.index.IndexEntry;
import com.jalvelio.index.IndexEntryState;
import com.jalvelio.index.IndexEntryVisitor;
import com.jalvelio.index.IndexItemCommonEntry;
import com.jalvelio.index.IndexLinkCommonEntry;
import com.jalvelio.index.IndexNodeCommonEntry;
import com.jalvelio.index.IndexNodeEndMarkerEntry;
import com.jalvelio.index.IndexNodeListingEndMarkerEntry;
import com.jalvelio.index.IndexNodeListingStartMarkerEntry;
import com.jalvelio.scan.ScanCommonEntry;
import com.jalvelio.scan.ScanEntry;
import com.jalvelio.scan.ScanError;
import com.jalvelio.scan.ScanItem;
import com.jalvelio.scan.ScanLink;
import com.jalvelio.scan.ScanNode;
import com.jalvelio.scan.ScanNodeEnd;
import com.jalvelio.scan.ScanNodeListingEnd;
import com.jalvelio.scan.ScanNodeListingStart;
import com.jalvelio.selection.InclusionResult;
import com.jalvelio.selection.SelectionItem;
import com.jalvelio.selection.SelectionModel;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Joiner;

import java.io.File;
import java.io.IOException;
import java.util.Deque;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class ProcessPairIndexEntryVisitor implements IndexEntryVisitor {

    private static final Logger LOGGER = LoggerFactory.getLogger(ProcessPairIndexEntryVisitor.class);
    /**
     * With both resolutions at 1000, compareTimestamp divides by max/min = 1 and so compares the
     * raw timestamps.
     */
    private static final int DEFAULT_INDEX_LAST_MODIFIED_RESOLUTION = 1000;
    private static final int SCAN_LAST_MODIFIED_RESOLUTION = 1000;
    private final Cursor<IndexEntry> indexCursor;
    private final Cursor<ScanEntry> scanCursor;
    private final Deque<ChangeEvent> changeEvents;
    /**
     * A path this model reports as Yes is always sent as a data change, even when its size and
     * timestamp match the index.
     */
    private final SelectionModel disabledUnchangedOptimizationSet;
    private final ScanErrorProcessor errorProcessor;
    private final BackupExtraMode backupExtraMode;
    private final ScanEntryUpdater entryUpdater;
    /**
     * An index id in this range list yields ItemMissingChangeEvent before any other check is used.
     */
    private final RangeList.Query missingEntries;
    /**
     * An index id in this range list yields ItemDataChangeEvent, taking precedence over the data
     * and meta comparisons.
     */
    private final RangeList.Query missingEntriesInCopy;
    /**
     * Resolution of index timestamps, set per instance, which compareTimestamp weighs against the
     * fixed scan resolution.
     */
    private final int indexLastModifiedResolution;

    ProcessPairIndexEntryVisitor(Cursor<IndexEntry> indexCursor,
                                 Cursor<ScanEntry> scanCursor,
                                 Deque<ChangeEvent> changeEvents,
                                 ScanEntryUpdater entryUpdater,
                                 RangeList.Query missingEntries,
                                 SelectionModel disabledUnchangedOptimizationSet,
                                 ScanErrorProcessor errorProcessor,
                                 BackupExtraMode backupExtraMode,
                                 RangeList.Query missingEntriesInCopy) {
        // Delegates with the default index timestamp resolution of 1000.
        this(indexCursor, DEFAULT_INDEX_LAST_MODIFIED_RESOLUTION, scanCursor, changeEvents, entryUpdater, missingEntries,
                disabledUnchangedOptimizationSet, errorProcessor, backupExtraMode, missingEntriesInCopy);
    }

    ProcessPairIndexEntryVisitor(Cursor<IndexEntry> indexCursor,
                                 int indexLastModifiedResolution,
                                 Cursor<ScanEntry> scanCursor,
                                 Deque<ChangeEvent> changeEvents,
                                 ScanEntryUpdater entryUpdater,
                                 RangeList.Query missingEntries,
                                 SelectionModel disabledUnchangedOptimizationSet,
                                 ScanErrorProcessor errorProcessor,
                                 BackupExtraMode backupExtraMode,
                                 RangeList.Query missingEntriesInCopy) {
        this.indexCursor = indexCursor;
        this.scanCursor = scanCursor;
        this.changeEvents = changeEvents;
        this.entryUpdater = entryUpdater;
        this.missingEntries = missingEntries;
        this.disabledUnchangedOptimizationSet = disabledUnchangedOptimizationSet;
        this.errorProcessor = errorProcessor;
        this.backupExtraMode = backupExtraMode;
        this.missingEntriesInCopy = missingEntriesInCopy;
        this.indexLastModifiedResolution = indexLastModifiedResolution;
    }

    /**
     * Used only where an index entry and a scan entry are consumed as a pair; the listing-end and
     * node-end visits move the cursors differently.
     */
    private void advanceCursors() {
        this.indexCursor.advance();
        this.scanCursor.advance();
    }

    @Override
    public void visit(IndexItemCommonEntry indexItem) {
        // The cast relies on the scan cursor being aligned on a ScanItem; any other entry type
        // throws ClassCastException.
        ScanItem scanItem = (ScanItem) this.scanCursor.current();
        // Because orElse takes a value and not a supplier, every check in this chain runs,
        // including a hard-link refresh and its I/O in hasDataChanged, even when an earlier check
        // has already matched; only the first non-empty result is added.
        changeEvents.add(
                isPayloadMissing(indexItem, scanItem)
                        .orElse(
                                isPayloadMissingInCopy(indexItem, scanItem)
                                        .orElse(
                                                hasDataChanged(indexItem, scanItem)
                                                        .orElse(
                                                                hasMetaChanged(indexItem, scanItem)
                                                                        .orElse(
                                                                                new NoChangeEvent(indexItem, scanItem)
                                                                        )
                                                        )
                                        )
                        )
        );

        // An item consumes one entry from each stream.
        advanceCursors();
    }

    /**
     * Returns ItemMissingChangeEvent when the index id is in missingEntries, otherwise empty.
     */
    private Optional<ChangeEvent> isPayloadMissing(IndexItemCommonEntry indexItem, ScanItem scanItem) {
        return missingEntries.contains(indexItem.getId()) ?
                Optional.of(new ItemMissingChangeEvent(indexItem, scanItem)) : Optional.empty();
    }

    private Optional<ChangeEvent> isPayloadMissingInCopy(IndexItemCommonEntry indexItem, ScanItem scanItem) {
        return missingEntriesInCopy.contains(indexItem.getId()) ?
                Optional.of(new ItemDataChangeEvent(indexItem, scanItem)) : Optional.empty();
    }

    /**
     * Error states return a data change at once. For the other listed states the checks run in
     * order: no stored hash, hard-link refresh, size, timestamp, disabled optimization. The first
     * that fires returns a data change; if none fires the result is empty and hasMetaChanged
     * decides. Any unlisted state throws IllegalStateException.
     */
    Optional<ChangeEvent> hasDataChanged(IndexItemCommonEntry indexItem, ScanItem scanItem) {
        IndexEntryState state = indexItem.getState();
        switch (state) {
            // An earlier processing or server failure forces the data to be handled again without
            // comparing anything.
            case PROCESS_ERROR:
            case SERVER_ERROR:
                return dataChanged(indexItem, scanItem);
            case META_ERROR:
            case SCAN_ERROR:
            case REST:
            case META:
            case CHANGED:
                // A hash of type NONE means the index holds no content hash for this item, so its
                // data is treated as changed.
                if (indexItem.getThumbprint().getHash().getType() == HashType.NONE) {
                    return dataChanged(indexItem, scanItem);
                } else if (HardLinkInfo.isHardLink(indexItem.getExtra())) {
                    if (LOGGER.isTraceEnabled()) {
                        LOGGER.trace("Item {} was hardlink, updating meta", scanItem.getPath().getFullPath(Joiner.on(File.separatorChar)));
                    }
                    try {
                        // The refreshed item feeds the comparisons below and the data change
                        // event.
                        scanItem = this.entryUpdater.update(scanItem);
                    } catch (IOException e) {
                        // A failed refresh becomes an ErrorChangeEvent tied to this index entry,
                        // and the size and timestamp checks are skipped.
                        ScanError scanError = ScanError.forException(scanItem.getPath(), e);
                        return Optional.of(new ErrorChangeEvent(Optional.of((IndexEntry) indexItem), scanError));
                    }
                }
                // Any difference in size, growth or shrink, counts as a data change.
                if (indexItem.getScannedSize() != scanItem.getSize()) {
                    if (LOGGER.isTraceEnabled()) {
                        LOGGER.trace("Item {} size changed from {} to {}", scanItem.getPath().getFullPath(Joiner.on(File.separatorChar)), indexItem.getScannedSize(),scanItem.getSize());
                    }
                    return dataChanged(indexItem, scanItem);
                } else if (compareTimestamp(indexItem.getLastModified(), indexLastModifiedResolution, scanItem.getLastModified(), SCAN_LAST_MODIFIED_RESOLUTION) != 0) {
                    if (LOGGER.isTraceEnabled()) {
                        LOGGER.trace("Item {} last modified changed from {} to {}", scanItem.getPath().getFullPath(Joiner.on(File.separatorChar)), indexItem.getLastModified(),scanItem.getLastModified());
                    }
                    return dataChanged(indexItem, scanItem);
                } else if (disabledUnchangedOptimizationSet.isIncluded(new SelectionItem(
                        scanItem.getPath(), scanItem.getLastModified()))
                        == InclusionResult.Yes) {
                    if (LOGGER.isTraceEnabled()) {
                        LOGGER.trace("Item {} unchanged optimization disabled", scanItem.getPath().getFullPath(Joiner.on(File.separatorChar)));
                    }
                    return dataChanged(indexItem, scanItem);
                }
                // Reached when nothing differs, falling through to the empty result.
                break;
            default:
                // Guards against states added to IndexEntryState without a decision here.
                throw new IllegalStateException("unknown item state: " + state);
        }

        return Optional.empty();
    }

    /**
     * Built at each return, so after a hard-link refresh the event carries the refreshed item.
     */
    private static Optional<ChangeEvent> dataChanged(IndexItemCommonEntry indexItem, ScanItem scanItem) {
        return Optional.of(new ItemDataChangeEvent(indexItem, scanItem));
    }

    /**
     * Divides both timestamps by the integer ratio of the larger resolution to the smaller, then
     * compares them. Example: resolutions 1000 and 1 give a ratio of 1000, so 5_000_123 and
     * 5_000_999 both become 5000 and the result is 0, while 5_001_000 becomes 5001 and compares
     * greater.
     */
    @VisibleForTesting
    int compareTimestamp(long indexTimestamp, int indexResolution, long scanTimestamp, int scanResolution) {
        int min = Math.min(indexResolution, scanResolution);
        int max = Math.max(indexResolution, scanResolution);
        long indexScaled = indexTimestamp / (max / min);
        long scanScaled = scanTimestamp / (max / min);
        return Long.compare(indexScaled, scanScaled);
    }

    /**
     * Wraps the boolean meta decision into an ItemMetaChangeEvent, or empty when nothing changed.
     */
    Optional<ChangeEvent> hasMetaChanged(IndexItemCommonEntry indexItem, ScanItem scanItem) {
        return hasMetaChanged((IndexCommonEntry) indexItem, (ScanCommonEntry) scanItem) ?
                Optional.of(new ItemMetaChangeEvent(indexItem, scanItem)) : Optional.empty();
    }

    /**
     * META_ERROR always counts as changed. backupExtraMode ALWAYS returns true and PROCESSED
     * returns false without looking at timestamps; any other mode compares change times.
     */
    private boolean hasMetaChanged(IndexCommonEntry indexEntry, ScanCommonEntry scanEntry) {
        IndexEntryState state = indexEntry.getState();
        if (state == IndexEntryState.META_ERROR) {
            return true;
        }
        switch (backupExtraMode) {
            case ALWAYS:
                return true;
            case PROCESSED:
                return false;
            default:
                break;
        }

        // A zero scan change time gives nothing to compare against, so the entry is assumed
        // changed.
        if (scanEntry.getChangeTime() == 0) {
            if (LOGGER.isTraceEnabled()) {
                LOGGER.trace("Entry {} meta changed (zero change time)",
                        scanEntry.getPath().getFullPath(Joiner.on(File.separatorChar)),
                        scanEntry.getChangeTime());
            }

            return true;
        } else if (indexEntry.getChangeTime() != scanEntry.getChangeTime()) {
            if (LOGGER.isTraceEnabled()) {
                LOGGER.trace("Entry {} meta changed ({} to {})",
                        scanEntry.getPath().getFullPath(Joiner.on(File.separatorChar)),
                        indexEntry.getChangeTime(),
                        scanEntry.getChangeTime());
            }
            return true;
        } else {
            return false;
        }
    }

    @Override
    public void visit(IndexLinkCommonEntry indexLink) {
        // Links are only checked for meta changes; there is no data comparison for them.
        ScanLink scanLink = (ScanLink) this.scanCursor.current();
        if (hasMetaChanged(indexLink, scanLink)) {
            changeEvents.add(new LinkMetaChangeEvent(indexLink, scanLink));
        } else {
            changeEvents.add(new NoChangeEvent(indexLink, scanLink));
        }

        advanceCursors();
    }

    @Override
    public void visit(IndexNodeCommonEntry indexNode) {
        // Node entries always produce NoChangeEvent; their contents are judged entry by entry
        // further on.
        ScanNode scanNode = (ScanNode) this.scanCursor.current();
        changeEvents.add(new NoChangeEvent(indexNode, scanNode));

        advanceCursors();
    }

    @Override
    public void visit(IndexNodeListingStartMarkerEntry indexNodeListingStart) {
        // Both cursors are advanced before errorProcessor.listingStart, so the scan cursor sits
        // just past the start marker where any scan errors for this listing follow.
        ScanNodeListingStart scanNodeListingStart = (ScanNodeListingStart) this.scanCursor.current();
        changeEvents.add(new NoChangeEvent(indexNodeListingStart, scanNodeListingStart));

        advanceCursors();

        this.errorProcessor.listingStart();
    }

    @Override
    public void visit(IndexNodeListingEndMarkerEntry indexNodeListingEnd) {
        ScanNodeListingEnd scanNodeListingEnd = (ScanNodeListingEnd) this.scanCursor.current();

        // Called before the NoChangeEvent is added, so this listing's error events land in the
        // deque ahead of the listing end event.
        this.errorProcessor.listingEnd(scanNodeListingEnd);

        changeEvents.add(new NoChangeEvent(indexNodeListingEnd, scanNodeListingEnd));

        // Only the scan cursor moves here; ScanErrorProcessor.listingEnd steps its index cursor
        // past a listing-end marker when the paths match.
        this.scanCursor.advance();
    }

    @Override
    public void visit(IndexNodeEndMarkerEntry indexNodeEnd) {

        ScanNodeEnd scanNodeEnd = (ScanNodeEnd) this.scanCursor.current();
        changeEvents.add(new NoChangeEvent(indexNodeEnd, scanNodeEnd));

        // A node end marker consumes one entry from each stream.
        this.scanCursor.advance();
        this.indexCursor.advance();
    }
}
