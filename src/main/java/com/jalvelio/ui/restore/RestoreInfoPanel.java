package com.jalvelio.ui.restore;

import com.jalvelio.common.StringResource;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

import net.miginfocom.swing.MigLayout;

/**
 * The restore view's centre while no backup is shown: one line of text saying why.
 */
class RestoreInfoPanel {

    private final StringResource strRes;
    private final JPanel rootPanel = new JPanel(new MigLayout("fill"));
    private final JLabel label = new JLabel("", SwingConstants.CENTER);

    RestoreInfoPanel(StringResource strRes) {
        this.strRes = strRes;
        rootPanel.add(label, "align center");
    }

    JComponent getUI() {
        return rootPanel;
    }

    void setText(String key) {
        label.setText(strRes.getString(key));
    }
}
