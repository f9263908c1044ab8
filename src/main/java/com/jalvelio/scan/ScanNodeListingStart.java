/*
 * Marker entry that opens the listing of the node at a path, holding the path, an optional
 * physical path and extra data. accept routes it to the matching visitor overload, so visitors can
 * tell it apart from the end marker and from other entries.
 */
package com.jalvelio.scan;

import com.jalvelio.common.TreePath;
import com.jalvelio.common.extra.ExtraMap;
import com.google.common.base.Preconditions;

import java.util.Optional;

public class ScanNodeListingStart implements ScanEntry {
    private final TreePath path;
    private final Optional<String> physicalPath;
    private final ExtraMap extra;

    /**
     * All three arguments must be non-null; a missing physical path is passed as Optional.empty(),
     * never as null.
     */
    public ScanNodeListingStart(TreePath path, Optional<String> physicalPath, ExtraMap extra) {
        Preconditions.checkNotNull(path, "path");
        Preconditions.checkNotNull(physicalPath, "physicalPath");
        Preconditions.checkNotNull(extra, "extra");
        this.path = path;
        this.physicalPath = physicalPath;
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

    /**
     * Empty when the start was created without a physical location.
     */
    public Optional<String> getPhysicalPath() {
        return physicalPath;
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
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        ScanNodeListingStart that = (ScanNodeListingStart) o;

        // Equality and hashCode use only path and extra, so two starts that differ only in
        // physical path are equal.
        if (!path.equals(that.path)) return false;
        if (!extra.equals(that.extra)) return false;

        return true;
    }

    @Override
    public int hashCode() {
        int result = path.hashCode();
        result = 31 * result + extra.hashCode();
        return result;
    }

    @Override
    public String toString() {
        // The newline before extra splits the string across two lines.
        return "ScanNodeListingStart{" +
              "path=" + path +
              ",\n extra=" + extra +
              '}';
    }
}
