package com.jalvelio.ui.files;

/**
 * Includes each entry in the local selection model.
 */
class IncludeTableEntryVisitor implements FilesUiTableEntryVisitor {

    @Override
    public void visit(FilesUiItem item) {
        item.include();
    }

    @Override
    public void visit(FilesUiNode node) {
        node.include();
    }
}
