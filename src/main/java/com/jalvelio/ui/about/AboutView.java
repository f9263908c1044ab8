/*
 * Holds the about box's content component and the button its dialog makes default. Both are fixed
 * at construction and returned as given.
 */
package com.jalvelio.ui.about;

import javax.swing.JButton;
import javax.swing.JComponent;

/**
 * The about box's content and its OK button.
 */
class AboutView {
    private final JComponent ui;
    private final JButton defaultButton;

    AboutView(JComponent ui, JButton defaultButton) {
        this.ui = ui;
        this.defaultButton = defaultButton;
    }

    JComponent getUI() {
        return ui;
    }

    JButton getDefaultButton() {
        return defaultButton;
    }
}
