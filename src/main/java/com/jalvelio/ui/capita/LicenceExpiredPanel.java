package com.jalvelio.ui.capita;

import com.jalvelio.common.StringResource;

import java.awt.Color;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

/**
 * The notice above a Capita module's view while the module is not licensed. The view stays
 * usable for reading; saving is refused by the service.
 */
class LicenceExpiredPanel extends JPanel {

    LicenceExpiredPanel(StringResource strRes, CapitaViewController controller, JComponent mainPanel) {
        super(new MigLayout("fillx"));
        setBackground(new Color(0xFFD966));
        add(new JLabel(strRes.getString("capita.licence.expired")), "growx");
        // Hidden until the licence check reports that the module is not licensed.
        setVisible(false);
    }
}
