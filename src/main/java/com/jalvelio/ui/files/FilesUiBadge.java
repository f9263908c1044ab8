/*
 * Immutable pair of an icon and its tooltip text for display.
 */
package com.jalvelio.ui.files;

import com.jalvelio.ui.UiText;

import javax.swing.Icon;

class FilesUiBadge {
    private final Icon icon;
    private final UiText tooltip;

    FilesUiBadge(Icon icon, UiText tooltip) {
        this.icon = icon;
        this.tooltip = tooltip;
    }

    Icon getIcon() {
        return icon;
    }

    UiText getTooltip() {
        return tooltip;
    }
}
