/*
 * Turns main window events into EventBus posts: closing posts an ExitEvent and opening posts an
 * OpenEvent. Restoring the window from minimized instead raises and repaints it directly.
 */
package com.jalvelio.ui.main;

import com.google.common.eventbus.EventBus;

import java.awt.Window;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

class MainWindowWindowListener extends WindowAdapter {

	private final EventBus eventBus;

	static class OpenEvent {
		/**
		 * The private constructor leaves creation to the enclosing listener, so other code can
		 * receive but not create this event.
		 */
		private OpenEvent() {}
	}

	MainWindowWindowListener(EventBus eventBus) {
		this.eventBus = eventBus;
	}

	@Override
	public void windowClosing(WindowEvent e) {
		eventBus.post(new ExitEvent());
	}

	@Override
	public void windowDeiconified(WindowEvent e) {
		Window window = e.getWindow();
		if (window == null)
			return;
		window.toFront();
		window.repaint();
	}

	@Override
	public void windowOpened(WindowEvent e) {
		Window window = e.getWindow();
		if (window == null)
			return;
		eventBus.post(new OpenEvent());
	}
}
