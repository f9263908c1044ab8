package com.jalvelio.ui.files;

import com.jalvelio.selection.ItemNameFilter;

/**
 * Removes each folder's rule for the filter. Name filters apply to folders only, so items never reach it.
 */
class RemoveFilterTableEntryVisitor implements FilesUiTableEntryVisitor {

    private final ItemNameFilter filter;

    RemoveFilterTableEntryVisitor(ItemNameFilter filter) {
        this.filter = filter;
    }

    @Override
    public void visit(FilesUiItem item) {
        throw new IllegalStateException("name filters apply to folders only");
    }

    @Override
    public void visit(FilesUiNode node) {
        node.remove(filter);
    }
}
