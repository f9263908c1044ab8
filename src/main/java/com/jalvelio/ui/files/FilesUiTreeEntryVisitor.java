package com.jalvelio.ui.files;

/**
 * Visits the kinds of entries the tree shows.
 */
interface FilesUiTreeEntryVisitor {

    void visit(FilesUiComputer computer);

    void visit(FilesUiNetwork network);

    void visit(FilesUiNode node);
}
