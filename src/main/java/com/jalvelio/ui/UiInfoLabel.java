package com.jalvelio.ui;

import javax.swing.JLabel;

/**
 * A label for notes and warnings whose text is the given pieces joined as HTML, so it may hold
 * markup such as lists and wraps in its container.
 */
public class UiInfoLabel extends JLabel {

    public UiInfoLabel(String... parts) {
        super("<html>" + String.join("", parts) + "</html>");
    }
}
