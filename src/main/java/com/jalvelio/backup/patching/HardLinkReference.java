package com.jalvelio.backup.patching;

import com.jalvelio.common.Thumbprint;

import java.util.OptionalLong;

/**
 * The first entry seen of a hard link target while estimating: its thumbprint, its id in the
 * previous index and, where known, its size.
 */
public final class HardLinkReference {
    private final Thumbprint thumbprint;
    private final int previousIndexId;
    private final OptionalLong size;

    public HardLinkReference(Thumbprint thumbprint, int previousIndexId, OptionalLong size) {
        this.thumbprint = thumbprint;
        this.previousIndexId = previousIndexId;
        this.size = size;
    }

    public Thumbprint getThumbprint() {
        return thumbprint;
    }

    public int getPreviousIndexId() {
        return previousIndexId;
    }

    public OptionalLong getSize() {
        return size;
    }
}
