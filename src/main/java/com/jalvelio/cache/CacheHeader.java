package com.jalvelio.cache;

import com.google.common.base.Preconditions;

import java.util.UUID;

/**
 * The start of a cache: the mount it belongs to.
 */
public final class CacheHeader {
    private final UUID mountId;

    public CacheHeader(UUID mountId) {
        this.mountId = Preconditions.checkNotNull(mountId, "mountId");
    }

    public UUID getMountId() {
        return mountId;
    }
}
