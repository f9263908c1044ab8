/*
 * Collects error events into a caller-owned deque while an index walker visits the entries beneath
 * a failed scan path. Every visit overload goes through add, which picks the error for the entry's
 * path and appends an ErrorChangeEvent holding that entry.
 */
package com.jalvelio.backup;

import com.jalvelio.change.ChangeEvent;
import com.jalvelio.change.ErrorChangeEvent;
import com.jalvelio.index.IndexEntry;
import com.jalvelio.index.IndexEntryVisitor;
import com.jalvelio.index.IndexItemCommonEntry;
import com.jalvelio.index.IndexLinkCommonEntry;
import com.jalvelio.index.IndexNodeCommonEntry;
import com.jalvelio.index.IndexNodeEndMarkerEntry;
import com.jalvelio.index.IndexNodeListingEndMarkerEntry;
import com.jalvelio.index.IndexNodeListingStartMarkerEntry;
import com.jalvelio.scan.ScanError;
import com.google.common.base.Preconditions;

import java.util.Deque;
import java.util.Optional;

/**
 * Turns every index entry under a scan error into an error event that keeps the entry, markers
 * included, so the previous backup's data of the entry is kept. The error is reported at each
 * entry's own path.
 */
final class ProduceErrorChangeEventsVisitor implements IndexEntryVisitor {
    private final Deque<ChangeEvent> changeEvents;
    /**
     * The failure the walk was started for. Its path is compared with each entry's path to decide
     * whether the error is reused as is.
     */
    private final ScanError scanError;

    ProduceErrorChangeEventsVisitor(Deque<ChangeEvent> changeEvents, ScanError scanError) {
        this.changeEvents = Preconditions.checkNotNull(changeEvents, "changeEvents");
        this.scanError = Preconditions.checkNotNull(scanError, "scanError");
    }

    /**
     * Where the entry sits exactly at the error's path, the original error object is reused;
     * otherwise the error is asked for one at the entry's own path. For example, with an error at
     * /a, the entry /a gets that error unchanged and the entry /a/b gets one for /a/b.
     */
    private void add(IndexEntry entry) {
        ScanError error = entry.getPath().equals(scanError.getPath()) ? scanError : scanError.path(entry.getPath());
        // The entry is always present in the event, so the previous data of the entry stays
        // attached to it.
        changeEvents.add(new ErrorChangeEvent(Optional.of(entry), error));
    }

    @Override
    public void visit(IndexItemCommonEntry entry) {
        add(entry);
    }

    @Override
    public void visit(IndexLinkCommonEntry entry) {
        add(entry);
    }

    @Override
    public void visit(IndexNodeCommonEntry entry) {
        add(entry);
    }

    @Override
    public void visit(IndexNodeListingStartMarkerEntry entry) {
        add(entry);
    }

    @Override
    public void visit(IndexNodeListingEndMarkerEntry entry) {
        add(entry);
    }

    @Override
    public void visit(IndexNodeEndMarkerEntry entry) {
        add(entry);
    }
}
