/*
 * Builds right-click popup menus by visiting file tree and table entries. A computer or network
 * fills the shared popup with include, clear and refresh items, and a network also gets
 * add-network-volume. createFiltersMenu builds a submenu for a node with one include/exclude/clear
 * group per filter rule. Every item's action forwards to the controller. The rule state read while
 * the menu is built decides which items are marked and which are disabled, and the controller's
 * support checks decide which items are added at all.
 */
package com.jalvelio.ui.files;

import com.jalvelio.common.StringResource;
import com.jalvelio.ui.UiBusyProperty;
import com.jalvelio.ui.images.UiImages;
import com.jalvelio.ui.model.TreeUiFilterState;
import com.jalvelio.ui.model.TreeUiRule;

import java.util.Collections;

import javax.swing.JCheckBoxMenuItem;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;

class FilesEntryPopupMenuLayout extends TableEntryPopupMenuLayout
    implements FilesUiTreeEntryVisitor, FilesUiTableEntryVisitor {

  private final StringResource strRes;

  /**
   * The menu being filled; the visit methods only append to it and never clear it.
   */
  private final JPopupMenu popup;

  private final UiBusyProperty busy;

  private final FilesUiTreeActionsController controller;

  FilesEntryPopupMenuLayout(
      StringResource strRes,
      UiImages uiImages,
      JPopupMenu popup,
      UiBusyProperty busy,
      FilesUiTreeActionsController controller) {
    super(strRes, uiImages, popup, busy, controller);
    this.strRes = strRes;
    this.popup = popup;
    this.busy = busy;
    this.controller = controller;
  }

  @Override
  public void visit(FilesUiComputer computer) {
    JCheckBoxMenuItem include = new JCheckBoxMenuItem(strRes.getString("ui.include"));
    JMenuItem clear = new JMenuItem(strRes.getString("ui.clear"));
    JMenuItem refresh = new JMenuItem(strRes.getString("ui.refresh"));
    TreeUiRule rule = computer.getRule();
    // The checkbox toggles: a user-included computer is removed, otherwise it is included. The
    // rule object is captured when the menu is built, but isUserIncluded is read again on each
    // click.
    include.addActionListener(
        e -> {
          if (rule.isUserIncluded()) {
            controller.remove(computer);
          } else {
            controller.include(computer);
          }
        });
    clear.addActionListener(e -> controller.clear(computer));
    refresh.addActionListener(e -> controller.refresh(computer));
    // Busy disables all three items. Otherwise an overruled rule disables include and clear but
    // leaves refresh usable.
    if (busy.get()) {
      include.setEnabled(false);
      clear.setEnabled(false);
      refresh.setEnabled(false);
    } else {
      if (rule.isOverruled()) {
        include.setEnabled(false);
        clear.setEnabled(false);
      }
    }
    if (rule.isUserIncluded()) {
      showIncluded(include);
    }
    // Include is added only when the controller supports it for this computer. Clear is always
    // added, and refresh comes after a separator only when refresh is supported.
    if (controller.isIncludeSupported(computer)) {
      popup.add(include);
    }
    popup.add(clear);
    if (controller.isRefreshSupported()) {
      popup.addSeparator();
      popup.add(refresh);
    }
  }

  @Override
  public void visit(FilesUiNetwork network) {
    JCheckBoxMenuItem include = new JCheckBoxMenuItem(strRes.getString("ui.include"));
    JMenuItem addNetworkVolume =
        new JMenuItem(strRes.getString("ui.add.network.volume.action.add"));
    JMenuItem clear = new JMenuItem(strRes.getString("ui.clear"));
    JMenuItem refresh = new JMenuItem(strRes.getString("ui.refresh"));
    TreeUiRule rule = network.getRule();
    include.addActionListener(
        e -> {
          if (rule.isUserIncluded()) {
            controller.remove(network);
          } else {
            controller.include(network);
          }
        });
    addNetworkVolume.addActionListener(e -> controller.addNetworkVolume(network));
    clear.addActionListener(e -> controller.clear(network));
    refresh.addActionListener(e -> controller.refresh(network));
    // Same rules as for a computer; add-network-volume is disabled only while busy, never by an
    // overruled rule.
    if (busy.get()) {
      include.setEnabled(false);
      addNetworkVolume.setEnabled(false);
      clear.setEnabled(false);
      refresh.setEnabled(false);
    } else {
      if (rule.isOverruled()) {
        include.setEnabled(false);
        clear.setEnabled(false);
      }
    }
    if (rule.isUserIncluded()) {
      showIncluded(include);
    }
    // Each optional group is followed by a separator, so clear always sits after them, ahead of
    // the optional refresh group.
    if (controller.isIncludeSupported(network)) {
      popup.add(include);
      popup.addSeparator();
    }
    if (controller.isNetworkVolumeManagementSupported()) {
      popup.add(addNetworkVolume);
      popup.addSeparator();
    }
    popup.add(clear);
    if (controller.isRefreshSupported()) {
      popup.addSeparator();
      popup.add(refresh);
    }
  }

  /**
   * Builds the submenu for one filter rule, titled with the rule's name text. Include and exclude
   * toggle in the same way as the computer checkbox. Clear makes the same remove call that
   * untoggling uses, always for this node alone.
   */
  private JMenu createFilter(FilesUiNode node, boolean overruled, TreeUiFilterState rule) {
    JCheckBoxMenuItem include = new JCheckBoxMenuItem(strRes.getString("ui.include"));
    JCheckBoxMenuItem exclude = new JCheckBoxMenuItem(strRes.getString("ui.exclude"));
    JMenuItem clear = new JMenuItem(strRes.getString("ui.clear"));
    include.addActionListener(
        e -> {
          if (rule.isUserIncluded()) {
            controller.remove(rule.getFilter(), Collections.singletonList(node));
          } else {
            controller.include(rule.getFilter(), Collections.singletonList(node));
          }
        });
    exclude.addActionListener(
        e -> {
          if (rule.isUserExcluded()) {
            controller.remove(rule.getFilter(), Collections.singletonList(node));
          } else {
            controller.exclude(rule.getFilter(), Collections.singletonList(node));
          }
        });
    clear.addActionListener(
        e -> controller.remove(rule.getFilter(), Collections.singletonList(node)));
    JMenu filter = new JMenu(rule.getName().toText(strRes));
    filter.add(include);
    filter.add(exclude);
    filter.add(clear);
    // INCLUDED marks both the include item and the submenu, and EXCLUDED marks both the exclude
    // item and the submenu. In NONE there is nothing to clear, so clear is disabled, and include
    // and exclude are enabled only when not overruled. Overruled changes nothing in the other two
    // states.
    switch (rule.getState()) {
      case INCLUDED:
        showIncluded(include);
        showIncluded(filter);
        break;
      case EXCLUDED:
        showExcluded(exclude);
        showExcluded(filter);
        break;
      case NONE:
        include.setEnabled(!overruled);
        exclude.setEnabled(!overruled);
        clear.setEnabled(false);
        break;
      default:
        break;
    }
    return filter;
  }

  @Override
  JMenu createFiltersMenu(FilesUiNode node, boolean overruled) {
    JMenu menu = new JMenu(strRes.getString("ui.filters"));
    JMenuItem edit = new JMenuItem(strRes.getString("ui.filters.edit"));
    edit.addActionListener(e -> controller.editFilters());
    // Set to true once any rule's state is not NONE, so the filters menu is marked selected when
    // at least one filter applies; for example, rules NONE then EXCLUDED yield true.
    boolean selected = false;
    for (TreeUiFilterState rule : node.getFilterRules()) {
      menu.add(createFilter(node, overruled, rule));
      selected |= rule.getState() != TreeUiFilterState.State.NONE;
    }
    if (selected) {
      showSelected(menu);
    }
    if (controller.isFilterManagementSupported()) {
      // A separator is added only when filter submenus come before the edit item, so a node
      // without rules gets the edit item alone.
      if (menu.getMenuComponentCount() > 0) {
        menu.addSeparator();
      }
      menu.add(edit);
    }
    return menu;
  }

}
