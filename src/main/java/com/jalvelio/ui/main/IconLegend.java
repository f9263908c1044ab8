/*
 * Each time the help menu action fires, builds a one-column panel of labelled icons and shows it
 * in a plain message dialog over the window that holds the source component.
 */
package com.jalvelio.ui.main;

import com.jalvelio.common.StringResource;
import com.jalvelio.ui.UiUtilities;
import com.jalvelio.ui.images.UiImage;
import com.jalvelio.ui.images.UiImages;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

import org.springframework.stereotype.Component;

/**
 * Shows what the selection icons of the backup tree mean, one folder icon per state.
 */
@Component
class IconLegend extends AbstractAction {
    /**
     * The array order is the row order in the dialog.
     */
    private static final UiImage[] LEGEND = {
        UiImage.NODE_USER_INCLUDED, UiImage.NODE_USER_INCLUDED_CHILD_EXCLUDED, UiImage.NODE_CHILD_INCLUDED,
        UiImage.NODE_USER_EXCLUDED, UiImage.NODE_DEFAULT_INCLUDED, UiImage.NODE_PROFILE_INCLUDED,
        UiImage.NODE_USER_FILTER_INCLUDED, UiImage.NODE_USER_GLOBAL_EXCLUDED, UiImage.NODE_SYSTEM_GLOBAL_EXCLUDED,
        UiImage.NODE_LOGICAL
    };

    private final StringResource strRes;
    private final UiImages uiImages;

    IconLegend(StringResource strRes, UiImages uiImages) {
        super(strRes.getString("ui.menuitem.help.legend"));
        this.strRes = strRes;
        this.uiImages = uiImages;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        JPanel panel = new JPanel(new MigLayout("wrap 1"));
        for (UiImage image : LEGEND) {
            // The text key comes from the lowercased constant name; for example, NODE_LOGICAL
            // gives ui.legend.node_logical, so each constant needs a matching string.
            panel.add(new JLabel(strRes.getString("ui.legend." + image.name().toLowerCase()), uiImages.getIcon(image), JLabel.LEADING));
        }
        // The event source is cast to an AWT Component to find its window ancestor, and the dialog
        // title reuses the action's own label key.
        JOptionPane.showMessageDialog(UiUtilities.getWindowAncestor((java.awt.Component) e.getSource()), panel,
                strRes.getString("ui.menuitem.help.legend"), JOptionPane.PLAIN_MESSAGE);
    }
}
