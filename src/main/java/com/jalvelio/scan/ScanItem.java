/*
 * Immutable scan entry for an item, holding its tree path, physical path string, change and
 * last-modified times, size and extra metadata. The constructor rejects a null path, physical path
 * or extra and a negative size, so each getter simply returns the stored value. Each accept
 * overload calls the visitor's ScanItem overload, and equals and hashCode cover all six fields.
 */
package com.jalvelio.scan;

import com.jalvelio.common.TreePath;
import com.jalvelio.common.extra.ExtraMap;

import static com.google.common.base.Preconditions.checkArgument;
import static com.google.common.base.Preconditions.checkNotNull;

public class ScanItem implements ScanCommonEntry  {

    private final TreePath path;
    private final String physicalPath;
    private final long changeTime;
    private final long lastModified;
    /**
     * Never negative, because the constructor throws IllegalArgumentException for a size below
     * zero; zero is allowed.
     */
    private final long size;
    private final ExtraMap extra;

    /**
     * Times are stored as given with no range check. A null path, physicalPath or extra raises
     * NullPointerException with the argument name as its message.
     */
    public ScanItem(TreePath path, String physicalPath, long changeTime, long lastModified, long size, ExtraMap extra) {
        checkNotNull(path, "path");
        checkNotNull(physicalPath, "physicalPath");
        checkNotNull(extra, "extra");
        checkArgument(size >= 0, "size must be non-negative");

        this.path = path;
        this.physicalPath = physicalPath;
        this.changeTime = changeTime;
        this.lastModified = lastModified;
        this.size = size;
        this.extra = extra;
    }

    @Override
    public String getName() {
        // The name comes from the tree path, not from physicalPath.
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

    public long getSize() {
        return size;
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
     * Requires an exact class match, so a subclass instance never equals a ScanItem, and then
     * compares all six fields.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        ScanItem scanItem = (ScanItem) o;

        if (changeTime != scanItem.changeTime) return false;
        if (lastModified != scanItem.lastModified) return false;
        if (size != scanItem.size) return false;
        if (!path.equals(scanItem.path)) return false;
        if (!physicalPath.equals(scanItem.physicalPath)) return false;
        return extra.equals(scanItem.extra);

    }

    /**
     * Folds each long into an int by XOR-ing its high and low halves. For example, changeTime
     * 0x100000001 gives 0x100000001 ^ 0x1 = 0x100000000, which casts to 0. Uses the same fields as
     * equals, so equal items hash alike.
     */
    @Override
    public int hashCode() {
        int result = path.hashCode();
        result = 31 * result + physicalPath.hashCode();
        result = 31 * result + (int) (changeTime ^ (changeTime >>> 32));
        result = 31 * result + (int) (lastModified ^ (lastModified >>> 32));
        result = 31 * result + (int) (size ^ (size >>> 32));
        result = 31 * result + extra.hashCode();
        return result;
    }

    @Override
    public String toString() {
        return "ScanItem{" +
                "path=" + path +
                ", physicalPath='" + physicalPath + '\'' +
                ", changeTime=" + changeTime +
                ", lastModified=" + lastModified +
                ", size=" + size +
                ", extra=" + extra +
                '}';
    }

}
