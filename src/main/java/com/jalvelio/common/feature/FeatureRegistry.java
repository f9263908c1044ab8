/*
 * Narrows the supplied features in three steps, each built on the last: supported, then enabled
 * under the settings, then ready, where only dump services are checked.
 */
package com.jalvelio.common.feature;

import com.jalvelio.common.StringResource;
import com.jalvelio.common.issue.IssueHandler;
import com.jalvelio.dump.DumpService;
import com.jalvelio.settings.SettingStore;
import com.google.common.collect.Lists;

import java.util.List;
import java.util.function.Supplier;
import java.util.stream.Collectors;

public class FeatureRegistry {

    /**
     * Called on each query, so every call sees whatever the supplier gives at that moment.
     */
    private final Supplier<List<Feature>> features;

    public FeatureRegistry(Supplier<List<Feature>> features) {
        this.features = features;
    }

    private List<Feature> allSupported() {
        List<Feature> features = Lists.newArrayList();
        features.addAll(this.features.get().stream().filter(Feature::isSupported).collect(Collectors.toList()));
        return features;
    }

    public List<Feature> allEnabled(SettingStore settings) {
        List<Feature> features = Lists.newArrayList();
        // Returns a new mutable list, so callers may change it without touching the supplier's
        // list.
        features.addAll(allSupported().stream().filter(f -> f.isEnabled(settings)).collect(Collectors.toList()));
        return features;
    }

    /**
     * The enabled features that are ready; a dump service is asked whether it is ready, and
     * reports why not to the issue handler.
     */
    public List<Feature> allReady(StringResource strRes, SettingStore settings, IssueHandler issueHandler) {
        // Features other than dump services pass; isReady runs only for enabled dump services.
        return allEnabled(settings).stream()
                .filter(f -> !(f instanceof DumpService) || ((DumpService) f).isReady(strRes, settings, issueHandler))
                .collect(Collectors.toList());
    }
}
