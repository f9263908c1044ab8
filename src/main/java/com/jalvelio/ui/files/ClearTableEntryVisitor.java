package com.jalvelio.ui.files;

/**
 * Clears the rules of each entry and, for a node, of everything below it. An item has only its own rule.
 */
class ClearTableEntryVisitor implements FilesUiTableEntryVisitor {

    @Override
    public void visit(FilesUiItem item) {
        item.remove();
    }

    @Override
    public void visit(FilesUiNode node) {
        node.clear();
    }
}
