/*
 * Holds a file to test against a selection: its path and modification time, with equality and hash
 * over both.
 */
package com.jalvelio.selection;

import com.jalvelio.common.TreePath;
import com.google.common.base.Preconditions;

import java.util.Objects;

/**
 * A file to test against a selection; lastModified is in milliseconds since the epoch.
 */
public final class SelectionItem {
    private final TreePath path;
    /**
     * Compared by ItemTimeFilter against its cutoff.
     */
    private final long lastModified;

    public SelectionItem(TreePath path, long lastModified) {
        // A null path fails here, so getName, equals and hashCode can use path without checks.
        this.path = Preconditions.checkNotNull(path, "path");
        this.lastModified = lastModified;
    }

    public TreePath getPath() {
        return path;
    }

    public String getName() {
        return path.getName();
    }

    public long getLastModified() {
        return lastModified;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof SelectionItem)) {
            return false;
        }
        SelectionItem other = (SelectionItem) o;
        // The same path with another time is a different item, as keys in a set or map.
        return lastModified == other.lastModified && path.equals(other.path);
    }

    @Override
    public int hashCode() {
        return Objects.hash(path, lastModified);
    }

    @Override
    public String toString() {
        return "SelectionItem{" + path + ", " + lastModified + '}';
    }
}
