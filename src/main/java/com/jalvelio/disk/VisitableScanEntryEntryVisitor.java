/*
 * Decides which scan entries TreeWalker descends into: only plain ScanNode answers true. Errors,
 * items, links and the start, end and listing markers all answer false, so they are never
 * expanded.
 */
package com.jalvelio.disk;

import com.jalvelio.scan.BooleanScanEntryVisitor;
import com.jalvelio.scan.ScanError;
import com.jalvelio.scan.ScanItem;
import com.jalvelio.scan.ScanItemLink;
import com.jalvelio.scan.ScanNode;
import com.jalvelio.scan.ScanNodeEnd;
import com.jalvelio.scan.ScanNodeLink;
import com.jalvelio.scan.ScanNodeListingEnd;
import com.jalvelio.scan.ScanNodeListingStart;

enum VisitableScanEntryEntryVisitor implements BooleanScanEntryVisitor {
    INSTANCE;

    @Override
    public boolean visit(ScanError scanError) {
        return false;
    }

    @Override
    public boolean visit(ScanItem scanItem) {
        return false;
    }

    @Override
    public boolean visit(ScanItemLink scanItemLink) {
        return false;
    }

    @Override
    public boolean visit(ScanNode scanNode) {
        return true;
    }

    @Override
    public boolean visit(ScanNodeLink scanNodeLink) {
        // A link to a node answers false, so the walk does not follow links into other parts of
        // the tree.
        return false;
    }

    @Override
    public boolean visit(ScanNodeListingStart scanNodeListingStart) {
        return false;
    }

    @Override
    public boolean visit(ScanNodeListingEnd scanNodeListingEnd) {
        return false;
    }

    @Override
    public boolean visit(ScanNodeEnd scanNodeEnd) {
        return false;
    }
}
