/*
 * Fills a popup menu with include, exclude, clear and forget items for one tree entry. Each item
 * is wired to the controller, and its enabled and checked state comes from the entry's rule and
 * the busy flag.
 */
package com.jalvelio.ui.exchange;

import com.jalvelio.common.StringResource;
import com.jalvelio.ui.UiBusyProperty;
import com.jalvelio.ui.model.TreeUiRule;

import javax.swing.JCheckBoxMenuItem;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;

class ExchangeUiPopupMenuLayout {
    private final StringResource strRes;
    private final JPopupMenu popupMenu;
    private final ExchangeUiController controller;
    private final UiBusyProperty busy;

    ExchangeUiPopupMenuLayout(
            StringResource strRes,
            JPopupMenu popupMenu,
            UiBusyProperty busy,
            ExchangeUiController controller) {
        this.strRes = strRes;
        this.popupMenu = popupMenu;
        this.busy = busy;
        this.controller = controller;
    }

    /**
     * Each call appends new items, so a menu reused without clearing would show them twice.
     */
    public void apply(ExchangeUiTreeEntry entry) {
        JCheckBoxMenuItem include = new JCheckBoxMenuItem(strRes.getString("ui.include"));
        JCheckBoxMenuItem exclude = new JCheckBoxMenuItem(strRes.getString("ui.exclude"));
        JMenuItem clear = new JMenuItem(strRes.getString("ui.clear"));
        JMenuItem forget = new JMenuItem(strRes.getString("ui.forget"));

        include.addActionListener(e -> {
            // Swing toggles the check box before firing, so checking it includes the entry and
            // unchecking it removes the rule.
            if (include.isSelected()) {
                controller.include(entry);
            } else {
                controller.remove(entry);
            }
        });

        exclude.addActionListener(e -> {
            if (exclude.isSelected()) {
                controller.exclude(entry);
            } else {
                controller.remove(entry);
            }
        });

        clear.addActionListener(e -> controller.clear(entry));
        forget.addActionListener(e -> controller.forget(entry));

        TreeUiRule rule = entry.getRule();

        if (busy.get()) {
            include.setEnabled(false);
            exclude.setEnabled(false);
            clear.setEnabled(false);
            forget.setEnabled(false);
        } else {
            // An overruled rule disables the three rule actions but leaves forget to the
            // controller's own check.
            if (rule.isOverruled()) {
                include.setEnabled(false);
                exclude.setEnabled(false);
                clear.setEnabled(false);
            }
            forget.setEnabled(controller.mayForget(entry));
        }

        // setSelected fires no action event, so setting the initial check marks does not call the
        // controller.
        include.setSelected(rule.isUserIncluded());
        exclude.setSelected(rule.isUserExcluded());

        popupMenu.add(include);
        popupMenu.add(exclude);
        if (entry.isClearSupported()) {
            popupMenu.add(clear);
        }
        // Forget appears only when the controller supports it, set off from the rule actions by a
        // separator.
        if (controller.isForgetSupported()) {
            popupMenu.addSeparator();
            popupMenu.add(forget);
        }
    }
}
