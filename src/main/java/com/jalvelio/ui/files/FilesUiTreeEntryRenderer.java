/*
 * Renders each cell by letting the entry accept the visitor, which stores the renderer for the
 * entry's type, and then hands the cell to that renderer.
 */
package com.jalvelio.ui.files;

import java.awt.Component;

import javax.swing.JTree;
import javax.swing.tree.TreeCellRenderer;

/**
 * Renders each tree entry with the renderer for its type.
 */
class FilesUiTreeEntryRenderer implements TreeCellRenderer {

    private final FilesUiTreeEntryRendererVisitor visitor;

    FilesUiTreeEntryRenderer(FilesUiTreeEntryRendererVisitor visitor) {
        this.visitor = visitor;
    }

    @Override
    public Component getTreeCellRendererComponent(JTree tree, Object value, boolean selected, boolean expanded,
            boolean leaf, int row, boolean hasFocus) {
        ((FilesUiTreeEntry) value).accept(visitor);
        // accept must run first, because getRenderer returns the renderer of the last visited
        // entry; the cast fails for any value that is not a FilesUiTreeEntry.
        return visitor.getRenderer().getTreeCellRendererComponent(tree, value, selected, expanded, leaf, row, hasFocus);
    }
}
