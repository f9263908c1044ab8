package com.jalvelio.ui.files;

import com.jalvelio.selection.ItemNameFilter;

/**
 * Excludes each folder's items that match the filter. Name filters apply to folders only, so items never reach it.
 */
class ExcludeFilterTableEntryVisitor implements FilesUiTableEntryVisitor {

    private final ItemNameFilter filter;

    ExcludeFilterTableEntryVisitor(ItemNameFilter filter) {
        this.filter = filter;
    }

    @Override
    public void visit(FilesUiItem item) {
        throw new IllegalStateException("name filters apply to folders only");
    }

    @Override
    public void visit(FilesUiNode node) {
        node.exclude(filter);
    }
}
