package com.jalvelio.backup;

import com.jalvelio.common.TreePath;
import com.jalvelio.layout.MountType;
import com.google.common.base.Preconditions;

import java.util.function.IntSupplier;

/**
 * One mount point of a backup calculation: its type and path, its index number (taken when first
 * asked for) and how many mount points the calculation has.
 */
public final class MountPointDescriptor {
    private final MountType mountType;
    private final TreePath path;
    private final IntSupplier index;
    private final int indexCount;

    public MountPointDescriptor(MountType mountType, TreePath path, IntSupplier index, int indexCount) {
        this.mountType = Preconditions.checkNotNull(mountType, "mountType");
        this.path = Preconditions.checkNotNull(path, "path");
        this.index = Preconditions.checkNotNull(index, "index");
        this.indexCount = indexCount;
    }

    public MountType getMountType() {
        return mountType;
    }

    public TreePath getPath() {
        return path;
    }

    public int getIndex() {
        return index.getAsInt();
    }

    public int getIndexCount() {
        return indexCount;
    }
}
