/*
 * Path-only scan entry that visitors handle through their ScanNodeEnd overload. It carries no
 * times or metadata, and its equality and hashing depend on the path alone.
 */
package com.jalvelio.scan;

import com.jalvelio.common.TreePath;
import com.jalvelio.common.extra.ExtraMap;

import static com.google.common.base.Preconditions.checkNotNull;

public class ScanNodeEnd implements ScanEntry {
    /**
     * The only state; a null path is rejected with NullPointerException.
     */
    private final TreePath path;

    public ScanNodeEnd(TreePath path) {
        checkNotNull(path, "path");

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

    /**
     * Always throws UnsupportedOperationException, so code that calls getExtra on arbitrary scan
     * entries must first exclude this kind, for example with a visitor.
     */
    @Override
    public ExtraMap getExtra() {
        throw new UnsupportedOperationException("extra not supported for node end");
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

    /**
     * Two ends are equal exactly when their paths are equal, which keeps equals consistent with
     * hashCode returning the path's hash.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        ScanNodeEnd that = (ScanNodeEnd) o;

        if (!path.equals(that.path)) return false;
        return true;
    }

    @Override
    public int hashCode() {
        return path.hashCode();
    }

    @Override
    public String toString() {
        return "ScanNodeEnd{" +
                "path=" + path +
                '}';
    }
}
