package com.jalvelio.ui.files;

/**
 * Removes each entry's own rule from the local selection model.
 */
class RemoveTableEntryVisitor implements FilesUiTableEntryVisitor {

    @Override
    public void visit(FilesUiItem item) {
        item.remove();
    }

    @Override
    public void visit(FilesUiNode node) {
        node.remove();
    }
}
