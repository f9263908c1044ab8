package com.jalvelio.backup.patching;

import com.jalvelio.common.Thumbprint;
import com.jalvelio.snapshot.PayloadEntryReference;
import com.google.common.collect.ImmutableMap;

import java.util.Map;
import java.util.UUID;

/**
 * Where the data of a hard link target went the first time it was backed up: its thumbprint, its
 * cache entry and its payload entries, so later links to it only refer to them.
 */
public final class HardLinkValue {
    private final Thumbprint thumbprint;
    private final long cacheReferencePosition;
    private final Map<UUID, PayloadEntryReference> payloadReferences;

    public HardLinkValue(Thumbprint thumbprint, long cacheReferencePosition, Map<UUID, PayloadEntryReference> payloadReferences) {
        this.thumbprint = thumbprint;
        this.cacheReferencePosition = cacheReferencePosition;
        this.payloadReferences = ImmutableMap.copyOf(payloadReferences);
    }

    public Thumbprint getThumbprint() {
        return thumbprint;
    }

    public long getCacheReferencePosition() {
        return cacheReferencePosition;
    }

    public Map<UUID, PayloadEntryReference> getPayloadReferences() {
        return payloadReferences;
    }
}
