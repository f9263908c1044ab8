package com.jalvelio.indexio;

import com.jalvelio.common.extra.ExtraMap;

/**
 * Decides whether an extra map read from an item is kept.
 */
@FunctionalInterface
public interface ExtraDataKeyFilter {
    ExtraDataKeyFilter DEFAULT = extraMap -> true;

    boolean accept(ExtraMap extraMap);
}
