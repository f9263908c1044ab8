/*
 * Paints a filled, antialiased circle behind its child components, which MigLayout stacks one per
 * row and centres with 30-pixel insets around them.
 */
package com.jalvelio.ui.progress;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;

import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

/**
 * Stacks its labels centred in a filled circle of the given colour, sized to fit them.
 */
class ProgressCirclePanel extends JPanel {

    private final Color color;

    ProgressCirclePanel(Color color) {
        super(new MigLayout("wrap, insets 30, gap 0, alignx center, aligny center"));
        this.color = color;
    }

    @Override
    protected void paintComponent(Graphics g) {
        super.paintComponent(g);
        // Paints on a copy of the Graphics object, so the hint and colour don't reach the
        // children's painting; the finally block disposes the copy even if painting throws.
        Graphics2D g2 = (Graphics2D) g.create();
        try {
            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            g2.setColor(color);
            // The smaller side sets the size, and subtracting one keeps the edge inside the
            // bounds. For example, a 200x120 panel gives diameter 119, drawn at x 40, y 0.
            int diameter = Math.min(getWidth(), getHeight()) - 1;
            g2.fillOval((getWidth() - diameter) / 2, (getHeight() - diameter) / 2, diameter, diameter);
        } finally {
            g2.dispose();
        }
    }
}
