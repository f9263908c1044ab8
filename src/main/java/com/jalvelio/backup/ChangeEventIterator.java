/*
 * Merges two ordered streams, entries from a backup index and entries from a current scan, into a
 * lazily filled queue of change events. Each merge step reads the current entry of both cursors
 * and uses EntryPairComparator to decide whether the entry exists only in the index, only in the
 * scan, or in both. It then hands the entry to the matching visitor. All visitors write into the
 * shared changeEvents deque, and hasNext keeps stepping until that deque holds an event or both
 * cursors are finished.
 */
package com.jalvelio.backup;

import com.jalvelio.change.ChangeEvent;
import com.jalvelio.common.RangeList;
import com.jalvelio.common.TreePath;
import com.jalvelio.index.IndexEntry;
import com.jalvelio.index.IndexEntryIterator;
import com.jalvelio.index.IndexEntryVisitor;
import com.jalvelio.scan.ScanEntry;
import com.jalvelio.scan.ScanError;
import com.jalvelio.selection.SelectionModel;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.NoSuchElementException;

class ChangeEventIterator implements Iterator<ChangeEvent> {
    private final EntryPairComparator entryPairComparator=new EntryPairComparator();
    private final IndexEntryVisitor singleIndexEntryProcessor;
    private final AddedScanEntryVisitor addedScanEntryProcessor;
    private final SingleScanEntryProcessor singleScanEntryProcessor;
    private final IndexEntryVisitor pairedEntryProcessor;
    private final Cursor<IndexEntry> indexCursor;
    private final Cursor<ScanEntry> scanCursor;
    /**
     * Buffer shared with every visitor; one merge step may push several events, and next drains
     * them in FIFO order before another step runs.
     */
    private final Deque<ChangeEvent> changeEvents=new ArrayDeque<>();

    ChangeEventIterator(IndexEntryIterator indexIterator, Iterator<ScanEntry> scanIterator, ScanEntryUpdater scanItemUpdater, RangeList.Query missingEntries,
                        SelectionModel disabledUnchangedOptimizationSet, BackupExtraMode backupExtraMode, RangeList.Query missingEntriesInCopy) {
        // Both maps are shared: errors goes to the single-index visitor and to the error
        // processor, nodeErrors only to the single-index visitor.
        final Map<TreePath,ScanError> errors=new HashMap<>();
        final Map<TreePath,ScanError> nodeErrors=new HashMap<>();
        this.indexCursor=new Cursor<>(indexIterator);
        this.scanCursor=new Cursor<>(scanIterator);
        this.singleIndexEntryProcessor=new SingleIndexEntryVisitor(changeEvents, errors, nodeErrors);
        this.addedScanEntryProcessor=new AddedScanEntryVisitor(changeEvents);
        // One error processor is shared by the single-scan and paired visitors and holds both
        // cursors.
        final ScanErrorProcessor errorProcessor=new ScanErrorProcessor(changeEvents, errors, indexCursor, scanCursor);
        this.singleScanEntryProcessor=new SingleScanEntryProcessor(addedScanEntryProcessor, scanCursor, errorProcessor);
        this.pairedEntryProcessor=new ProcessPairIndexEntryVisitor(indexCursor, indexIterator.getIndexLastModifiedResolution(), scanCursor, changeEvents, scanItemUpdater, missingEntries,
                disabledUnchangedOptimizationSet, errorProcessor, backupExtraMode, missingEntriesInCopy);
    }

    /**
     * Takes one merge step. One step may add zero, one or several events. Only hasNext calls it,
     * and only while the buffer is empty and a stream is left.
     */
    private void prepareNext() {
        // Once the index is exhausted, every remaining scan entry is handled as newly added.
        if(indexCursor.isFinished()) {
            final ScanEntry scanEntry=scanCursor.current();
            scanEntry.accept(addedScanEntryProcessor);
            scanCursor.advance();
        } else if(scanCursor.isFinished()) {
            // Once the scan is exhausted, each remaining index entry is handled as present only in
            // the index.
            indexCursor.current().accept(singleIndexEntryProcessor);
            indexCursor.advance();
        } else {
            int result=entryPairComparator.compare(indexCursor.current(), scanCursor.current());
            // A negative result consumes the index entry here; the other two branches move no
            // cursor in this method, and the visitors they call were given the cursors in the
            // constructor.
            if(result<0) {
                //the path/entry is only in the backup index
                indexCursor.current().accept(singleIndexEntryProcessor);
                indexCursor.advance();
            } else if (result>0) {
                //the path/entry is only in the current scan
                scanCursor.current().accept(singleScanEntryProcessor);
            } else {
                //the path/entry is in the backup, as well as the current scan
                indexCursor.current().accept(pairedEntryProcessor);
            }
        }
    }

    /**
     * Loops because a step may yield no event; returns false only when the buffer is empty and
     * both cursors are finished.
     */
    @Override
    public boolean hasNext() {
        while(changeEvents.isEmpty() && !(indexCursor.isFinished() && scanCursor.isFinished())) prepareNext();
        return !changeEvents.isEmpty();
    }

    @Override
    public ChangeEvent next() {
        if(!hasNext()) throw new NoSuchElementException();
        return changeEvents.remove();
    }

    @Override
    public void remove() {
        throw new UnsupportedOperationException("Not supported for this model");
    }
}
