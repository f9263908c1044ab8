package com.jalvelio.ui.capita;

import com.jalvelio.ui.images.UiImages;

import javax.swing.JLabel;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

/**
 * Shown while a Capita view loads: the loading animation and what is being done.
 */
class BusyPanel extends JPanel {

    private final JLabel messageLabel;

    BusyPanel(UiImages uiImages) {
        super(new MigLayout("fill"));
        setOpaque(false);
        messageLabel = new JLabel(uiImages.loading());
        add(messageLabel, "align center");
    }

    void setMessage(String message) {
        messageLabel.setText(message);
    }
}
