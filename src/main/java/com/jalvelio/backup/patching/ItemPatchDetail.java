/*
 * Decides how an item's content is stored relative to its earlier backup. calculatePatchDetail
 * looks at the previous index entry and at whether a cache reader is available. It returns a
 * detail holding the previous thumbprint, the thumbprint to patch against, and separate modes for
 * embedded and normal content. Normal content is patched against the previous backup only when
 * both inputs are present and the previous hash is MD5, SHA256 or COMPOUND; in every other case it
 * is added in full.
 */
package com.jalvelio.backup.patching;

import com.jalvelio.cache.CacheEntryReader;
import com.jalvelio.common.Thumbprint;
import com.jalvelio.common.hash.HashType;
import com.jalvelio.index.IndexItemCommonEntry;

import javax.annotation.Nullable;

class ItemPatchDetail {
    private final Thumbprint previousThumbprint;
    private final Thumbprint patchThumbprint;
    private final PatchMode embeddedMode;
    private final PatchMode normalMode;

    private ItemPatchDetail(Thumbprint previousThumbprint, Thumbprint patchThumbprint, PatchMode embeddedMode, PatchMode normalMode) {
        this.previousThumbprint = previousThumbprint;
        this.patchThumbprint = patchThumbprint;
        this.embeddedMode = embeddedMode;
        this.normalMode = normalMode;
    }

    public Thumbprint getPreviousThumbprint() {
        return this.previousThumbprint;
    }

    public Thumbprint getPatchThumbprint() {
        return this.patchThumbprint;
    }

    public PatchMode getEmbeddedMode() {
        return this.embeddedMode;
    }

    public PatchMode getNormalMode() {
        return this.normalMode;
    }

    static ItemPatchDetail calculatePatchDetail(@Nullable IndexItemCommonEntry previousItem, @Nullable CacheEntryReader cacheEntryReader) {
        if (previousItem == null) {
            // With no previous item there is nothing to patch against, so the shared ADD instance
            // is returned, with both thumbprints NONE and both modes ADD.
            return ADD;
        } else if (cacheEntryReader == null) {
            // Without a cache reader, normal content is added in full, but the previous thumbprint
            // is kept and the embedded mode is still worked out from it.
            return add(previousItem.getThumbprint());
        } else {
            switch (previousItem.getThumbprint().getHash().getType()) {
                case NONE:
                case EMBEDDED:
                    // A NONE or EMBEDDED hash cannot serve as a base for patching normal content,
                    // so those items are added in full.
                    return add(previousItem.getThumbprint());
                case MD5:
                case SHA256:
                case COMPOUND:
                    return patch(previousItem.getThumbprint());
                default:
                    // Thrown only for a hash type that is not handled above.
                    throw new IllegalStateException("unknown hash type " + previousItem.getThumbprint().getHash().getType());
            }
        }
    }

    /**
     * Although it is declared below calculatePatchDetail, the static initializer runs when the
     * class is initialized, so ADD is set before any call can return it.
     */
    private static final ItemPatchDetail ADD;

    static {
        ADD = new ItemPatchDetail(Thumbprint.NONE, Thumbprint.NONE, PatchMode.ADD, PatchMode.ADD);
    }

    private static ItemPatchDetail add(Thumbprint previousThumbprint) {
        PatchMode embeddedMode = calculateEmbeddedPatchMode(previousThumbprint);
        // Example: a previous EMBEDDED hash gives embedded mode PATCH, normal mode ADD, and a
        // patch thumbprint of NONE.
        return new ItemPatchDetail(previousThumbprint, Thumbprint.NONE, embeddedMode, PatchMode.ADD);
    }

    private static ItemPatchDetail patch(Thumbprint patchThumbprint) {
        PatchMode embeddedMode = calculateEmbeddedPatchMode(patchThumbprint);
        // The same thumbprint is stored as both the previous thumbprint and the patch base.
        return new ItemPatchDetail(patchThumbprint, patchThumbprint, embeddedMode, PatchMode.PATCH);
    }

    private static PatchMode calculateEmbeddedPatchMode(Thumbprint previousThumbprint) {
        PatchMode embeddedMode;
        // The embedded mode is ADD only when the previous hash type is NONE; every other type,
        // EMBEDDED included, gives PATCH.
        if (previousThumbprint.getHash().getType() == HashType.NONE) {
            embeddedMode = PatchMode.ADD;
        } else {
            embeddedMode = PatchMode.PATCH;
        }

        return embeddedMode;
    }
}
