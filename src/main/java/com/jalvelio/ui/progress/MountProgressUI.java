/*
 * Wraps a JProgressBar that shows a mount's name as left-aligned text over a percentage bar.
 * setProgress turns a value and total into a value from 0 to 100, or switches the bar to an
 * indeterminate animation when the total is 0.
 */
package com.jalvelio.ui.progress;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Point;

import javax.swing.JComponent;
import javax.swing.JProgressBar;
import javax.swing.plaf.basic.BasicProgressBarUI;

public class MountProgressUI {

	private JProgressBar bar = new JProgressBar(0, 0, 100);
	
	public MountProgressUI(Color color) {
		bar.setUI(new BasicProgressBarUI() {
		    @Override
		    protected Point getStringPlacement(
		        Graphics g, String progressString,
		        int barRectX, int barRectY, int barRectWidth, int barRectHeight
		    ) {
		        final Point p = super.getStringPlacement(
		            g, progressString,
		            barRectX, barRectY, barRectWidth, barRectHeight);
		        // Keeps the vertical placement from the base class and only pins the text 5 pixels
		        // from the left edge.
		        p.x = 5; // draw the progress text left-aligned
		        return p;
		    }
		});
		bar.setStringPainted(true);
		bar.setForeground(color);
	}
	
	public JComponent getContent() {
		return bar;
	}
	
	public void setVisible(boolean b) {
		this.bar.setVisible(b);
	}
	
	public void setProgress(String name, long value, long total) {
		this.bar.setString(name);
		// A total of 0 means the size is unknown; switching to indeterminate also avoids dividing
		// by zero.
		if (total == 0) {
			this.bar.setIndeterminate(true);
		} else {
			this.bar.setIndeterminate(false);
			// Scales to percent; for example, value 30 of total 120 gives 25.
			this.bar.setValue((int)(value * 100.0 / total));
		}
	}
	
}
