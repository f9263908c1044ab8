/*
 * Draws a row of numbered circles, one per wizard page, styled as done, active or to do relative
 * to the current page, with a line joining each pair. setPosition revalidates as well as
 * repainting, so the preferred size, which grows with the page count, is recomputed.
 */
package com.jalvelio.ui.wizard;

import com.jalvelio.ui.model.UiStyles;

import java.awt.BasicStroke;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;

import javax.swing.JComponent;

/**
 * A row of numbered circles, one per page: pages done, the current page and pages to do.
 */
class WizardProgressComponent extends JComponent {
    private final UiStyles.WizardProgressStyle style;
    /**
     * 1-based; pages below it draw as done and pages above it as to do.
     */
    private int current = 1;
    private int count = 1;

    WizardProgressComponent(UiStyles.WizardProgressStyle style) {
        this.style = style;
    }

    /** The current page (1-based) and the number of pages. */
    void setPosition(int current, int count) {
        this.current = current;
        this.count = count;
        revalidate();
        repaint();
    }

    @Override
    public Dimension getPreferredSize() {
        // Circles plus the gaps between them: 3 pages of width 20 with a gap of 10 give 3*20 +
        // 2*10 = 80, plus the stroke inset on both sides.
        int width = count * style.getCircleWidth() + Math.max(0, count - 1) * style.getGap();
        return new Dimension(width + 2 * (int) style.getCircleStroke(), style.getCircleHeight() + 2 * (int) style.getCircleStroke());
    }

    @Override
    protected void paintComponent(Graphics g) {
        // Draws on a copy so rendering hints, stroke and font do not carry over to the caller's
        // Graphics; the copy is disposed in finally.
        Graphics2D g2 = (Graphics2D) g.create();
        try {
            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            g2.setStroke(new BasicStroke(style.getCircleStroke()));
            int w = style.getCircleWidth();
            int h = style.getCircleHeight();
            int inset = (int) style.getCircleStroke();
            for (int i = 1; i <= count; i++) {
                UiStyles.WizardNodeStyle node = i < current ? style.getDone() : i == current ? style.getActive() : style.getTodo();
                // Circle i starts after i-1 circles and gaps, shifted by the stroke inset so its
                // outline is not clipped.
                int x = inset + (i - 1) * (w + style.getGap());
                if (i > 1) {
                    g2.setColor(style.getTodo().getForeground());
                    // Joins this circle to the previous one across the gap, at half the circle
                    // height.
                    g2.drawLine(x - style.getGap(), inset + h / 2, x, inset + h / 2);
                }
                if (!node.isBackgroundTransparent()) {
                    g2.setColor(node.getBackground());
                    g2.fillOval(x, inset, w, h);
                }
                g2.setColor(node.getForeground());
                g2.drawOval(x, inset, w, h);
                g2.setColor(node.getTextColor());
                g2.setFont(getFont() != null ? getFont().deriveFont(node.getTextSize()) : g2.getFont().deriveFont(node.getTextSize()));
                FontMetrics fm = g2.getFontMetrics();
                String text = Integer.toString(i);
                // Centres the number horizontally by its width and vertically by placing the
                // baseline one ascent below the top of the centred text box.
                g2.drawString(text, x + (w - fm.stringWidth(text)) / 2, inset + (h - fm.getHeight()) / 2 + fm.getAscent());
            }
        } finally {
            g2.dispose();
        }
    }
}
