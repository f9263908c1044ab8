/*
 * Forwards each kind of scan entry to the matching accumulator method and returns true for every
 * entry. Listing start, listing end and node end also record their path as the last path, before
 * any other work.
 */
package com.jalvelio.analysis;

import com.jalvelio.scan.BooleanScanEntryVisitor;
import com.jalvelio.scan.ScanError;
import com.jalvelio.scan.ScanItem;
import com.jalvelio.scan.ScanItemLink;
import com.jalvelio.scan.ScanNode;
import com.jalvelio.scan.ScanNodeEnd;
import com.jalvelio.scan.ScanNodeLink;
import com.jalvelio.scan.ScanNodeListingEnd;
import com.jalvelio.scan.ScanNodeListingStart;

class AnalysisScanEntryVisitorAdapter implements BooleanScanEntryVisitor
{
    private final AnalysisAccumulator accumulator;

    AnalysisScanEntryVisitorAdapter(AnalysisAccumulator accumulator)
    {
        this.accumulator = accumulator;
    }

    public boolean visit(ScanError error)
    {
        accumulator.addError(error);
        return true;
    }

    public boolean visit(ScanItem item)
    {
        accumulator.addItem(item);
        return true;
    }

    public boolean visit(ScanItemLink itemLink)
    {
        accumulator.addItemLink(itemLink);
        return true;
    }

    public boolean visit(ScanNode node)
    {
        accumulator.addNode(node);
        return true;
    }

    public boolean visit(ScanNodeLink nodeLink)
    {
        accumulator.addNodeLink(nodeLink);
        return true;
    }

    /**
     * The last path is recorded before the listing starts, so it already points at this node while
     * the listing is handled.
     */
    public boolean visit(ScanNodeListingStart nodeListingStart)
    {
        accumulator.setLastPath(nodeListingStart.getPath());
        accumulator.startListingNode(nodeListingStart.getPath());
        return true;
    }

    /**
     * endListingNode takes no path, so it relies on the accumulator's own record of which node is
     * being listed.
     */
    public boolean visit(ScanNodeListingEnd nodeListingEnd)
    {
        accumulator.setLastPath(nodeListingEnd.getPath());
        accumulator.endListingNode();
        return true;
    }

    /**
     * A node end only updates the last path and does not change any counts.
     */
    public boolean visit(ScanNodeEnd nodeEnd)
    {
        accumulator.setLastPath(nodeEnd.getPath());
        return true;
    }
}
