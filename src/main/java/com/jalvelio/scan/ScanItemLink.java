/*
 * Immutable scan entry for a link to an item, holding a tree path, physical path, change and
 * last-modified times and extra metadata. As a ScanLink, it dispatches both to the five entry
 * visitor flavours and to ObjectScanLinkVisitor, each time through the ScanItemLink overload. A
 * null path, physical path or extra is rejected at construction.
 */
package com.jalvelio.scan;

import com.jalvelio.common.TreePath;
import com.jalvelio.common.extra.ExtraMap;

import static com.google.common.base.Preconditions.checkNotNull;

public class ScanItemLink implements ScanLink {

    private final TreePath path;
    private final String physicalPath;
    private final long changeTime;
    private final long lastModified;
    private final ExtraMap extra;

    /**
     * Unlike ScanItem, a link has no size. The times are stored without checks, and a null path,
     * physicalPath or extra throws NullPointerException.
     */
    public ScanItemLink(TreePath path, String physicalPath, long changeTime, long lastModified, ExtraMap extra) {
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

    public ExtraMap getExtra() {
        return extra;
    }

    @Override
    public void accept(ScanEntryVisitor visitor) {
        visitor.visit(this);
    }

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
     * Lets link-only code tell item links from node links without a full entry visitor.
     */
    @Override
    public <T> T accept(ObjectScanLinkVisitor<T> visitor) {
        return visitor.visit(this);
    }

    /**
     * Equality uses only class, path, lastModified and extra, so two links that differ only in
     * physicalPath or changeTime compare equal.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        ScanItemLink itemLink = (ScanItemLink) o;

        if (lastModified != itemLink.lastModified) return false;
        if (!path.equals(itemLink.path)) return false;
        return extra.equals(itemLink.extra);

    }

    /**
     * Hashes the same three fields as equals, folding lastModified into an int by XOR of its two
     * 32-bit halves.
     */
    @Override
    public int hashCode() {
        int result = path.hashCode();
        result = 31 * result + (int) (lastModified ^ (lastModified >>> 32));
        result = 31 * result + extra.hashCode();
        return result;
    }

    /**
     * Prints only path, lastModified and extra; physicalPath and changeTime are not shown.
     */
    @Override
    public String toString() {
        return "ScanItemLink{" +
                "path=" + path +
                ", lastModified=" + lastModified +
                ", extra=" + extra +
                '}';
    }
}
