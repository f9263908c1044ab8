package com.jalvelio.ui;

import java.awt.Cursor;

import javax.swing.JComponent;

/**
 * Whether a view is waiting on the service. While busy the view shows the wait cursor, and menus
 * disable their actions.
 */
public class UiBusyProperty {

    private final UiPreconditions uiPreconditions;
    private final JComponent component;
    private boolean busy;

    public UiBusyProperty(UiPreconditions uiPreconditions, JComponent component) {
        this.uiPreconditions = uiPreconditions;
        this.component = component;
    }

    public boolean get() {
        uiPreconditions.checkUiThread();
        return busy;
    }

    public void set(boolean busy) {
        uiPreconditions.checkUiThread();
        this.busy = busy;
        component.setCursor(busy ? Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR) : null);
    }
}
