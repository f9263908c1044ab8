package com.jalvelio.backup;

import com.jalvelio.common.IndexHeaderCustomizer;
import com.jalvelio.common.extra.ExtraMap;
import com.jalvelio.indexio.ExtraKeyInfo;
import com.google.common.collect.ImmutableList;

import java.util.List;

/**
 * The additions of several customizers to one index header: all their keys, in order, and their
 * data merged, a later customizer's value winning on a shared key.
 */
class CombinedIndexHeaderCustomizer implements IndexHeaderCustomizer {
    private final ImmutableList<IndexHeaderCustomizer> customizers;

    CombinedIndexHeaderCustomizer(ImmutableList<IndexHeaderCustomizer> customizers) {
        this.customizers = customizers;
    }

    @Override
    public List<ExtraKeyInfo> getKeys() {
        ImmutableList.Builder<ExtraKeyInfo> keys = ImmutableList.builder();
        customizers.forEach(customizer -> keys.addAll(customizer.getKeys()));
        return keys.build();
    }

    @Override
    public ExtraMap getData() {
        ExtraMap data = ExtraMap.empty();
        for (IndexHeaderCustomizer customizer : customizers) {
            data = data.putAll(customizer.getData());
        }
        return data;
    }
}
