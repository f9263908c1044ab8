/*
 * Immutable scan entry for a node, holding a tree path, physical path, change and last-modified
 * times and extra metadata. It is both a common entry and a container entry, and each accept
 * overload calls the visitor's ScanNode overload. Construction rejects a null path, physical path
 * or extra with NullPointerException.
 */
package com.jalvelio.scan;

import com.jalvelio.common.TreePath;
import com.jalvelio.common.extra.ExtraMap;

import static com.google.common.base.Preconditions.checkNotNull;

public class ScanNode implements ScanCommonEntry, ScanContainerEntry {

    private final TreePath path;
    private final String physicalPath;
    private final long changeTime;
    private final long lastModified;
    private final ExtraMap extra;

    /**
     * Times are stored as given, with no range or ordering check between changeTime and
     * lastModified.
     */
    public ScanNode(TreePath path, String physicalPath, long changeTime, long lastModified, ExtraMap extra) {
        checkNotNull(path, "path");
        checkNotNull(physicalPath, "physicalPath");
        checkNotNull(extra, "extra");

        this.path = path;
        this.physicalPath = physicalPath;
        this.changeTime = changeTime;
        this.lastModified = lastModified;
        this.extra = extra;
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
    public String getPhysicalPath() {
        return physicalPath;
    }

    @Override
    public long getChangeTime() {
        return changeTime;
    }

    @Override
    public long getLastModified() {
        return lastModified;
    }

    @Override
    public ExtraMap getExtra() {
        return extra;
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
     * Equality uses only class, path, lastModified and extra, as in ScanItemLink, so nodes that
     * differ only in physicalPath or changeTime compare equal.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        ScanNode scanNode = (ScanNode) o;

        if (lastModified != scanNode.lastModified) return false;
        if (!path.equals(scanNode.path)) return false;
        return extra.equals(scanNode.extra);
    }

    /**
     * Hashes the same three fields as equals. For example, lastModified 0x200000003 folds to
     * 0x200000003 ^ 0x2 = 0x200000001, which casts to int 1.
     */
    @Override
    public int hashCode() {
        int result = path.hashCode();
        result = 31 * result + (int) (lastModified ^ (lastModified >>> 32));
        result = 31 * result + extra.hashCode();
        return result;
    }

    /**
     * Omits physicalPath and changeTime, so two unequal-looking nodes can print the same only if
     * their path, lastModified and extra match.
     */
    @Override
    public String toString() {
        return "ScanNode{" +
                "path=" + getPath() +
                ", lastModified=" + lastModified +
                ", extra=" + extra +
                '}';
    }
}
