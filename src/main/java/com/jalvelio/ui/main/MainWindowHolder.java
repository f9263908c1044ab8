package com.jalvelio.ui.main;

import javax.swing.JFrame;

/**
 * Holds the main window frame, built before the Spring context so it can be shown at once.
 */
public class MainWindowHolder {

    private final JFrame frame;

    MainWindowHolder(JFrame frame) {
        this.frame = frame;
    }

    public JFrame getFrame() {
        return frame;
    }
}
