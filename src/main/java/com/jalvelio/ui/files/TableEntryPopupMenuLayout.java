/*
 * Builds the right-click menu for one table entry, with one visit method for folder-like nodes and
 * one for plain items, reached through the entry's accept call. Each visit creates fresh menu
 * items and wires their listeners to the shared controller. It then enables or disables them from
 * the busy flag and the entry's rule, marks the active user rule with an icon, and appends
 * everything to the injected popup. Items are only appended, so anything the popup already holds
 * stays in front of them.
 */
package com.jalvelio.ui.files;

import com.jalvelio.common.StringResource;
import com.jalvelio.ui.UiBusyProperty;
import com.jalvelio.ui.images.UiImage;
import com.jalvelio.ui.images.UiImages;
import com.jalvelio.ui.model.TreeUiRule;

import java.util.Collections;

import javax.swing.ImageIcon;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;

class TableEntryPopupMenuLayout implements FilesUiTableEntryVisitor {
    private final StringResource strRes;
    private final UiImages uiImages;
    private final JPopupMenu popup;
    private final UiBusyProperty busy;
    private final FilesUiTableActionsController controller;

    TableEntryPopupMenuLayout(final StringResource strRes, final UiImages uiImages, final JPopupMenu popup, final UiBusyProperty busy,
                              final FilesUiTableActionsController controller) {
        this.strRes = strRes;
        this.uiImages = uiImages;
        this.popup = popup;
        this.busy = busy;
        this.controller = controller;
    }

    // the filters menu is left empty here, so it is never shown
    JMenu createFiltersMenu(final FilesUiNode node, final boolean overruled) {
        return new JMenu();
    }

    /**
     * The single-entry menus show the user's rule with a coloured icon rather than the check box
     * tick; green marks an include.
     */
    void showIncluded(final JMenuItem item) {
        final ImageIcon icon = uiImages.getIcon(UiImage.CHECK_GREEN);
        item.setIcon(icon);
    }

    /**
     * A red icon marks a user exclude on the exclude entry.
     */
    void showExcluded(final JMenuItem item) {
        final ImageIcon icon = uiImages.getIcon(UiImage.CHECK_RED);
        item.setIcon(icon);
    }

    void showSelected(final JMenuItem item) {
        final ImageIcon icon = uiImages.getIcon(UiImage.CHECK_BLACK);
        item.setIcon(icon);
    }

    /**
     * The submenu joins the popup only when the controller supports filters and the submenu holds
     * at least one entry.
     */
    private boolean isFilterMenuPopulated(final JMenu filters) {
        return controller.isFiltersSupported() && filters.getMenuComponentCount() > 0;
    }

    @Override
    public void visit(final FilesUiNode node) {
        final TreeUiRule rule = node.getRule();

        final JCheckBoxMenuItem include = new JCheckBoxMenuItem(strRes.getString("ui.include"));

        final JCheckBoxMenuItem exclude = new JCheckBoxMenuItem(strRes.getString("ui.exclude"));

        final JMenu filters = createFiltersMenu(node, rule.isOverruled());

        final JMenuItem clear = new JMenuItem(strRes.getString("ui.clear"));

        final JMenuItem refresh = new JMenuItem(strRes.getString("ui.refresh"));
        final JMenuItem forget = new JMenuItem(strRes.getString("ui.forget"));
        final JMenuItem edit = new JMenuItem(strRes.getString("ui.edit"));

        // The entry toggles. If the rule is already a user include, clicking removes that rule;
        // otherwise it adds an include. The rule is queried at click time, not when the menu was
        // built.
        include.addActionListener(
                e -> {
                    if (rule.isUserIncluded()) {
                        controller.remove(Collections.singletonList(node));
                    } else {
                        controller.include(Collections.singletonList(node));
                    }
                });

        // Mirrors include: a second click on an active user exclude removes the rule instead of
        // excluding again.
        exclude.addActionListener(
                e -> {
                    if (rule.isUserExcluded()) {
                        controller.remove(Collections.singletonList(node));
                    } else {
                        controller.exclude(Collections.singletonList(node));
                    }
                });

        clear.addActionListener(e -> controller.clear(Collections.singletonList(node)));
        forget.addActionListener(e -> controller.forget(Collections.singletonList(node)));

        refresh.addActionListener(e -> controller.refresh(node));
        edit.addActionListener(e -> controller.editNetworkVolume(node));

        // Stays false while busy, which also keeps the forget entry out of the popup at the end of
        // this method.
        boolean mayForgetAny = false;
        if (busy.get()) {
            include.setEnabled(false);
            exclude.setEnabled(false);
            clear.setEnabled(false);
            refresh.setEnabled(false);
            forget.setEnabled(false);
        } else {
            // An overruled rule locks include, exclude and clear, but refresh and forget still
            // follow their own checks.
            if (rule.isOverruled()) {
                include.setEnabled(false);
                exclude.setEnabled(false);
                clear.setEnabled(false);
            }
            // The controller is asked about a one-element list, the same form the action listeners
            // pass.
            mayForgetAny = controller.mayForget(Collections.singletonList(node));
            forget.setEnabled(mayForgetAny);
        }

        if (rule.isUserIncluded()) {
            showIncluded(include);
        }
        if (rule.isUserExcluded()) {
            showExcluded(exclude);
        }

        popup.add(include);
        popup.add(exclude);
        if (isFilterMenuPopulated(filters)) {
            popup.add(filters);
        }
        // Clear always sits below a separator, after include, exclude and the optional filters
        // submenu.
        popup.addSeparator();
        popup.add(clear);

        // special items
        if (controller.isRefreshSupported()) {
            popup.addSeparator();
            popup.add(refresh);
        }
        final FilesUiNode.Type type = node.getType();
        // Edit appears only for network nodes and only if the controller supports editing.
        if (type.equals(FilesUiNode.Type.NETWORK) && controller.isEditSupported()) {
            popup.addSeparator();
            popup.add(edit);
        }
        // Forget needs both controller support and a positive mayForget answer. When busy, that
        // answer was never requested, so forget is left out rather than shown disabled.
        if (controller.isForgetSupported() && mayForgetAny) {
            popup.add(forget);
        }
    }

    @Override
    public void visit(final FilesUiItem item) {
        final JCheckBoxMenuItem include = new JCheckBoxMenuItem(strRes.getString("ui.include"));
        final JCheckBoxMenuItem exclude = new JCheckBoxMenuItem(strRes.getString("ui.exclude"));
        final JMenuItem clear = new JMenuItem(strRes.getString("ui.clear"));
        final JMenuItem forget = new JMenuItem(strRes.getString("ui.forget"));

        final TreeUiRule rule = item.getRule();

        include.addActionListener(
                e -> {
                    if (rule.isUserIncluded()) {
                        controller.remove(Collections.singletonList(item));
                    } else {
                        controller.include(Collections.singletonList(item));
                    }
                });
        exclude.addActionListener(
                e -> {
                    if (rule.isUserExcluded()) {
                        controller.remove(Collections.singletonList(item));
                    } else {
                        controller.exclude(Collections.singletonList(item));
                    }
                });
        // For a single item, clear goes through remove, the same call that unticks an include or
        // exclude.
        clear.addActionListener(e -> controller.remove(Collections.singletonList(item)));
        forget.addActionListener(e -> controller.forget(Collections.singletonList(item)));

        boolean mayForgetAny = false;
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
            mayForgetAny = controller.mayForget(Collections.singletonList(item));
            forget.setEnabled(mayForgetAny);
        }

        if (rule.isUserIncluded()) {
            showIncluded(include);
        }
        if (rule.isUserExcluded()) {
            showExcluded(exclude);
        }

        popup.add(include);
        popup.add(exclude);
        popup.add(clear);
        // Unlike the node menu, forget here gets its own separator before it.
        if (controller.isForgetSupported() && mayForgetAny) {
            popup.addSeparator();
            popup.add(forget);
        }
    }

}
