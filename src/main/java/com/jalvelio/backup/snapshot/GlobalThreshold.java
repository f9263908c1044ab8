package com.jalvelio.backup.snapshot;

import com.jalvelio.common.Thumbprint;
import com.google.common.base.Preconditions;

/**
 * The item size from which a local copy stores item data once, in the global containers shared
 * by all its backups, instead of in each backup.
 */
public final class GlobalThreshold {
    private final long bytes;

    private GlobalThreshold(long bytes) {
        Preconditions.checkArgument(bytes >= 0, "global threshold %s", bytes);
        this.bytes = bytes;
    }

    public static GlobalThreshold fromBytes(long bytes) {
        return new GlobalThreshold(bytes);
    }

    public long toBytes() {
        return bytes;
    }

    /**
     * Whether the item's data is in the global containers: as GlobalContainerService.check puts it there and a local
     * copy restore looks for it, at or above the threshold.
     */
    public boolean test(Thumbprint thumbprint) {
        return thumbprint.getSize() >= bytes;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof GlobalThreshold && bytes == ((GlobalThreshold) o).bytes;
    }

    @Override
    public int hashCode() {
        return Long.hashCode(bytes);
    }

    @Override
    public String toString() {
        return bytes + " bytes";
    }
}
