/*
 * Base of inclusion entries: holds a required path and passes itself to visitors. Equality needs
 * the exact same class and an equal path, so an item and a node with the same path are not equal,
 * while hashCode uses only the path.
 */
package com.jalvelio.selection;

import com.jalvelio.common.TreePath;
import com.google.common.base.Preconditions;

public abstract class InclusionEntry {
    private final TreePath path;

    InclusionEntry(TreePath path) {
        this.path = Preconditions.checkNotNull(path, "path");
    }

    public TreePath getPath() {
        return path;
    }

    public abstract void accept(InclusionEntryVisitor visitor);

    public abstract boolean accept(InclusionEntryBooleanResultVisitor visitor);

    @Override
    public boolean equals(Object o) {
        return o != null && o.getClass() == getClass() && path.equals(((InclusionEntry) o).path);
    }

    @Override
    public int hashCode() {
        return path.hashCode();
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "{" + path + '}';
    }
}
