package com.jalvelio.util.gui;

import java.awt.Component;
import java.awt.Container;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JMenu;

/**
 * Walks the components inside a container, parents before their children.
 */
public final class GuiComponentTree {
    private GuiComponentTree() {
    }

    /** Every component below the parent (menus included), not the parent itself. */
    public static Iterable<Component> createComponentItr(Container parent) {
        List<Component> result = new ArrayList<>();
        collect(parent, result, false);
        return result;
    }

    /** The components below the parent that have a name. */
    public static Iterable<Component> createNamedComponentItr(Container parent) {
        List<Component> result = new ArrayList<>();
        collect(parent, result, true);
        return result;
    }

    private static void collect(Container parent, List<Component> result, boolean namedOnly) {
        Component[] children = parent instanceof JMenu ? ((JMenu) parent).getMenuComponents() : parent.getComponents();
        for (Component c : children) {
            if (!namedOnly || c.getName() != null) {
                result.add(c);
            }
            if (c instanceof Container) {
                collect((Container) c, result, namedOnly);
            }
        }
    }
}
