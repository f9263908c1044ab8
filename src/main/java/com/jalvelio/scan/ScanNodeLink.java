/*
 * Value object for a link found during a scan, holding its tree path, physical path, change time,
 * modification time and extra data, all set once in the constructor. Each accept overload passes
 * this object to the visitor's visit method, so the visitor chooses its handling by the concrete
 * type. The extra overload for ObjectScanLinkVisitor lets visitors that handle only links process
 * it too.
 */
package com.jalvelio.scan;

import com.jalvelio.common.TreePath;
import com.jalvelio.common.extra.ExtraMap;
import com.google.common.base.Preconditions;

public class ScanNodeLink implements ScanLink, ScanContainerEntry {
    private final TreePath path;
    private final String physicalPath;
    private final long changeTime;
    private final long lastModified;
    private final ExtraMap extra;

    /**
     * path, physicalPath and extra must be non-null, or Preconditions throws NullPointerException
     * naming the argument; the two times are stored as given with no range check.
     */
    public ScanNodeLink(TreePath path, String physicalPath, long changeTime, long lastModified, ExtraMap extra) {
        Preconditions.checkNotNull(path, "path");
        Preconditions.checkNotNull(physicalPath, "physicalPath");
        Preconditions.checkNotNull(extra, "extra");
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

    @Override
    public <T> T accept(ObjectScanLinkVisitor<T> visitor) {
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

        ScanNodeLink scanNodeLink = (ScanNodeLink) o;

        // Equality compares only lastModified, path and extra, so two links that differ only in
        // physicalPath or changeTime are equal; hashCode uses the same three fields to stay
        // consistent with equals.
        if (lastModified != scanNodeLink.lastModified) return false;
        if (!path.equals(scanNodeLink.path)) return false;
        if (!extra.equals(scanNodeLink.extra)) return false;

        return true;
    }

    @Override
    public int hashCode() {
        int result = path.hashCode();
        // Folds the 64-bit time into 32 bits by XORing its high and low halves; for example, 2^32
        // + 5 has halves 1 and 5, and 1 ^ 5 gives 4.
        result = 31 * result + (int) (lastModified ^ (lastModified >>> 32));
        result = 31 * result + extra.hashCode();
        return result;
    }

    @Override
    public String toString() {
        return "ScanNodeLink{" +
              "path=" + path +
              ", lastModified=" + lastModified +
              ", extra=" + extra +
              '}';
    }
}
