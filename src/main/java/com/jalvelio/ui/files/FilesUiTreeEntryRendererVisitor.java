/*
 * Maps each tree entry type to its renderer. A visit stores the match in one shared field that
 * getRenderer then reads, so a visit and its read must happen as a pair.
 */
package com.jalvelio.ui.files;

import javax.swing.tree.TreeCellRenderer;

/**
 * Picks the cell renderer by entry type. getRenderer gives the renderer of the last visited
 * entry.
 */
class FilesUiTreeEntryRendererVisitor implements FilesUiTreeEntryVisitor {

    private final FilesUiComputerTreeCellRenderer computerRenderer;
    private final FilesUiNetworkTreeCellRenderer networkRenderer;
    private final FilesUiNodeTreeCellRenderer nodeRenderer;
    /**
     * Null until the first visit; each visit overwrites it.
     */
    private TreeCellRenderer renderer;

    FilesUiTreeEntryRendererVisitor(FilesUiComputerTreeCellRenderer computerRenderer,
            FilesUiNetworkTreeCellRenderer networkRenderer, FilesUiNodeTreeCellRenderer nodeRenderer) {
        this.computerRenderer = computerRenderer;
        this.networkRenderer = networkRenderer;
        this.nodeRenderer = nodeRenderer;
    }

    TreeCellRenderer getRenderer() {
        // Returns null if no entry has been visited yet.
        return renderer;
    }

    @Override
    public void visit(FilesUiComputer computer) {
        renderer = computerRenderer;
    }

    @Override
    public void visit(FilesUiNetwork network) {
        renderer = networkRenderer;
    }

    @Override
    public void visit(FilesUiNode node) {
        renderer = nodeRenderer;
    }
}
