package com.jalvelio.selection;

import com.jalvelio.common.TreePath;

/**
 * Edits the rules of one layer.
 */
public interface StandardSelectionEditor {
    void includeNode(TreePath path);

    void excludeNode(TreePath path);

    /** Removes the node's own rule. */
    void removeNode(TreePath path);

    void includeNode(TreePath path, ItemFilter filter);

    void excludeNode(TreePath path, ItemFilter filter);

    /** Removes a filter set on the node. */
    void removeNode(TreePath path, ItemFilter filter);

    /** Removes every rule on the node and below it. */
    void clearNode(TreePath path);

    void includeItem(TreePath path);

    void excludeItem(TreePath path);

    void removeItem(TreePath path);

    void excludeGlobal(Filter filter);

    /** Removes every path-based rule of the layer; its global filters stay. */
    void clearLocal();
}
