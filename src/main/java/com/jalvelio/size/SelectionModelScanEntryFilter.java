/*
 * Decides whether a scan entry is selected by asking the SelectionModel. Items and item links pass
 * only on a definite Yes, nodes and node links pass on any result other than No, and structural
 * markers always pass.
 */
package com.jalvelio.size;

import com.jalvelio.common.TreePath;
import com.jalvelio.scan.BooleanScanEntryVisitor;
import com.jalvelio.scan.ScanError;
import com.jalvelio.scan.ScanItem;
import com.jalvelio.scan.ScanItemLink;
import com.jalvelio.scan.ScanNode;
import com.jalvelio.scan.ScanNodeEnd;
import com.jalvelio.scan.ScanNodeLink;
import com.jalvelio.scan.ScanNodeListingEnd;
import com.jalvelio.scan.ScanNodeListingStart;
import com.jalvelio.selection.InclusionResult;
import com.jalvelio.selection.SelectionItem;
import com.jalvelio.selection.SelectionModel;
import com.jalvelio.selection.SelectionNode;

public class SelectionModelScanEntryFilter implements BooleanScanEntryVisitor {
    
    private final SelectionModel selectionModel;

    public SelectionModelScanEntryFilter(SelectionModel selectionModel) {
        super();
        this.selectionModel = selectionModel;
    }

    @Override
    public boolean visit(ScanItem item) {
        return selectionModel.isIncluded(new SelectionItem(item.getPath(), item.getLastModified()))
                == InclusionResult.Yes;
    }

    @Override
    public boolean visit(ScanItemLink itemLink) {
        return selectionModel.isIncluded(new SelectionItem(itemLink.getPath(), itemLink.getLastModified()))
                == InclusionResult.Yes;
    }

    @Override
    public boolean visit(ScanNode node) {
        return selectionModel.isIncluded(new SelectionNode(node.getPath())) != InclusionResult.No;
    }

    @Override
    public boolean visit(ScanNodeLink nodeLink) {
        return selectionModel.isIncluded(new SelectionNode(nodeLink.getPath())) != InclusionResult.No;
    }

    @Override
    public boolean visit(ScanError error) {
        // An error entry can stand for either a node or an item, so its path is tested in both
        // roles.
        TreePath path = error.getPath();
        // A root path is tested only as a node.
        if(path.isRoot()) {
            return selectionModel.isIncluded(new SelectionNode(path)) != InclusionResult.No;
        } else {
            // A non-root path passes if the node check is not No or the item check is Yes.
            // Long.MAX_VALUE fills in the last-modified time, which an error does not carry.
            return selectionModel.isIncluded(new SelectionNode(path)) != InclusionResult.No
                    || selectionModel.isIncluded(new SelectionItem(path, Long.MAX_VALUE)) == InclusionResult.Yes;
        }
    }

    /**
     * Always true, so listing boundaries pass through unfiltered.
     */
    @Override
    public boolean visit(ScanNodeListingStart nodeListingStart) {
        return true;
    }

    @Override
    public boolean visit(ScanNodeListingEnd nodeListingEnd) {
        return true;
    }

    @Override
    public boolean visit(ScanNodeEnd nodeEnd) {
        return true;
    }
}
