package com.jalvelio.scan;

import com.jalvelio.common.extra.ExtraMap;

/**
 * Identifies the file behind an item, so that items that are hard links to one file are stored
 * once. Implementations are used as map keys, so they define equals and hashCode.
 */
public interface HardLink {
    /**
     * Records the link in the item's extra data.
     */
    ExtraMap applyTo(ExtraMap extraMap);
}
