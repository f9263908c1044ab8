package com.jalvelio.ui;

import java.awt.Graphics;

import javax.swing.Icon;
import javax.swing.JPanel;

/**
 * Paints an image at its top left corner.
 */
public class ImagePanel extends JPanel {

    private final Icon image;

    public ImagePanel(Icon image) {
        this.image = image;
    }

    @Override
    protected void paintComponent(Graphics g) {
        super.paintComponent(g);
        image.paintIcon(this, g, 0, 0);
    }
}
