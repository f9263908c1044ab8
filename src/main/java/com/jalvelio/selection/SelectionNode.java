/*
 * Holds a folder to test against a selection, identified by its path alone; equality and hash
 * delegate to the path, so two instances for one path are interchangeable as map keys.
 */
package com.jalvelio.selection;

import com.jalvelio.common.TreePath;
import com.google.common.base.Preconditions;

public final class SelectionNode {
    private final TreePath path;

    public SelectionNode(TreePath path) {
        this.path = Preconditions.checkNotNull(path, "path");
    }

    public TreePath getPath() {
        return path;
    }

    public String getName() {
        return path.getName();
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof SelectionNode && path.equals(((SelectionNode) o).path);
    }

    @Override
    public int hashCode() {
        return path.hashCode();
    }

    @Override
    public String toString() {
        return "SelectionNode{" + path + '}';
    }
}
