package com.jalvelio.ui.model;

import java.awt.GraphicsConfiguration;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.Point;
import java.awt.Rectangle;

import org.springframework.stereotype.Component;

/**
 * Screen geometry for placing windows.
 */
@Component
public class UiGraphics {

	/**
	 * The bounds of the screen holding the point, or of the default screen when none does.
	 */
	public Rectangle getGraphicsDeviceBounds(Point point) {
		GraphicsEnvironment environment = GraphicsEnvironment.getLocalGraphicsEnvironment();
		for (GraphicsDevice device : environment.getScreenDevices()) {
			GraphicsConfiguration configuration = device.getDefaultConfiguration();
			if (configuration.getBounds().contains(point)) {
				return configuration.getBounds();
			}
		}
		return environment.getDefaultScreenDevice().getDefaultConfiguration().getBounds();
	}
}
