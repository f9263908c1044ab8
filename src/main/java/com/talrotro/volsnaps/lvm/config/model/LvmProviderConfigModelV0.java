/*
 * Immutable Jackson model of LVM provider settings. It holds an enabled flag, a default snapshot
 * size percent, a mount root string and per-volume settings keyed by volume name. The nested
 * VolumeConfig carries an optional size percent for a single volume.
 */
package com.talrotro.volsnaps.lvm.config.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.collect.ImmutableMap;

import java.util.Collections;
import java.util.Map;

public class LvmProviderConfigModelV0 extends LvmProviderConfigModel {
    private final boolean enabled;
    private final int defaultSnapshotSizePercent;
    private final String snapshotMountRoot;
    private final Map<String, VolumeConfig> volumeConfig;

    @JsonCreator
    public LvmProviderConfigModelV0(
        @JsonProperty("enabled") boolean enabled,
        @JsonProperty("defaultSnapshotSizePercent") int defaultSnapshotSizePercent,
        @JsonProperty("snapshotMountRoot") String snapshotMountRoot,
        @JsonProperty("volumeConfig") Map<String, VolumeConfig> volumeConfig
    ) {
        this.enabled = enabled;
        this.defaultSnapshotSizePercent = defaultSnapshotSizePercent;
        this.snapshotMountRoot = snapshotMountRoot;
        // A missing volumeConfig becomes an empty map, so getVolumeConfig never returns null;
        // ImmutableMap.copyOf throws NullPointerException on null keys or values.
        this.volumeConfig = volumeConfig != null ? ImmutableMap.copyOf(volumeConfig) : Collections.emptyMap();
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

    public Map<String, VolumeConfig> getVolumeConfig() {
        return volumeConfig;
    }

    @Override
    public String toString() {
        return "LvmProviderConfigModelV0{" +
            "enabled=" + enabled +
            ", defaultSnapshotSizePercent=" + defaultSnapshotSizePercent +
            ", snapshotMountRoot='" + snapshotMountRoot + '\'' +
            ", volumeConfig=" + volumeConfig +
            '}';
    }

    public static class VolumeConfig {
        /**
         * Boxed Integer so an absent snapshotSizePercent stays null, which tells an unset value
         * apart from 0.
         */
        private final Integer snapshotSizePercent;

        @JsonCreator
        public VolumeConfig(@JsonProperty("snapshotSizePercent") Integer snapshotSizePercent) {
            this.snapshotSizePercent = snapshotSizePercent;
        }

        public Integer getSnapshotSizePercent() {
            return snapshotSizePercent;
        }

        @Override
        public String toString() {
            return "VolumeConfig{" +
                "snapshotSizePercent=" + snapshotSizePercent +
                '}';
        }
    }
}
