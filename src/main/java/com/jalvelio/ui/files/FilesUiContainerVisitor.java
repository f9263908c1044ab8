package com.jalvelio.ui.files;

/**
 * Visits the top-level containers of the tree.
 */
interface FilesUiContainerVisitor {

    void visit(FilesUiComputer computer);

    void visit(FilesUiNetwork network);
}
