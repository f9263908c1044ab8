/*
 * Carries the LVM provider settings as a JSON transfer object without annotations, and declares
 * Bean Validation constraints on them. Jackson creates it through the @JsonCreator constructor,
 * which copies the per-volume map into an ImmutableMap or uses an empty map for null. The
 * constraints are not checked by the constructor; they take effect only when a validator processes
 * the object after it is built. toString prints the fields, quoting the mount root.
 */
package com.jalvelio.dto.volsnaps.lvm;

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

/**
 * An immutable model to represent current configuration for LVM Provider
 */
public class LvmProviderTransferModel {
    private final boolean enabled;
    @Min(value = 1, message = "Snapshot size must be between 1% and 200%")
    @Max(value = 200, message = "Snapshot size must be between 1% and 200%")
    private final int defaultSnapshotSizePercent;
    /**
     * Both constraints are checked only when a Bean Validation validator runs over the instance;
     * the constructor stores any string, including null.
     */
    @ValueNotEmpty
    @AbsolutePath
    private final String snapshotMountRoot;
    private final Map<String, VolumeTransferModel> volumeConfig;

    @JsonCreator
    public LvmProviderTransferModel(@JsonProperty("enabled") boolean enabled,
                                    @JsonProperty("defaultSnapshotSizePercent") int defaultSnapshotSizePercent,
                                    @JsonProperty("snapshotMountRoot") String snapshotMountRoot,
                                    @JsonProperty("volumeConfig") Map<String, VolumeTransferModel> volumeConfig) {
        this.enabled = enabled;
        this.defaultSnapshotSizePercent = defaultSnapshotSizePercent;
        this.snapshotMountRoot = snapshotMountRoot;
        // Copying detaches the field from the caller's map, and null keys or values throw
        // NullPointerException; a null map becomes empty, so getVolumeConfig never returns null.
        this.volumeConfig = (volumeConfig != null) ? ImmutableMap.copyOf(volumeConfig) : Collections.emptyMap();
    }

    public boolean isEnabled() {
        return enabled;
    }

    public int getDefaultSnapshotSizePercent() {
        return defaultSnapshotSizePercent;
    }

    public String getSnapshotMountRoot() {
        return snapshotMountRoot;
    }

    public Map<String, VolumeTransferModel> getVolumeConfig() {
        return volumeConfig;
    }

    @Override
    public String toString() {
        return "LvmProviderTransferModel{" +
                "enabled=" + enabled +
                ", defaultSnapshotSizePercent=" + defaultSnapshotSizePercent +
                ", snapshotMountRoot=" + quoteString(snapshotMountRoot) +
                ", volumeConfig=" + volumeConfig +
                '}';
    }

    public static class VolumeTransferModel {
        @Min(value = 1, message = "Snapshot size must be between 1% and 200%")
        @Max(value = 200, message = "Snapshot size must be between 1% and 200%")
        private final Integer snapshotSizePercent;

        @JsonCreator
        public VolumeTransferModel(@JsonProperty("snapshotSizePercent") Integer snapshotSizePercent) {
            this.snapshotSizePercent = snapshotSizePercent;
        }

        public Integer getSnapshotSizePercent() {
            return snapshotSizePercent;
        }

        @Override
        public String toString() {
            return "VolumeTransferModel{" +
                    "snapshotSizePercent=" + snapshotSizePercent +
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
        return str == null ? "null" : '\'' + str + '\'';
    }
}
