/*
 * Iterable that feeds the index entries, a fresh scan iterator and sequential queries over the two
 * missing-entry range lists into a new ChangeEventIterator on each iterator() call.
 */
package com.jalvelio.backup;

import com.jalvelio.change.ChangeEvent;
import com.jalvelio.common.RangeList;
import com.jalvelio.index.IndexEntryIterator;
import com.jalvelio.scan.ScanEntry;
import com.jalvelio.selection.SelectionModel;

import java.util.Iterator;

public class ChangeEventProducer implements Iterable<ChangeEvent> {
    private final Iterable<ScanEntry> scanEntries;
    private final IndexEntryIterator indexEntries;
    private final ScanEntryUpdater scanItemUpdater;
    private final RangeList missingEntries;
    private final SelectionModel disabledUnchangedOptimizationSet;
    private final BackupExtraMode backupExtraMode;
    private final RangeList missingEntriesInCopy;

    public ChangeEventProducer(IndexEntryIterator indexEntries, Iterable<ScanEntry> scanEntries, ScanEntryUpdater scanItemUpdater, RangeList missingEntries, 
                               SelectionModel disabledUnchangedOptimizationSet, BackupExtraMode backupExtraMode, RangeList missingEntriesInCopy) {
        this.indexEntries=indexEntries;
        this.scanEntries=scanEntries;
        this.scanItemUpdater=scanItemUpdater;
        this.missingEntries=missingEntries;
        this.disabledUnchangedOptimizationSet=disabledUnchangedOptimizationSet;
        this.backupExtraMode=backupExtraMode;
        this.missingEntriesInCopy=missingEntriesInCopy;
    }

    @Override
    public Iterator<ChangeEvent> iterator() {
        // The scan iterator and both range queries are created per call, while the index entry
        // iterator is the same instance passed to the constructor each time.
        return new ChangeEventIterator(indexEntries, scanEntries.iterator(), scanItemUpdater, missingEntries.newSequentialQuery(), disabledUnchangedOptimizationSet,
                backupExtraMode, missingEntriesInCopy.newSequentialQuery());
    }
}
