/*
 * Carries the LVM provider settings as a JSON transfer object, pairing each setting with a
 * ConfigAnnotationDto of matching value type. It also holds a map of per-volume entries keyed by
 * string, each entry pairing an optional snapshot size with its own annotation. Jackson builds
 * instances through the @JsonCreator constructor, which is the only place state is set, since
 * every field is final. The constructor copies the volume map into an ImmutableMap, or substitutes
 * an empty map for null, so the getters never expose the caller's map. toString renders the whole
 * tree, quoting the mount root through quoteString.
 */
package com.jalvelio.dto.volsnaps.lvm;

import com.jalvelio.dto.volsnap.ConfigAnnotationDto;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.collect.ImmutableMap;

import java.util.Collections;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * An immutable model to represent current configuration for LVM Provider
 */
public class LvmProviderAnnotatedTransferModel {
    private final boolean enabled;
    private final ConfigAnnotationDto<Boolean> enabledAnnotation;
    private final int defaultSnapshotSizePercent;
    private final ConfigAnnotationDto<Integer> defaultSnapshotSizePercentAnnotation;
    private final String snapshotMountRoot;
    private final ConfigAnnotationDto<String> snapshotMountRootAnnotation;
    private final Map<String, VolumeAnnotatedTransferModel> volumeConfig;

    /**
     * Jackson matches each parameter by its JSON property name; with default settings, a missing
     * "enabled" or "defaultSnapshotSizePercent" arrives as false or 0 because both are primitives.
     */
    @JsonCreator
    public LvmProviderAnnotatedTransferModel(@JsonProperty("enabled") boolean enabled,
                                             @JsonProperty("enabledAnnotation") ConfigAnnotationDto<Boolean> enabledAnnotation,
                                             @JsonProperty("defaultSnapshotSizePercent") int defaultSnapshotSizePercent,
                                             @JsonProperty("defaultSnapshotSizePercentAnnotation") ConfigAnnotationDto<Integer> defaultSnapshotSizePercentAnnotation,
                                             @JsonProperty("snapshotMountRoot") String snapshotMountRoot,
                                             @JsonProperty("snapshotMountRootAnnotation") ConfigAnnotationDto<String> snapshotMountRootAnnotation,
                                             @JsonProperty("volumeConfig") Map<String, VolumeAnnotatedTransferModel> volumeConfig) {
        this.enabled = enabled;
        this.enabledAnnotation = enabledAnnotation;
        this.defaultSnapshotSizePercent = defaultSnapshotSizePercent;
        this.defaultSnapshotSizePercentAnnotation = defaultSnapshotSizePercentAnnotation;
        this.snapshotMountRoot = snapshotMountRoot;
        this.snapshotMountRootAnnotation = snapshotMountRootAnnotation;
        // ImmutableMap.copyOf detaches the field from the caller's map and throws
        // NullPointerException on any null key or value; a null map becomes an empty map, so
        // getVolumeConfig never returns null.
        this.volumeConfig = (volumeConfig != null) ? ImmutableMap.copyOf(volumeConfig) : Collections.emptyMap();
    }

    public boolean isEnabled() {
        return enabled;
    }

    public ConfigAnnotationDto<Boolean> getEnabledAnnotation() {
        return enabledAnnotation;
    }

    public int getDefaultSnapshotSizePercent() {
        return defaultSnapshotSizePercent;
    }

    public ConfigAnnotationDto<Integer> getDefaultSnapshotSizePercentAnnotation() {
        return defaultSnapshotSizePercentAnnotation;
    }

    public String getSnapshotMountRoot() {
        return snapshotMountRoot;
    }

    public ConfigAnnotationDto<String> getSnapshotMountRootAnnotation() {
        return snapshotMountRootAnnotation;
    }

    /**
     * Both possible map types are unmodifiable, so put or remove on the result throws
     * UnsupportedOperationException.
     */
    public Map<String, VolumeAnnotatedTransferModel> getVolumeConfig() {
        return volumeConfig;
    }

    @Override
    public String toString() {
        // The mount root is quoted so that a null field and the text "null" print differently:
        // "/mnt" prints as '/mnt', while null prints as null.
        return "LvmProviderAnnotatedTransferModel{" +
                "enabled=" + enabled +
                ", enabledAnnotation=" + enabledAnnotation +
                ", defaultSnapshotSizePercent=" + defaultSnapshotSizePercent +
                ", defaultSnapshotSizePercentAnnotation=" + defaultSnapshotSizePercentAnnotation +
                ", snapshotMountRoot=" + quoteString(snapshotMountRoot) +
                ", snapshotMountRootAnnotation=" + snapshotMountRootAnnotation +
                ", volumeConfig=" + volumeConfig +
                '}';
    }

    /**
     * One per-volume entry of volumeConfig; its size is a boxed Integer, so it can be null, unlike
     * the provider-wide int default.
     */
    public static class VolumeAnnotatedTransferModel {
        private final Integer snapshotSizePercent;
        private final ConfigAnnotationDto<Integer> snapshotSizePercentAnnotation;

        @JsonCreator
        public VolumeAnnotatedTransferModel(
                @JsonProperty("snapshotSizePercent") Integer snapshotSizePercent,
                @JsonProperty("snapshotSizePercentAnnotation") ConfigAnnotationDto<Integer> snapshotSizePercentAnnotation
        ) {
            this.snapshotSizePercent = snapshotSizePercent;
            this.snapshotSizePercentAnnotation = snapshotSizePercentAnnotation;
        }

        public Integer getSnapshotSizePercent() {
            return snapshotSizePercent;
        }

        public ConfigAnnotationDto<Integer> getSnapshotSizePercentAnnotation() {
            return snapshotSizePercentAnnotation;
        }

        @Override
        public String toString() {
            return "VolumeTransferModel{" +
                    "snapshotSizePercent=" + snapshotSizePercent +
                    ", snapshotSizePercentAnnotation=" + snapshotSizePercentAnnotation +
                    '}';
        }
    }

    /**
     * Wraps a {@link String} in single quotes.
     *
     * @param str
     *            a String to be nested in single quotes, if it's null returns "null"
     */
    @Nonnull
    private static String quoteString(@Nullable String str) {
        // For example, "/snap" yields '/snap' including the quotes, and null yields the four
        // letters null without quotes.
        return str == null ? "null" : '\'' + str + '\'';
    }
}
