package com.jalvelio.ui.files;

/**
 * Excludes each entry in the local selection model.
 */
class ExcludeTableEntryVisitor implements FilesUiTableEntryVisitor {

    @Override
    public void visit(FilesUiItem item) {
        item.exclude();
    }

    @Override
    public void visit(FilesUiNode node) {
        node.exclude();
    }
}
