/*
 * Decides, entry by entry, which index entries pass a given inclusion model. Items and item links
 * pass only when the model answers Yes for their path and modification time, while nodes, node
 * links and node listing markers pass unless the model answers No, so nodes with a partial answer
 * are kept.
 */
package com.jalvelio.restore;

import com.jalvelio.common.TreePath;
import com.jalvelio.index.BooleanIndexEntryVisitor;
import com.jalvelio.index.IndexItemCommonEntry;
import com.jalvelio.index.IndexLinkCommonEntry;
import com.jalvelio.index.IndexNodeCommonEntry;
import com.jalvelio.index.IndexNodeEndMarkerEntry;
import com.jalvelio.index.IndexNodeListingEndMarkerEntry;
import com.jalvelio.index.IndexNodeListingStartMarkerEntry;
import com.jalvelio.selection.InclusionModel;
import com.jalvelio.selection.InclusionResult;
import com.jalvelio.selection.SelectionItem;
import com.jalvelio.selection.SelectionNode;

public class SelectionModelIndexEntryFilter implements BooleanIndexEntryVisitor {
    private final InclusionModel inclusionModel;

    public SelectionModelIndexEntryFilter(final InclusionModel inclusionModel) {
        this.inclusionModel = inclusionModel;
    }

    private boolean includeItem(final TreePath itemPath, final long lastModified) {
        return (inclusionModel.isIncluded(new SelectionItem(itemPath, lastModified)) == InclusionResult.Yes);
    }

    private boolean includeNode(final TreePath nodePath) {
        // An empty path is kept without asking the model. Example: a node entry with an empty path
        // returns true even if the model would answer No for it.
        return nodePath.isEmpty() || inclusionModel.isIncluded(new SelectionNode(nodePath)) != InclusionResult.No;
    }

    @Override
    public boolean visit(IndexItemCommonEntry entry) {
        return includeItem(entry.getPath(), entry.getLastModified());
    }

    @Override
    public boolean visit(IndexLinkCommonEntry entry) {
        // A link is judged by its target kind: an item link needs Yes, a node link only needs an
        // answer other than No; any other type throws IllegalStateException.
        switch (entry.getType()) {
            case ITEM:
                return includeItem(entry.getPath(), entry.getLastModified());
            case NODE:
                return includeNode(entry.getPath());
            default:
                throw new IllegalStateException("unknown link type: " + entry.getType());
        }
    }

    @Override
    public boolean visit(IndexNodeCommonEntry entry) {
        return includeNode(entry.getPath());
    }

    /**
     * The listing start, listing end and node end markers get the same node test as the node entry
     * with that path.
     */
    public boolean visit(IndexNodeListingStartMarkerEntry entry) {
        return includeNode(entry.getPath());
    }

    public boolean visit(IndexNodeListingEndMarkerEntry entry) {
        return includeNode(entry.getPath());
    }

    public boolean visit(IndexNodeEndMarkerEntry entry) {
        return includeNode(entry.getPath());
    }
}
