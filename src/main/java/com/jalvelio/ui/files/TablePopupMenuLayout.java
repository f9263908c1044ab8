/*
 * Fills the table's popup menu for the current selection. An empty selection adds nothing, and one
 * entry is handed to TableEntryPopupMenuLayout through the visitor. Two or more entries get a
 * shared menu of include, exclude, clear and forget. For that shared menu, calculateModelState
 * first walks every entry to fold their rules and forget answers into a ModelState, and the menu
 * builder then reads only those summary flags.
 */
package com.jalvelio.ui.files;

import com.jalvelio.common.StringResource;
import com.jalvelio.ui.UiBusyProperty;
import com.jalvelio.ui.model.TreeUiRule;

import java.util.Collections;
import java.util.List;

import javax.swing.JCheckBoxMenuItem;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;

class TablePopupMenuLayout {
    private final StringResource strRes;
    private final UiBusyProperty busy;
    private final FilesUiTableActionsController controller;
    private final JPopupMenu popup;
    private final TableEntryPopupMenuLayout entryLayout;

    TablePopupMenuLayout(final StringResource strRes, final UiBusyProperty busy, final FilesUiTableActionsController controller,
                         final JPopupMenu popup, final TableEntryPopupMenuLayout entryLayout) {
        this.strRes = strRes;
        this.busy = busy;
        this.controller = controller;
        this.popup = popup;
        this.entryLayout = entryLayout;
    }

    void generate(final List<FilesUiTableEntry> entries) {
        if (entries.isEmpty()) {
            return;
        }
        // The loop runs once; accept picks the node or item menu for the single entry.
        if (entries.size() == 1) {
            for (final FilesUiTableEntry e : entries) {
                e.accept(entryLayout);
            }
            return;
        }
        final ModelState state = calculateModelState(entries);
        generate(state, entries);
    }

    private void generate(final ModelState state, final List<FilesUiTableEntry> entries) {
        final JCheckBoxMenuItem include = new JCheckBoxMenuItem(strRes.getString("ui.include"));
        final JCheckBoxMenuItem exclude = new JCheckBoxMenuItem(strRes.getString("ui.exclude"));
        final JMenuItem clear = new JMenuItem(strRes.getString("ui.clear"));
        final JMenuItem forget = new JMenuItem(strRes.getString("ui.forget"));

        // Swing flips the check box before firing the action, so isSelected gives the state after
        // the click. With every entry included, the box starts ticked, a click unticks it, and
        // remove runs on all entries.
        include.addActionListener(
                e -> {
                    if (include.isSelected()) {
                        controller.include(entries);
                    } else {
                        controller.remove(entries);
                    }
                });
        exclude.addActionListener(
                e -> {
                    if (exclude.isSelected()) {
                        controller.exclude(entries);
                    } else {
                        controller.remove(entries);
                    }
                });
        clear.addActionListener(e -> controller.clear(entries));
        forget.addActionListener(e -> controller.forget(entries));

        // The forget flags were computed before this busy check, so a busy popup can still show
        // forget, only disabled, unlike the single-entry menus.
        if (busy.get()) {
            include.setEnabled(false);
            exclude.setEnabled(false);
            clear.setEnabled(false);
            forget.setEnabled(false);
        } else {
            if (state.isAnyOverruled()) {
                include.setEnabled(false);
                exclude.setEnabled(false);
                clear.setEnabled(false);
            }
            // Forget is enabled only if every entry may be forgotten, yet it is added if any may
            // be. With answers true, false, true, it appears greyed out.
            forget.setEnabled(state.isMayForgetAll());
        }

        // The tick reflects agreement across the whole selection; a mix of included and
        // not-included entries leaves it clear.
        include.setSelected(state.isAllIncluded());
        exclude.setSelected(state.isAllExcluded());

        popup.add(include);
        popup.add(exclude);
        popup.add(clear);
        if (controller.isForgetSupported() && state.isMayForgetAny()) {
            popup.addSeparator();
            popup.add(forget);
        }
    }

    private ModelState calculateModelState(final List<FilesUiTableEntry> entries) {
        final ModelState.Builder builder = new ModelState.Builder();
        for (final FilesUiTableEntry entry : entries) {
            // An anonymous visitor sends each entry to the builder method for its kind and records
            // the controller's per-entry forget answer.
            entry.accept(new FilesUiTableEntryVisitor() {
                @Override
                public void visit(final FilesUiItem item) {
                    builder.item(item);
                    builder.mayForget(controller.mayForget(Collections.singletonList(item)));
                }

                @Override
                public void visit(final FilesUiNode node) {
                    builder.node(node);
                    builder.mayForget(controller.mayForget(Collections.singletonList(node)));
                }
            });
        }
        return builder.build();
    }

    /**
     * Immutable summary of a multi-entry selection, produced only by its Builder.
     */
    private static class ModelState {
        private final boolean allIncluded;
        private final boolean allExcluded;
        private final boolean mayForgetAll;
        private final boolean mayForgetAny;
        private final boolean anyOverruled;

        ModelState(final boolean allIncluded, final boolean allExcluded, final boolean mayForgetAll, final boolean mayForgetAny,
                   final boolean anyOverruled) {
            this.allIncluded = allIncluded;
            this.allExcluded = allExcluded;
            this.mayForgetAll = mayForgetAll;
            this.mayForgetAny = mayForgetAny;
            this.anyOverruled = anyOverruled;
        }

        boolean isAllIncluded() {
            return allIncluded;
        }

        boolean isAllExcluded() {
            return allExcluded;
        }

        boolean isMayForgetAll() {
            return mayForgetAll;
        }

        boolean isMayForgetAny() {
            return mayForgetAny;
        }

        boolean isAnyOverruled() {
            return anyOverruled;
        }

        /**
         * Starts from the neutral value of each fold: true for the all-flags combined with AND,
         * false for the any-flags combined with OR. A single entry therefore gives its own values
         * back.
         */
        static class Builder {
            boolean allIncluded = true;
            boolean allExcluded = true;
            boolean mayForgetAll = true;
            boolean mayForgetAny = false;
            boolean anyOverruled = false;

            void included(final boolean included) {
                allIncluded &= included;
            }

            void excluded(final boolean excluded) {
                allExcluded &= excluded;
            }

            void overruled(final boolean overruled) {
                anyOverruled |= overruled;
            }

            public void item(final FilesUiItem item) {
                final TreeUiRule rule = item.getRule();
                included(rule.isUserIncluded());
                excluded(rule.isUserExcluded());
                overruled(rule.isOverruled());
            }

            /**
             * Reads the same three rule flags as item; only the entry type differs.
             */
            public void node(final FilesUiNode node) {
                final TreeUiRule rule = node.getRule();
                included(rule.isUserIncluded());
                excluded(rule.isUserExcluded());
                overruled(rule.isOverruled());
            }

            /**
             * Both forget flags come from the same answers: false then true gives mayForgetAll
             * false and mayForgetAny true.
             */
            void mayForget(final boolean mayForget) {
                mayForgetAll &= mayForget;
                mayForgetAny |= mayForget;
            }

            ModelState build() {
                return new ModelState(allIncluded, allExcluded, mayForgetAll, mayForgetAny, anyOverruled);
            }
        }
    }

}
