/*
 * Renders each cell in two steps: the entry accepts the visitor, which settles on a renderer for
 * the entry's type, and that renderer then draws the cell.
 */
package com.jalvelio.ui.exchange;

import java.awt.Component;

import javax.swing.JTree;
import javax.swing.tree.TreeCellRenderer;

/**
 * Renders each tree entry with the renderer for its type.
 */
class ExchangeUiTreeEntryRenderer implements TreeCellRenderer {

    private final ExchangeUiTreeEntryRendererVisitor visitor;

    ExchangeUiTreeEntryRenderer(ExchangeUiTreeEntryRendererVisitor visitor) {
        this.visitor = visitor;
    }

    @Override
    public Component getTreeCellRendererComponent(JTree tree, Object value, boolean selected, boolean expanded,
            boolean leaf, int row, boolean hasFocus) {
        ((ExchangeUiTreeEntry) value).accept(visitor);
        // The preceding accept call has to run first, since the renderer is read from the visitor
        // after the visit; the cast fails for any value that is not an ExchangeUiTreeEntry.
        return visitor.getRenderer().getTreeCellRendererComponent(tree, value, selected, expanded, leaf, row, hasFocus);
    }
}
