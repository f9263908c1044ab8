/*
 * Adds a "System State (using NTBackup)" menu item that opens a SystemStateDialog on the host
 * frame, but only when NT backup is supported. initGUI finds the menu named "settingsMenu" on the
 * frame's menu bar. Inside it, it prefers a component named "pluginMenu" and otherwise adds the
 * item to the settings menu itself.
 */
package com.jalvelio.backup5.plugin.ntbackup.gui;

import com.jalvelio.agentframework.plugin.PluginException;
import com.jalvelio.agentframework.plugin.PluginLoadContext;
import com.jalvelio.agentframework.plugin.todeprecate.GuiPlugin;
import com.jalvelio.backup5.plugin.ntbackup.AbstractNtPlugin;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.List;

import javax.swing.Action;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JTabbedPane;
import javax.swing.JToolBar;

import org.apache.log4j.Logger;

public class NtbackupPlugin extends AbstractNtPlugin implements GuiPlugin {

  private static final Logger LOGGER = Logger.getLogger(NtbackupPlugin.class);



  public static final String PLUGIN_ID = "25";

  private JFrame owner;

  public NtbackupPlugin(PluginLoadContext loadContext) {
    super(loadContext.getManifest(), "25");
  }

  public void initGUI(JFrame parent, JToolBar toolBar, JTabbedPane tabs)
      throws PluginException {
    // Unsupported systems get no menu item and no error, and owner stays null.
    if (!isNtSupported() ) {
      return;
    }
    this.owner = parent;
    JMenuBar menuBar = parent.getJMenuBar();
    int cnt = menuBar.getMenuCount();
    JMenu settingsMenu = null;
    // Matches on Component.getName, not the visible label, and the first menu named "settingsMenu"
    // wins.
    for (int i = 0; i < cnt; i++) {
      JMenu menu = menuBar.getMenu(i);
      String name = menu.getName();
      if ( (name != null) && name.equals("settingsMenu")) {
        settingsMenu = menu;
        break;
      }
    }
    // A menu bar without that named menu aborts GUI setup with a PluginException.
    if (settingsMenu == null) {
      throw new PluginException(this, "settings menu not found");
    }
    Component comp = findMenuComponent(settingsMenu, "pluginMenu");
    JMenuItem menuItem = new JMenuItem("System State (using NTBackup)");
    menuItem.setActionCommand("systemStateSettings");
    menuItem.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        // Uses the frame saved in initGUI, so the dialog is parented to the host window.
        SystemStateDialog dialog = new SystemStateDialog(owner);
        dialog.setVisible(true);
      }
    });
    if (comp != null) {
      // The cast requires the "pluginMenu" component to be a JMenu, and it is made visible because
      // the item goes into it.
      JMenu pluginMenu = (JMenu) comp;
      pluginMenu.setVisible(true);
      pluginMenu.add(menuItem);
    }
    else {
      settingsMenu.add(menuItem);
    }
  }

  public List<Action> getToolBarActions() {
    return null;
  }

  /**
   * Scans only the menu's direct components and returns the first whose name equals menuName, or
   * null if none matches, so nested submenus are not searched.
   */
  private Component findMenuComponent(JMenu menu, String menuName) {
    int cnt = menu.getMenuComponentCount();
    for (int i = 0; i < cnt; i++) {
      Component comp = menu.getMenuComponent(i);
      String name = comp.getName();
      if ( (name != null) && name.equals(menuName)) {
        return comp;
      }
    }
    return null;
  }

  public void stop() {
  }

  public void init() throws PluginException {
    if (!isNtSupported() ) {
      LOGGER.debug("NT Backup plugin is not supported for this OS");
    }
  }
}
