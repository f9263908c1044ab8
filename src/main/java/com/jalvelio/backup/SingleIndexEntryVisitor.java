/*
 * Turns a stream of index entries into change events, replacing them with error events wherever a
 * scan error was recorded for an entry's path. Item, link and node entries go through
 * processEntry, which looks up a pending error in errors and hands the entry either to a
 * ProduceErrorChangeEventsVisitor or to the current delegate. Node entries that carry an error are
 * also parked in nodeErrors. When that node's listing start marker arrives, every entry up to the
 * node's end marker is routed through an error visitor instead of the create/remove default. A
 * node's own entry must therefore be visited before its listing markers.
 */
package com.jalvelio.backup;

import com.jalvelio.change.ChangeEvent;
import com.jalvelio.common.TreePath;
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
import java.util.Map;

final class SingleIndexEntryVisitor implements IndexEntryVisitor {
    private final Deque<ChangeEvent> changeEvents;
    private final Map<TreePath, ScanError> errors;
    private final Map<TreePath, ScanError> nodeErrors;
    private final IndexEntryVisitor defaultDelegate;
    /**
     * Switches to an error visitor while inside the listing of a failed node, and back to
     * defaultDelegate at that node's end marker.
     */
    private IndexEntryVisitor delegate;
    /**
     * Path of the node whose listing is being routed to the error visitor; null when no such
     * listing is open.
     */
    private TreePath errorPath;

    SingleIndexEntryVisitor(Deque<ChangeEvent> changeEvents,
                            Map<TreePath, ScanError> errors, Map<TreePath, ScanError> nodeErrors) {
        Preconditions.checkNotNull(changeEvents, "changeEvents");
        this.changeEvents = changeEvents;
        this.errors = errors;
        this.nodeErrors = nodeErrors;
        defaultDelegate = new CreateRemoveChangeEventsVisitor(changeEvents);
        delegate = defaultDelegate;
        errorPath = null;
    }

    private void processEntry(IndexEntry entry) {
        TreePath path = entry.getPath();
        ScanError scanError;
        if (errors.containsKey(path)) {
            // An exact match consumes the error, so it is applied to that path only once.
            scanError = errors.remove(path);
        } else if (errors.size() == 1 && path.getElementCount() > 1) {
            // a single pending error on the parent also applies to this child entry
            TreePath parentPath = path.getParent().get();
            if (errors.containsKey(parentPath)) {
                // The parent's error is not removed, so each child gets its own error derived with
                // path(path): with only /a pending, /a/b and then /a/c both get one.
                scanError = errors.get(parentPath).path(path);
            } else {
                scanError = null;
            }
        } else {
            scanError = null;
        }

        if (scanError != null) {
            // Only nodes are remembered, since only they have listing markers that later consult
            // nodeErrors.
            if (entry instanceof IndexNodeCommonEntry) {
                nodeErrors.put(entry.getPath(), scanError);
            }

            entry.accept(new ProduceErrorChangeEventsVisitor(changeEvents, scanError));
        } else {
            entry.accept(delegate);
        }
    }

    public void visit(IndexItemCommonEntry entry) {
        processEntry(entry);
    }

    public void visit(IndexLinkCommonEntry entry) {
        processEntry(entry);
    }

    public void visit(IndexNodeCommonEntry entry) {
        processEntry(entry);
    }

    @Override
    public void visit(IndexNodeListingStartMarkerEntry entry) {
        TreePath path = entry.getPath();
        if (nodeErrors.containsKey(path)) {
            ScanError scanError = nodeErrors.remove(path);
            errorPath = path;
            delegate = new ProduceErrorChangeEventsVisitor(changeEvents, scanError);
        }
        delegate.visit(entry);
    }

    @Override
    public void visit(IndexNodeListingEndMarkerEntry entry) {
        delegate.visit(entry);
    }

    @Override
    public void visit(IndexNodeEndMarkerEntry entry) {
        delegate.visit(entry);
        // The delegate sees the end marker before the reset, so the error visitor also handles the
        // closing marker of the failed node; end markers of nested nodes have other paths and
        // leave the delegate in place.
        if (errorPath != null && entry.getPath().equals(errorPath)) {
            errorPath = null;
            delegate = defaultDelegate;
        }
    }
}
