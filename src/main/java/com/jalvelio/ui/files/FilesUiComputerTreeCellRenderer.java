/*
 * Draws the computer row of the files tree: a fixed localized label in place of the node's path,
 * with the icon taken from the computer's rule state. Open and closed icons are set to the same
 * image, and the text color is forced to white when selected and black otherwise.
 */
package com.jalvelio.ui.files;

import com.jalvelio.common.StringResource;
import com.jalvelio.ui.images.UiImages;

import java.awt.Color;
import java.awt.Component;

import javax.swing.Icon;
import javax.swing.JTree;
import javax.swing.tree.DefaultTreeCellRenderer;

class FilesUiComputerTreeCellRenderer extends DefaultTreeCellRenderer {
    private final StringResource strRes;
    private final UiImages uiImages;

    FilesUiComputerTreeCellRenderer(StringResource strRes, UiImages uiImages) {
        this.strRes = strRes;
        this.uiImages = uiImages;
    }

    @Override
    public Component getTreeCellRendererComponent(JTree tree, Object value, boolean selected, boolean expanded, boolean leaf, int row, boolean hasFocus) {
        // The renderer accepts only computer values; any other value fails this cast with
        // ClassCastException.
        FilesUiComputer computer = (FilesUiComputer)value;

        Icon icon = getComputerIcon(computer);
        // Setting both icons alike keeps the image the same whether the node is expanded or
        // collapsed.
        setOpenIcon(icon);
        setClosedIcon(icon);

        // The label comes from a fixed string resource, not from the computer's path.
        String text = strRes.getString("ui.files.computer.name");

        Component component = super.getTreeCellRendererComponent(
                tree, text, selected, expanded, false, row, hasFocus);

        // Overrides the colors the superclass chose for selection.
        if (selected) {
            component.setForeground(Color.white);
        } else {
            component.setForeground(Color.black);
        }

        return component;
    }

    /**
     * Return icon of computer.
     */
    private Icon getComputerIcon(FilesUiComputer computer) {
        return uiImages.getIcon(computer.getIcon());
    }
}
