package com.jalvelio.ui.files;

/**
 * Visits the kinds of entries a table row can show.
 */
interface FilesUiTableEntryVisitor {

    void visit(FilesUiItem item);

    void visit(FilesUiNode node);
}
