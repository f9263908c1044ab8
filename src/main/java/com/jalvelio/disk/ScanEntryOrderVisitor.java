/*
 * Assigns each scan entry kind a rank for sorting siblings: listing start 0, error 1, item 2, item
 * link and node link 3, node 4, listing end 5, node end 6.
 * NaturalPreClassificationEntrySiblingComparator sorts in ascending order, so lower ranks come
 * first.
 */
package com.jalvelio.disk;

import com.jalvelio.scan.IntegerScanEntryVisitor;
import com.jalvelio.scan.ScanError;
import com.jalvelio.scan.ScanItem;
import com.jalvelio.scan.ScanItemLink;
import com.jalvelio.scan.ScanNode;
import com.jalvelio.scan.ScanNodeEnd;
import com.jalvelio.scan.ScanNodeLink;
import com.jalvelio.scan.ScanNodeListingEnd;
import com.jalvelio.scan.ScanNodeListingStart;

enum ScanEntryOrderVisitor implements IntegerScanEntryVisitor {

    INSTANCE;

    public int visit(ScanNodeListingStart nodeListingStart) {
        return 0;
    }

    public int visit(ScanError error) {
        return 1;
    }

    public int visit(ScanItem item) {
        return 2;
    }

    public int visit(ScanItemLink itemLink) {
        return 3;
    }

    /**
     * Shares rank 3 with item links, so the two kinds of link are interleaved by name rather than
     * grouped by kind.
     */
    public int visit(ScanNodeLink nodeLink) {
        return 3;
    }

    public int visit(ScanNode node) {
        return 4;
    }

    public int visit(ScanNodeListingEnd nodeListingEnd) {
        return 5;
    }

    public int visit(ScanNodeEnd nodeEnd) {
        return 6;
    }

}
