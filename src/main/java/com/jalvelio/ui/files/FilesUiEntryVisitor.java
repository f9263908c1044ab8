package com.jalvelio.ui.files;

/**
 * Visits every kind of entry.
 */
interface FilesUiEntryVisitor {

    void visit(FilesUiComputer computer);

    void visit(FilesUiNetwork network);

    void visit(FilesUiNode node);

    void visit(FilesUiItem item);
}
