package com.jalvelio.common.feature;

import com.jalvelio.settings.SettingStore;
import com.google.common.collect.Lists;

import java.util.List;
import java.util.stream.Collectors;

/**
 * Filters the features in list order. Unsupported ones are dropped before isEnabled is asked.
 */
public class FeatureRegistry {

    private final List<Feature> features;

    public FeatureRegistry(List<Feature> features) {
        this.features = features;
    }

    private List<Feature> allSupported() {
        List<Feature> features = Lists.newArrayList();
        features.addAll(this.features.stream().filter(Feature::isSupported).collect(Collectors.toList()));
        return features;
    }

    /**
     * Builds a new mutable list on each call. An empty input gives an empty list.
     */
    public List<Feature> allEnabled(SettingStore settings) {
        List<Feature> features = Lists.newArrayList();
        features.addAll(allSupported().stream().filter(f -> f.isEnabled(settings)).collect(Collectors.toList()));
        return features;
    }
}
