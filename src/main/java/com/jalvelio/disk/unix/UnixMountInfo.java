/*
 * Holds one mount-table entry and orders entries by mount point, then by what is mounted, then by
 * file-system type. Both ends are parsed into tree paths at construction. An empty source gets no
 * tree path, and comparison then falls back to the raw string. Equality and hashing use the raw
 * strings and the read-only flag rather than the parsed paths.
 */
package com.jalvelio.disk.unix;

import com.jalvelio.common.TreePath;
import com.jalvelio.common.TreePathFactory;

import java.util.Optional;

import javax.annotation.Nonnull;

/**
 * Represents an entry in the unix mount list.
 * It contains the "from" (what is mounted), "to" (mount point), and "fileSystemType".
 */
public class UnixMountInfo implements Comparable<UnixMountInfo>
{
    /** what is mounted */
    public String from;

    /** mount point */
    public final String to;

    public final String fileSystemType;

    /**
     * This is empty when the mount table does not say. toString shows the value as "ro", "rw" or
     * "?".
     */
    public final Optional<Boolean> readOnly;
    private final TreePath toTreePath;

    // fromTreePath could be null
    private final TreePath fromTreePath;

    public UnixMountInfo(String from, String to, String fileSystemType, Optional<Boolean> readOnly, TreePathFactory treePathFactory) {
        this.from = from;
        this.to = to;
        this.fileSystemType = fileSystemType;
        this.readOnly = readOnly;
        // An empty source leaves fromTreePath null, so parse is never called with an empty string.
        this.fromTreePath = from.isEmpty() ? null : treePathFactory.parse(from);
        this.toTreePath = treePathFactory.parse(to);
    }

    /**
     * For mount tables that do not tell whether a mount is read-only.
     */
    public UnixMountInfo(String from, String to, String fileSystemType, TreePathFactory treePathFactory) {
        this(from, to, fileSystemType, Optional.empty(), treePathFactory);
    }

    TreePath getToTreePath() {
        return toTreePath;
    }

    @Override
    public int compareTo(@Nonnull UnixMountInfo other) {
        // Mount points decide first. Two entries that are both on "/mnt" then go on to compare
        // their sources.
        int ret = toTreePath.compareTo(other.toTreePath);
        if (0 == ret) {
            // same mount point: order by what is mounted
            if ((null != fromTreePath) && (null != other.fromTreePath))
                ret = fromTreePath.compareTo(other.fromTreePath);
            else
                ret = from.compareTo(other.from);
        }

        // The file-system type breaks the last tie, and readOnly takes no part in the ordering.
        if (0 == ret)
            ret = fileSystemType.compareTo(other.fileSystemType);

        return ret;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof UnixMountInfo)) return false;

        UnixMountInfo that = (UnixMountInfo) o;

        if (from != null ? !from.equals(that.from) : that.from != null) return false;
        if (to != null ? !to.equals(that.to) : that.to != null) return false;
        if (fileSystemType != null ? !fileSystemType.equals(that.fileSystemType) : that.fileSystemType != null)
            return false;
        // Two empty flags are equal, and an empty flag never equals a known one.
        return readOnly.equals(that.readOnly);
    }

    @Override
    public int hashCode() {
        int result = from != null ? from.hashCode() : 0;
        result = 31 * result + (to != null ? to.hashCode() : 0);
        result = 31 * result + (fileSystemType != null ? fileSystemType.hashCode() : 0);
        result = 31 * result + readOnly.hashCode();
        return result;
    }

    @Override
    public String toString() {
        return "UnixMountInfo{" +
                "from='" + from + '\'' +
                ", to='" + to + '\'' +
                ", fileSystemType='" + fileSystemType + '\'' +
                ", readOnly=" +  readOnly.map(ro -> ro ? "ro" : "rw").orElse("?") +
                '}';
    }
}
