/*
 * Fills a supplied popup menu for one tree entry with include, exclude, clear and forget items
 * that call the controller. The busy flag, the entry's rule and the controller decide which items
 * are enabled, and the two check boxes mirror the user's own include or exclude rule. Each apply
 * call builds new items and appends them to the menu.
 */
package com.jalvelio.ui.sql;

import com.jalvelio.common.StringResource;
import com.jalvelio.ui.UiBusyProperty;
import com.jalvelio.ui.model.TreeUiRule;

import javax.swing.JCheckBoxMenuItem;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;

class SqlUiPopupMenuLayout {

  private final StringResource strRes;
  private final JPopupMenu popupMenu;

  private final SqlUiServerController controller;
  private final UiBusyProperty busy;

  SqlUiPopupMenuLayout(
      StringResource strRes,
      JPopupMenu popupMenu,
      UiBusyProperty busy,
      SqlUiServerController controller) {
    this.strRes = strRes;
    this.popupMenu = popupMenu;
    this.busy = busy;
    this.controller = controller;
  }

  public void apply(final SqlUiTreeEntry entry) {
    JCheckBoxMenuItem include = new JCheckBoxMenuItem(strRes.getString("ui.include"));
    JCheckBoxMenuItem exclude = new JCheckBoxMenuItem(strRes.getString("ui.exclude"));
    JMenuItem clear = new JMenuItem(strRes.getString("ui.clear"));
    JMenuItem forget = new JMenuItem(strRes.getString("ui.forget"));

    include.addActionListener(
        e -> {
          // Checking the box includes the entry; unchecking it removes the rule rather than
          // excluding.
          if (include.isSelected()) {
            controller.include(entry);
          } else {
            controller.remove(entry);
          }
        });

    exclude.addActionListener(
        e -> {
          if (exclude.isSelected()) {
            controller.exclude(entry);
          } else {
            controller.remove(entry);
          }
        });

    clear.addActionListener(e -> controller.clear(entry));
    forget.addActionListener(e -> controller.forget(entry));

    TreeUiRule rule = entry.getRule();
    // While busy, every item is disabled; otherwise an overruled rule disables include, exclude
    // and clear, but forget still depends only on the controller.
    if (busy.get()) {
      include.setEnabled(false);
      exclude.setEnabled(false);
      clear.setEnabled(false);
      forget.setEnabled(false);
    } else {
      if (rule.isOverruled()) {
        include.setEnabled(false);
        exclude.setEnabled(false);
        clear.setEnabled(false);
      }
      forget.setEnabled(controller.mayForget(entry));
    }

    include.setSelected(rule.isUserIncluded());
    exclude.setSelected(rule.isUserExcluded());

    popupMenu.add(include);
    popupMenu.add(exclude);
    // Clear appears only for entries that support it, and forget appears, after a separator, only
    // when the controller supports forgetting.
    if (entry.isClearSupported()) {
      popupMenu.add(clear);
    }
    if (controller.isForgetSupported()) {
      popupMenu.addSeparator();
      popupMenu.add(forget);
    }
  }
}
