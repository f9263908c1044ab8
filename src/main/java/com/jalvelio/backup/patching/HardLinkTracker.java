package com.jalvelio.backup.patching;

import com.jalvelio.common.Thumbprint;
import com.jalvelio.snapshot.PayloadEntryReference;

import java.util.UUID;

/**
 * Collects where an item's data is written, so that an item that is a hard link can be
 * registered for later links to the same target.
 */
public interface HardLinkTracker {
    /** For items that are no hard link: nothing is collected or registered. */
    HardLinkTracker NULL = new HardLinkTracker() {
        @Override
        public void register(UUID payloadId, PayloadEntryReference reference) {
        }

        @Override
        public void commit(HardLinkRegistry registry, Thumbprint thumbprint, long cacheReferencePosition) {
        }
    };

    void register(UUID payloadId, PayloadEntryReference reference);

    void commit(HardLinkRegistry registry, Thumbprint thumbprint, long cacheReferencePosition);
}
