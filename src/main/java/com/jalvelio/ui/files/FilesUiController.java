package com.jalvelio.ui.files;

import com.jalvelio.selection.ItemNameFilter;

/**
 * Controller for the files view: expands and collapses entries, changes their selection rules and
 * picks the detail view.
 */
public interface FilesUiController extends FilesUiTableController, FilesUiTreeActionsController {

    /**
     * The menu is shown at (x, y) for the given entry.
     */
    void showTreeContextMenu(int x, int y, FilesUiTreeEntry entry);

    void setView(FilesUiView view);

    void init(FilesUiContainer container);

    void refresh(FilesUiTreeEntry entry);

    void expand(FilesUiComputer computer);

    void collapse(FilesUiComputer computer);

    void expand(FilesUiNetwork network);

    void collapse(FilesUiNetwork network);

    void include(FilesUiNode node);

    /**
     * The overloads that take an ItemNameFilter apply the action with that filter.
     */
    void include(FilesUiNode node, ItemNameFilter filter);

    void exclude(FilesUiNode node);

    void exclude(FilesUiNode node, ItemNameFilter filter);

    void remove(FilesUiNode node);

    void remove(FilesUiNode node, ItemNameFilter filter);

    void clear(FilesUiNode node);

    void forget(FilesUiNode node);

    void expand(FilesUiNode node);

    void collapse(FilesUiNode node);

    void include(FilesUiItem item);

    void exclude(FilesUiItem item);

    void remove(FilesUiItem item);

    void forget(FilesUiItem item);

    /**
     * Select computer.
     *
     * @param computer to select.
     * @return detail view enum.
     */
    FilesUiDetail select(FilesUiComputer computer);

    /**
     * Select network.
     *
     * @param network to select.
     * @return detail view enum.
     */
    FilesUiDetail select(FilesUiNetwork network);

    /**
     * Select node.
     *
     * @param node to select.
     * @return detail view enum.
     */
    FilesUiDetail select(FilesUiNode node);
}
