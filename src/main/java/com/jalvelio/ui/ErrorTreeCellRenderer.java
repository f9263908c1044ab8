/*
 * Turns each tree node into a label. The subclass supplies the icon, the name and an optional
 * error for an entry of type E, and getTreeCellRendererComponent combines them with the look of
 * DefaultTreeCellRenderer. The entry type's class lets the renderer cast the untyped node value
 * before calling the subclass.
 */
package com.jalvelio.ui;

import com.jalvelio.common.StringResource;
import com.jalvelio.ui.images.UiImage;
import com.jalvelio.ui.images.UiImages;

import java.awt.Color;
import java.awt.Component;
import java.util.Optional;

import javax.swing.Icon;
import javax.swing.JTree;
import javax.swing.tree.DefaultTreeCellRenderer;

/**
 * Renders a tree entry with its icon and name. An entry with an error shows the reason after its
 * name, looked up under the error key prefix plus the error's name, and is greyed out.
 */
public abstract class ErrorTreeCellRenderer<E> extends DefaultTreeCellRenderer {

    private final StringResource strRes;
    private final UiImages uiImages;
    private final Class<E> entryType;
    private final String errorKeyPrefix;

    protected ErrorTreeCellRenderer(StringResource strRes, UiImages uiImages, Class<E> entryType, String errorKeyPrefix) {
        this.strRes = strRes;
        this.uiImages = uiImages;
        this.entryType = entryType;
        this.errorKeyPrefix = errorKeyPrefix;
    }

    protected abstract UiImage getIcon(E entry);

    protected abstract String getName(E entry);

    protected abstract Optional<? extends Enum<?>> getError(E entry);

    @Override
    public Component getTreeCellRendererComponent(JTree tree, Object value, boolean selected, boolean expanded,
            boolean leaf, int row, boolean hasFocus) {
        // A value of any other type throws ClassCastException.
        E entry = entryType.cast(value);
        Icon icon = uiImages.getIcon(getIcon(entry));
        // One icon is used for all three states, so the entry's own icon shows whether it is
        // expanded, collapsed or a leaf.
        setOpenIcon(icon);
        setClosedIcon(icon);
        setLeafIcon(icon);
        Optional<? extends Enum<?>> error = getError(entry);
        String text = getName(entry);
        if (error.isPresent()) {
            // The key is the prefix plus the enum name in lower case with underscores turned into
            // dots; for example, the prefix "tree.error." and NOT_FOUND give
            // "tree.error.not.found".
            text += " (" + strRes.getString(errorKeyPrefix + error.get().name().toLowerCase().replace('_', '.')) + ")";
        }
        Component component = super.getTreeCellRendererComponent(tree, text, selected, expanded, leaf, row, hasFocus);
        // These colours are set after the superclass call so they win over the ones it chose; a
        // selected row is white even when it has an error.
        if (selected) {
            component.setForeground(Color.white);
        } else {
            component.setForeground(error.isPresent() ? Color.gray : Color.black);
        }
        return component;
    }
}
