/*
 * Immutable record of one layer's rules on a single path: two flags for a direct inclusion and
 * exclusion, and two sets of item filters.
 */
package com.jalvelio.selection.basic;

import com.jalvelio.selection.ItemFilter;
import com.google.common.collect.ImmutableSet;

import java.util.Set;

/**
 * The rules one layer sets on exactly one path.
 */
public final class BasicRuleSpecification {
    private final boolean inclusion;
    private final boolean exclusion;
    private final Set<ItemFilter> inclusionFilters;
    private final Set<ItemFilter> exclusionFilters;

    /**
     * Package-private, so only code in the basic package creates these; nothing stops both flags
     * from being true.
     */
    BasicRuleSpecification(boolean inclusion, boolean exclusion, Set<ItemFilter> inclusionFilters,
                           Set<ItemFilter> exclusionFilters) {
        this.inclusion = inclusion;
        this.exclusion = exclusion;
        // ImmutableSet.copyOf takes a copy, so later changes to the caller's sets don't show here,
        // and it rejects null elements.
        this.inclusionFilters = ImmutableSet.copyOf(inclusionFilters);
        this.exclusionFilters = ImmutableSet.copyOf(exclusionFilters);
    }

    public boolean hasInclusion() {
        return inclusion;
    }

    public boolean hasExclusion() {
        return exclusion;
    }

    public Set<ItemFilter> getInclusionFilters() {
        return inclusionFilters;
    }

    public Set<ItemFilter> getExclusionFilters() {
        return exclusionFilters;
    }
}
