package com.talrotro.volsnaps.jfs2.backup.jfs2;

import java.nio.file.Path;
import java.util.Objects;

/**
 * Immutable representation of a JFS2 volume.
 */
public class Jfs2Volume {

    private final String name;
    private final Path mountPoint;
    /**
     * This is the base for sized external snapshots, which request a percentage of this block
     * count.
     */
    private final long sizeBlocks;
    private final boolean internalSnapshotSupported;

    public Jfs2Volume(String name, Path mountPoint, long sizeBlocks, boolean internalSnapshotSupported) {
        this.name = name;
        this.mountPoint = mountPoint;
        this.sizeBlocks = sizeBlocks;
        this.internalSnapshotSupported = internalSnapshotSupported;
    }

    /**
     * Returns the name of this volume
     * @return the JFS2 volume name
     */
    public String getName() {
        return name;
    }

    /**
     * Returns the mount point of this volume
     * @return the mount point
     */
    public Path getMountPoint() {
        return mountPoint;
    }

    /**
     * Returns the size of this volume in blocks
     * @return the size in blocks
     */
    public long getSizeBlocks() {
        return sizeBlocks;
    }

    /**
     * Returns true if snapshots for this volume are supported using the internal method (snapshot -n)
     * @return true if internal snapshot method is supported
     */
    public boolean isInternalSnapshotSupported() {
        return internalSnapshotSupported;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // Comparing getClass() rather than using instanceof means a subclass instance is never
        // equal to a plain Jfs2Volume.
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        Jfs2Volume that = (Jfs2Volume) o;
        return sizeBlocks == that.sizeBlocks &&
                       internalSnapshotSupported == that.internalSnapshotSupported &&
                       Objects.equals(name, that.name) &&
                       Objects.equals(mountPoint, that.mountPoint);
    }

    @Override
    public int hashCode() {
        return Objects.hash(name, mountPoint, sizeBlocks, internalSnapshotSupported);
    }

    @Override
    public String toString() {
        return "Jfs2Volume{" +
                       "name='" + name + '\'' +
                       ", mountPoint='" + mountPoint + '\'' +
                       ", sizeBlocks=" + sizeBlocks +
                       ", internalSnapshotSupported=" + internalSnapshotSupported +
                       '}';
    }
}
