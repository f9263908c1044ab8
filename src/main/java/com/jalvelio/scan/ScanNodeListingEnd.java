/*
 * Marker entry that closes the listing of the node at a path and holds only that path. accept
 * routes it to the matching visitor overload, and equals and hashCode depend on the path alone.
 */
package com.jalvelio.scan;

import com.jalvelio.common.TreePath;
import com.jalvelio.common.extra.ExtraMap;
import com.google.common.base.Preconditions;

public class ScanNodeListingEnd implements ScanEntry {
    private final TreePath path;

    /**
     * A null path is rejected with NullPointerException.
     */
    public ScanNodeListingEnd(TreePath path) {
        Preconditions.checkNotNull(path, "path");
        this.path = path;
    }

    @Override
    public String getName() {
        return path.getName();
    }

    @Override
    public TreePath getPath() {
        return path;
    }

    @Override
    public ExtraMap getExtra() {
        // The end marker carries no extra data, so code that reads getExtra from every entry must
        // skip this type or it gets UnsupportedOperationException.
        throw new UnsupportedOperationException("extra not supported for node listing end");
    }

    @Override
    public void accept(ScanEntryVisitor visitor) {
        visitor.visit(this);
    }

    @Override
    public int accept(IntegerScanEntryVisitor visitor) {
        return visitor.visit(this);
    }

    @Override
    public long accept(LongScanEntryVisitor visitor) {
        return visitor.visit(this);
    }

    @Override
    public boolean accept(BooleanScanEntryVisitor visitor) {
        return visitor.visit(this);
    }

    @Override
    public <T> T accept(ObjectScanEntryVisitor<T> visitor) {
        return visitor.visit(this);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        ScanNodeListingEnd that = (ScanNodeListingEnd) o;

        // Any two end markers for equal paths are equal, whichever node listing produced them.
        if (!path.equals(that.path)) return false;

        return true;
    }

    @Override
    public int hashCode() {
        return path.hashCode();
    }

    @Override
    public String toString() {
        return "ScanNodeListingEnd{" +
              "path=" + path +
              '}';
    }
}
