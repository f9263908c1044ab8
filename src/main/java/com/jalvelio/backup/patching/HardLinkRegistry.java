/*
 * Maps each hard link to its HardLinkValue in an unsynchronized hash map; a lookup of an absent
 * link fails instead of returning null.
 */
package com.jalvelio.backup.patching;

import com.jalvelio.scan.HardLink;
import com.google.common.base.Preconditions;
import com.google.common.collect.Maps;

import java.util.Map;

/**
 * The hard link targets backed up so far in one mount, by link.
 */
public class HardLinkRegistry {
    private final Map<HardLink, HardLinkValue> values = Maps.newHashMap();

    public boolean has(HardLink hardLink) {
        return values.containsKey(hardLink);
    }

    public HardLinkValue get(HardLink hardLink) {
        HardLinkValue value = values.get(hardLink);
        // Callers check has() first; an unknown link throws IllegalArgumentException.
        Preconditions.checkArgument(value != null, "hard link not registered: %s", hardLink);
        return value;
    }

    public void put(HardLink hardLink, HardLinkValue value) {
        // Unlike add in HardLinkReferenceRegistry, put overwrites an existing value; a null link
        // or value throws NullPointerException.
        values.put(Preconditions.checkNotNull(hardLink), Preconditions.checkNotNull(value));
    }
}
