package com.jalvelio.util.gui;

import com.jalvelio.util.gui.xuml.XumlInterpreter;

/**
 * Gives the desktop user interface its shared helpers.
 */
public final class GuiFactory {
    private GuiFactory() {
    }

    /** The interpreter that reads and writes form values. */
    public static XumlInterpreter getGUIInterpreter() {
        return XumlInterpreter.getInstance();
    }
}
