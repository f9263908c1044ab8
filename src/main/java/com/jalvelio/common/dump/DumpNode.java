/*
 * A dump entry for a node at a tree path, compared by path alone; accept calls the visitor's node
 * overload, giving double dispatch between items and nodes.
 */
package com.jalvelio.common.dump;

import com.jalvelio.common.TreePath;

public class DumpNode implements DumpEntry {
    private final TreePath path;

    public DumpNode(TreePath path) {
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
        // Exact class comparison means a node and an item sharing a path are never equal.
        if (o == null || getClass() != o.getClass()) return false;
        DumpNode dumpNode = (DumpNode) o;
        return path != null ? path.equals(dumpNode.path) : dumpNode.path == null;
    }

    @Override
    public int hashCode() {
        return path != null ? path.hashCode() : 0;
    }
}
