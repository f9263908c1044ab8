/*
 * Forwards each scan entry to the added visitor and then advances the scan cursor, so one visit
 * consumes exactly the entry under the cursor. Listing boundaries are also reported to the error
 * processor. Its listingStart runs after the start entry has been forwarded and the cursor moved,
 * while listingEnd runs before the end entry is forwarded.
 */
package com.jalvelio.backup;

import com.jalvelio.scan.ScanEntry;
import com.jalvelio.scan.ScanEntryVisitor;
import com.jalvelio.scan.ScanError;
import com.jalvelio.scan.ScanItem;
import com.jalvelio.scan.ScanItemLink;
import com.jalvelio.scan.ScanNode;
import com.jalvelio.scan.ScanNodeEnd;
import com.jalvelio.scan.ScanNodeLink;
import com.jalvelio.scan.ScanNodeListingEnd;
import com.jalvelio.scan.ScanNodeListingStart;
import com.google.common.base.Preconditions;

final class SingleScanEntryProcessor implements ScanEntryVisitor {
    private final ScanEntryVisitor added;
    private final ScanErrorProcessor errorProcessor;
    /**
     * Each visit moves this cursor one entry forward, so the caller must not advance it again for
     * the same entry.
     */
    private final Cursor<ScanEntry> scanCursor;

    SingleScanEntryProcessor(ScanEntryVisitor added, Cursor<ScanEntry> scanCursor,
                             ScanErrorProcessor errorProcessor) {
        Preconditions.checkNotNull(added, "added");
        Preconditions.checkNotNull(scanCursor, "scanCursor");
        Preconditions.checkNotNull(errorProcessor, "errorProcessor");

        this.added = added;
        this.scanCursor = scanCursor;
        this.errorProcessor = errorProcessor;
    }

    private void classifyAndProcess(ScanEntry entry) {
        entry.accept(added);
        scanCursor.advance();
    }

    public void visit(ScanItem entry) {
        classifyAndProcess(entry);
    }

    public void visit(ScanItemLink entry) {
        classifyAndProcess(entry);
    }

    public void visit(ScanNode entry) {
        classifyAndProcess(entry);
    }

    public void visit(ScanNodeLink entry) {
        classifyAndProcess(entry);
    }

    public void visit(ScanNodeListingStart entry) {
        classifyAndProcess(entry);
        errorProcessor.listingStart();
    }

    /**
     * The order is reversed relative to listing starts: the error processor gets the end entry
     * before added handles it and before the cursor moves.
     */
    public void visit(ScanNodeListingEnd entry) {
        errorProcessor.listingEnd(entry);
        entry.accept(added);
        scanCursor.advance();
    }

    public void visit(ScanNodeEnd entry) {
        classifyAndProcess(entry);
    }

    public void visit(ScanError entry) {
        classifyAndProcess(entry);
    }
}
