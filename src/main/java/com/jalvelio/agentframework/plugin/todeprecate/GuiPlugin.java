package com.jalvelio.agentframework.plugin.todeprecate;

import com.jalvelio.agentframework.plugin.Plugin;
import com.jalvelio.agentframework.plugin.PluginException;

import java.util.List;

import javax.swing.Action;
import javax.swing.JFrame;
import javax.swing.JTabbedPane;
import javax.swing.JToolBar;

/**
 * A plug-in that adds to the desktop window: menus, tool bar actions and tabs.
 */
public interface GuiPlugin extends Plugin {
    void initGUI(JFrame parent, JToolBar toolBar, JTabbedPane tabs) throws PluginException;

    /** Actions for the tool bar; null for none. */
    List<Action> getToolBarActions();
}
