/*
 * A dump entry for one item at a tree path, equal to another only by path; accept sends it to the
 * visitor's item overload, so visitors tell items from nodes without casts.
 */
package com.jalvelio.common.dump;

import com.jalvelio.common.TreePath;

public class DumpItem implements DumpEntry {
    private final TreePath path;

    public DumpItem(TreePath path) {
        this.path = path;
    }

    public TreePath getPath() {
        return path;
    }

    @Override
    public void accept(DumpEntryVisitor visitor) {
        visitor.visit(this);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Comparing exact classes keeps an item from ever equalling a node or subclass with the
        // same path.
        if (o == null || getClass() != o.getClass()) return false;
        DumpItem dumpItem = (DumpItem) o;
        return path != null ? path.equals(dumpItem.path) : dumpItem.path == null;
    }

    @Override
    public int hashCode() {
        return path != null ? path.hashCode() : 0;
    }
}
