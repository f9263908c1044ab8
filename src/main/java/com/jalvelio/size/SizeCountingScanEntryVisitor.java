/*
 * Feeds scan entries that pass a selection filter into a SizeAccumulator and records each visited
 * entry's path as the accumulator's last path. Errors, items, item links, nodes and node links are
 * first offered to the SelectionModelScanEntryFilter. Accepted entries are added to the
 * accumulator and the visit returns true. Rejected entries only update the last path and return
 * false. Listing start, listing end and node end markers bypass the filter, always set the last
 * path and return true.
 */
package com.jalvelio.size;

import com.jalvelio.scan.BooleanScanEntryVisitor;
import com.jalvelio.scan.ScanError;
import com.jalvelio.scan.ScanItem;
import com.jalvelio.scan.ScanItemLink;
import com.jalvelio.scan.ScanNode;
import com.jalvelio.scan.ScanNodeEnd;
import com.jalvelio.scan.ScanNodeLink;
import com.jalvelio.scan.ScanNodeListingEnd;
import com.jalvelio.scan.ScanNodeListingStart;

class SizeCountingScanEntryVisitor implements BooleanScanEntryVisitor {

    private final SelectionModelScanEntryFilter filter;
    private SizeAccumulator accumulator;

    SizeCountingScanEntryVisitor(SelectionModelScanEntryFilter filter, SizeAccumulator accumulator) {
        this.filter = filter;
        this.accumulator = accumulator;
    }

    @Override
    public boolean visit(ScanError error) {
        // A rejected error is not counted, but its path is still recorded as the last path; the
        // other filtered entry kinds below follow the same pattern.
        if (!filter.visit(error)) {
            accumulator.setLastPath(error.getPath());
            return false;
        }

        accumulator.addError(error);
        return true;
    }

    @Override
    public boolean visit(ScanItem item) {
        if (!filter.visit(item)) {
            accumulator.setLastPath(item.getPath());
            return false;
        }

        accumulator.addItem(item);
        return true;
    }

    @Override
    public boolean visit(ScanItemLink itemLink) {
        if (!filter.visit(itemLink)) {
            accumulator.setLastPath(itemLink.getPath());
            return false;
        }

        accumulator.addItemLink(itemLink);
        return true;
    }

    @Override
    public boolean visit(ScanNode node) {
        if (!filter.visit(node)) {
            accumulator.setLastPath(node.getPath());
            return false;
        }

        accumulator.addNode(node);
        return true;
    }

    @Override
    public boolean visit(ScanNodeLink nodeLink) {
        if (!filter.visit(nodeLink)) {
            accumulator.setLastPath(nodeLink.getPath());
            return false;
        }

        accumulator.addNodeLink(nodeLink);
        return true;
    }

    @Override
    public boolean visit(ScanNodeListingStart nodeListingStart) {
        // Structural markers are never filtered or counted; only their path is recorded.
        accumulator.setLastPath(nodeListingStart.getPath());
        return true;
    }

    @Override
    public boolean visit(ScanNodeListingEnd nodeListingEnd) {
        accumulator.setLastPath(nodeListingEnd.getPath());
        return true;
    }

    @Override
    public boolean visit(ScanNodeEnd nodeEnd) {
        accumulator.setLastPath(nodeEnd.getPath());
        return true;
    }
}
