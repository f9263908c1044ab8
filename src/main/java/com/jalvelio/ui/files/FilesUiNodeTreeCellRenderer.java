/*
 * Draws folder rows by reusing DefaultTreeCellRenderer: it swaps in the node's icon, passes the
 * node's resolved name as the value, and then recolours the text.
 */
package com.jalvelio.ui.files;

import com.jalvelio.common.StringResource;
import com.jalvelio.ui.images.UiImages;

import java.awt.Component;

import javax.swing.Icon;
import javax.swing.JTree;
import javax.swing.tree.DefaultTreeCellRenderer;

/**
 * Renders a folder row: its name, the icon for its selection state, and the text colour the
 * entry asks for.
 */
class FilesUiNodeTreeCellRenderer extends DefaultTreeCellRenderer {

    private final StringResource strRes;
    private final UiImages uiImages;

    FilesUiNodeTreeCellRenderer(StringResource strRes, UiImages uiImages) {
        this.strRes = strRes;
        this.uiImages = uiImages;
    }

    @Override
    public Component getTreeCellRendererComponent(JTree tree, Object value, boolean selected, boolean expanded,
            boolean leaf, int row, boolean hasFocus) {
        FilesUiNode node = (FilesUiNode) value;
        // One icon serves the open, closed and leaf states, so expanding never changes it; it must
        // be set before super, which picks the icon.
        Icon icon = uiImages.getIcon(node.getImage());
        setOpenIcon(icon);
        setClosedIcon(icon);
        setLeafIcon(icon);
        Component component = super.getTreeCellRendererComponent(
                tree, node.getName().toText(strRes), selected, expanded, leaf, row, hasFocus);
        // Set after super, because the default renderer applies its own selection colours and
        // would overwrite an earlier value.
        component.setForeground(node.getForegroundColor(selected));
        return component;
    }
}
