/*
 * Finds the window that holds a component, crossing from a parentless popup menu to the component
 * that invoked it.
 */
package com.jalvelio.ui;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;

import javax.swing.JPopupMenu;

public class UiUtilities {

    public static Window getWindowAncestor(Component c) {
        // The walk starts at the parent, so c itself is never returned, and null comes back when
        // no Window is reached.
        for (Component p = getParent(c); p != null; p = getParent(p)) {
            if (p instanceof Window) return (Window) p;
        }
        return null;
    }

    private static Component getParent(Component c) {
        Container p = c.getParent();
        if (p == null && c instanceof JPopupMenu) {
            return ((JPopupMenu) c).getInvoker();
        }
        return p;
    }
}
