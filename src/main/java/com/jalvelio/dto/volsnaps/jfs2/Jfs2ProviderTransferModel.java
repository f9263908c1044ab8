/*
 * Holds the Jfs2 provider settings as plain values without annotations, together with a map of
 * per-volume entries of the nested type. Jackson builds both through @JsonCreator constructors.
 * Bean Validation constraints on the fields state the allowed ranges and path forms. They take
 * effect only when a validator is run over the object after construction, because the constructors
 * check nothing.
 */
package com.jalvelio.dto.volsnaps.jfs2;

import com.jalvelio.validation.constraints.AbsolutePath;
import com.jalvelio.validation.constraints.ValueNotEmpty;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.collect.ImmutableMap;

import java.util.Collections;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.validation.constraints.Max;
import javax.validation.constraints.Min;

public class Jfs2ProviderTransferModel {
    private final boolean enabled;

    private final Jfs2SnapshotType defaultSnapshotType;

    /**
     * Only a validator checks this: values 1 through 200 inclusive pass, so 0 or 201 fails with
     * the message. With default Jackson settings a missing JSON key yields 0, which this rule then
     * rejects.
     */
    @Min(value = 1, message = "External snapshot size must be between 1% and 200%")
    @Max(value = 200, message = "External snapshot size must be between 1% and 200%")
    private final int defaultExternalSnapshotSizePercent;

    /**
     * Both constraints are project-defined and are applied to the field after construction; the
     * constructor stores any string, null included.
     */
    @ValueNotEmpty
    @AbsolutePath
    private final String snapshotMountRoot;

    private final Map<String, VolumeTransferModel> volumeConfig;

    @JsonCreator
    public Jfs2ProviderTransferModel(
            @JsonProperty("enabled") final boolean enabled,
            @JsonProperty("defaultSnapshotType") final Jfs2SnapshotType defaultSnapshotType,
            @JsonProperty("defaultExternalSnapshotSizePercent") final int defaultExternalSnapshotSizePercent,
            @JsonProperty("snapshotMountRoot") final String snapshotMountRoot,
            @JsonProperty("volumeConfig") final Map<String, VolumeTransferModel> volumeConfig) {
        this.enabled = enabled;
        this.defaultSnapshotType = defaultSnapshotType;
        this.defaultExternalSnapshotSizePercent = defaultExternalSnapshotSizePercent;
        this.snapshotMountRoot = snapshotMountRoot;
        // Uses the same null-to-empty handling and immutable copy as the annotated model.
        // getVolumeConfig never returns null, and a null key or value makes ImmutableMap.copyOf
        // throw NullPointerException.
        this.volumeConfig = volumeConfig != null ? ImmutableMap.copyOf(volumeConfig) : Collections.emptyMap();
    }

    public boolean isEnabled() {
        return enabled;
    }

    public Jfs2SnapshotType getDefaultSnapshotType() {
        return defaultSnapshotType;
    }

    public int getDefaultExternalSnapshotSizePercent() {
        return defaultExternalSnapshotSizePercent;
    }

    public String getSnapshotMountRoot() {
        return snapshotMountRoot;
    }

    public Map<String, VolumeTransferModel> getVolumeConfig() {
        return volumeConfig;
    }

    @Override
    public String toString() {
        return "Jfs2ProviderTransferModel{" + "enabled=" + enabled + ", defaultSnapshotType=" + defaultSnapshotType
                + ", defaultExternalSnapshotSizePercent=" + defaultExternalSnapshotSizePercent
                + ", snapshotMountRoot=" + quoteString(snapshotMountRoot)
                + ", volumeConfig=" + volumeConfig + '}';
    }

    public static class VolumeTransferModel {
        private final Jfs2SnapshotType snapshotType;

        @Min(value = 1, message = "External snapshot size must be between 1% and 200%")
        @Max(value = 200, message = "External snapshot size must be between 1% and 200%")
        private final Integer externalSnapshotSizePercent;

        /**
         * allowNull = true lets the field stay null; a non-null value must meet the AbsolutePath
         * rule.
         */
        @AbsolutePath(allowNull = true)
        private final String externalSnapshotVolume;

        @JsonCreator
        public VolumeTransferModel(
                @JsonProperty("snapshotType") final Jfs2SnapshotType snapshotType,
                @JsonProperty("externalSnapshotSizePercent") final Integer externalSnapshotSizePercent,
                @JsonProperty("externalSnapshotVolume") final String externalSnapshotVolume) {
            this.snapshotType = snapshotType;
            this.externalSnapshotSizePercent = externalSnapshotSizePercent;
            this.externalSnapshotVolume = externalSnapshotVolume;
        }

        public Jfs2SnapshotType getSnapshotType() {
            return snapshotType;
        }

        public Integer getExternalSnapshotSizePercent() {
            return externalSnapshotSizePercent;
        }

        public String getExternalSnapshotVolume() {
            return externalSnapshotVolume;
        }

        @Override
        public String toString() {
            return "VolumeTransferModel{" + "snapshotType=" + snapshotType
                    + ", externalSnapshotSizePercent=" + externalSnapshotSizePercent
                    + ", externalSnapshotVolume=" + quoteString(externalSnapshotVolume) + '}';
        }
    }

    /**
     * Works the same as the helper in the annotated model: null prints bare, and any other string
     * prints inside single quotes.
     */
    @Nonnull
    private static String quoteString(@Nullable final String string) {
        if (string == null) {
            return "null";
        }
        return '\'' + string + '\'';
    }
}
