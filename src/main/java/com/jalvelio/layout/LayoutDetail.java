package com.jalvelio.layout;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.google.common.collect.ImmutableMap;

import java.util.Collection;
import java.util.Map;
import java.util.Objects;

/**
 * The descriptive part of a layout, stored as JSON: the features and parameters a backup ran
 * with, the selection totals per feature and the operating system. Version 2 keys features by id.
 */
@JsonDeserialize(using = LayoutDetailDeserializer.class)
@JsonInclude(JsonInclude.Include.NON_NULL)
public final class LayoutDetail {
    public static final int VERSION = 2;

    private final int version;
    private final Map<Integer, String> features;
    private final Map<String, String> params;
    private final Map<Integer, FeatureDetails> featureStats;
    private final Os os;

    /** A detail naming no features; the collection must be empty, as no ids are known for it. */
    public LayoutDetail(Collection<?> features) {
        this(VERSION, ImmutableMap.of(), ImmutableMap.of(), ImmutableMap.of(), null);
        com.google.common.base.Preconditions.checkArgument(features.isEmpty(), "features without ids");
    }

    public LayoutDetail(Map<Integer, String> features, Map<String, String> params, Os os) {
        this(VERSION, features, params, ImmutableMap.of(), os);
    }

    public LayoutDetail(int version, Map<Integer, String> features, Map<String, String> params,
                        Map<Integer, FeatureDetails> featureStats, Os os) {
        this.version = version;
        this.features = ImmutableMap.copyOf(features);
        this.params = ImmutableMap.copyOf(params);
        this.featureStats = ImmutableMap.copyOf(featureStats);
        this.os = os;
    }

    public int getVersion() {
        return version;
    }

    public Map<Integer, String> getFeatures() {
        return features;
    }

    public Map<String, String> getParams() {
        return params;
    }

    public Map<Integer, FeatureDetails> getFeatureStats() {
        return featureStats;
    }

    public Os getOs() {
        return os;
    }

    /** This detail with more parameters, replacing those of the same name. */
    public LayoutDetail withParams(Map<String, String> moreParams) {
        Map<String, String> merged = new java.util.HashMap<>(params);
        merged.putAll(moreParams);
        return new LayoutDetail(version, features, merged, featureStats, os);
    }

    public LayoutDetail withFeatureStats(Map<Integer, FeatureDetails> stats) {
        return new LayoutDetail(version, features, params, stats, os);
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof LayoutDetail)) {
            return false;
        }
        LayoutDetail other = (LayoutDetail) o;
        return version == other.version && features.equals(other.features) && params.equals(other.params)
                && featureStats.equals(other.featureStats) && Objects.equals(os, other.os);
    }

    @Override
    public int hashCode() {
        return Objects.hash(version, features, params, featureStats, os);
    }
}
