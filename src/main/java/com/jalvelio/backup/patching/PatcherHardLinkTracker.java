/*
 * Collects the payload references of one hard-linked item while its data is written, then on
 * commit stores them with the thumbprint and cache position as that link's HardLinkValue. register
 * may run any number of times before commit.
 */
package com.jalvelio.backup.patching;

import com.jalvelio.common.Thumbprint;
import com.jalvelio.scan.HardLink;
import com.jalvelio.snapshot.PayloadEntryReference;
import com.google.common.base.Preconditions;
import com.google.common.collect.Maps;

import java.util.Map;
import java.util.UUID;

/**
 * Tracks the first item seen of a hard link and registers it once its data is written.
 */
public class PatcherHardLinkTracker implements HardLinkTracker {
    private final HardLink hardLink;
    /**
     * Keeps registration order; a second registration for the same payload id replaces the first.
     */
    private final Map<UUID, PayloadEntryReference> references = Maps.newLinkedHashMap();

    public PatcherHardLinkTracker(HardLink hardLink) {
        this.hardLink = Preconditions.checkNotNull(hardLink, "hardLink");
    }

    @Override
    public void register(UUID payloadId, PayloadEntryReference reference) {
        references.put(payloadId, reference);
    }

    @Override
    public void commit(HardLinkRegistry registry, Thumbprint thumbprint, long cacheReferencePosition) {
        // HardLinkValue copies the map, so registrations after commit leave the stored value
        // unchanged; a second commit overwrites it.
        registry.put(hardLink, new HardLinkValue(thumbprint, cacheReferencePosition, references));
    }
}
