/*
 * Adds one key listener to a component and, recursively, to every descendant present at call time;
 * null arguments are ignored.
 */
package com.jalvelio.ui;

import java.awt.Component;
import java.awt.Container;
import java.awt.event.KeyListener;

public class UiHotKeys
{
	public static void addHotKeyListener(Component component, KeyListener listener) {
		if (component == null || listener == null) {
			return;
		}
		component.addKeyListener(listener);
		if (component instanceof Container) {
			Container container = (Container)component;
			for (Component child : container.getComponents()) {
				addHotKeyListener(child, listener);
			}
		}
	}
}
