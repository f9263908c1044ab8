/*
 * Keeps the first reference recorded per hard link in a plain, unsynchronized hash map.
 */
package com.jalvelio.backup.patching;

import com.jalvelio.scan.HardLink;
import com.google.common.collect.Maps;

import java.util.Map;
import java.util.Optional;

/**
 * The hard link targets seen so far while estimating, by link.
 */
public class HardLinkReferenceRegistry {
    private final Map<HardLink, HardLinkReference> references = Maps.newHashMap();

    public boolean has(HardLink hardLink) {
        return references.containsKey(hardLink);
    }

    public void add(HardLink hardLink, HardLinkReference reference) {
        // putIfAbsent keeps the first reference; later adds for the same link are ignored.
        references.putIfAbsent(hardLink, reference);
    }

    public Optional<HardLinkReference> get(HardLink hardLink) {
        // Empty when the link was never added.
        return Optional.ofNullable(references.get(hardLink));
    }
}
