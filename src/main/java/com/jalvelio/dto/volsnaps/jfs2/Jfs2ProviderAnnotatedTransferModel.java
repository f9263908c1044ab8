/*
 * Carries the Jfs2 provider settings as read from JSON, pairing each provider-wide value with a
 * ConfigAnnotationDto. It also holds a map of per-volume entries of the nested type, each with its
 * own value and annotation pairs. Jackson creates the outer object and every map value through
 * their @JsonCreator constructors, after which they are only read through getters and toString.
 * Both toString methods route string fields through the shared quoteString helper, so null and
 * text render differently.
 */
package com.jalvelio.dto.volsnaps.jfs2;

import com.jalvelio.dto.volsnap.ConfigAnnotationDto;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.collect.ImmutableMap;

import java.util.Collections;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class Jfs2ProviderAnnotatedTransferModel {
    private final boolean enabled;
    private final ConfigAnnotationDto<Boolean> enabledAnnotation;

    private final Jfs2SnapshotType defaultSnapshotType;
    private final ConfigAnnotationDto<Jfs2SnapshotType> defaultSnapshotTypeAnnotation;

    private final int defaultExternalSnapshotSizePercent;
    private final ConfigAnnotationDto<Integer> defaultExternalSnapshotSizePercentAnnotation;

    private final String snapshotMountRoot;
    private final ConfigAnnotationDto<String> snapshotMountRootAnnotation;

    private final Map<String, VolumeAnnotatedTransferModel> volumeConfig;

    @JsonCreator
    public Jfs2ProviderAnnotatedTransferModel(
            @JsonProperty("enabled") final boolean enabled,
            @JsonProperty("enabledAnnotation") final ConfigAnnotationDto<Boolean> enabledAnnotation,
            @JsonProperty("defaultSnapshotType") final Jfs2SnapshotType defaultSnapshotType,
            @JsonProperty("defaultSnapshotTypeAnnotation") final ConfigAnnotationDto<Jfs2SnapshotType> defaultSnapshotTypeAnnotation,
            @JsonProperty("defaultExternalSnapshotSizePercent") final int defaultExternalSnapshotSizePercent,
            @JsonProperty("defaultExternalSnapshotSizePercentAnnotation") final ConfigAnnotationDto<Integer> defaultExternalSnapshotSizePercentAnnotation,
            @JsonProperty("snapshotMountRoot") final String snapshotMountRoot,
            @JsonProperty("snapshotMountRootAnnotation") final ConfigAnnotationDto<String> snapshotMountRootAnnotation,
            @JsonProperty("volumeConfig") final Map<String, VolumeAnnotatedTransferModel> volumeConfig) {
        this.enabled = enabled;
        this.enabledAnnotation = enabledAnnotation;
        this.defaultSnapshotType = defaultSnapshotType;
        this.defaultSnapshotTypeAnnotation = defaultSnapshotTypeAnnotation;
        this.defaultExternalSnapshotSizePercent = defaultExternalSnapshotSizePercent;
        this.defaultExternalSnapshotSizePercentAnnotation = defaultExternalSnapshotSizePercentAnnotation;
        this.snapshotMountRoot = snapshotMountRoot;
        this.snapshotMountRootAnnotation = snapshotMountRootAnnotation;
        // A null map becomes an empty immutable map, so getVolumeConfig never returns null.
        // Otherwise ImmutableMap.copyOf copies the entries in the source's iteration order and
        // throws NullPointerException on a null key or value. A JSON entry whose value is null
        // therefore fails construction.
        this.volumeConfig = volumeConfig != null ? ImmutableMap.copyOf(volumeConfig) : Collections.emptyMap();
    }

    public boolean isEnabled() {
        return enabled;
    }

    public ConfigAnnotationDto<Boolean> getEnabledAnnotation() {
        return enabledAnnotation;
    }

    public Jfs2SnapshotType getDefaultSnapshotType() {
        return defaultSnapshotType;
    }

    public ConfigAnnotationDto<Jfs2SnapshotType> getDefaultSnapshotTypeAnnotation() {
        return defaultSnapshotTypeAnnotation;
    }

    public int getDefaultExternalSnapshotSizePercent() {
        return defaultExternalSnapshotSizePercent;
    }

    public ConfigAnnotationDto<Integer> getDefaultExternalSnapshotSizePercentAnnotation() {
        return defaultExternalSnapshotSizePercentAnnotation;
    }

    public String getSnapshotMountRoot() {
        return snapshotMountRoot;
    }

    public ConfigAnnotationDto<String> getSnapshotMountRootAnnotation() {
        return snapshotMountRootAnnotation;
    }

    /**
     * Returns the unmodifiable map stored by the constructor; calling put or remove on it throws
     * UnsupportedOperationException.
     */
    public Map<String, VolumeAnnotatedTransferModel> getVolumeConfig() {
        return volumeConfig;
    }

    /**
     * snapshotMountRoot is quoted via quoteString. volumeConfig prints via the map's own toString,
     * which calls each VolumeAnnotatedTransferModel.toString in turn.
     */
    @Override
    public String toString() {
        return "Jfs2ProviderAnnotatedTransferModel{" + "enabled=" + enabled
                + ", enabledAnnotation=" + enabledAnnotation
                + ", defaultSnapshotType=" + defaultSnapshotType
                + ", defaultSnapshotTypeAnnotation=" + defaultSnapshotTypeAnnotation
                + ", defaultExternalSnapshotSizePercent=" + defaultExternalSnapshotSizePercent
                + ", defaultExternalSnapshotSizePercentAnnotation=" + defaultExternalSnapshotSizePercentAnnotation
                + ", snapshotMountRoot=" + quoteString(snapshotMountRoot)
                + ", snapshotMountRootAnnotation=" + snapshotMountRootAnnotation
                + ", volumeConfig=" + volumeConfig + '}';
    }

    /**
     * One volumeConfig value has a snapshot type and a size percent like the provider level, has
     * no enabled flag or mount root, and adds an external snapshot volume.
     * externalSnapshotSizePercent is a boxed Integer, so a volume can leave it absent as null
     * rather than 0. This keeps an unset value distinct from a set one.
     */
    public static class VolumeAnnotatedTransferModel {
        private final Jfs2SnapshotType snapshotType;
        private final ConfigAnnotationDto<Jfs2SnapshotType> snapshotTypeAnnotation;

        private final Integer externalSnapshotSizePercent;
        private final ConfigAnnotationDto<Integer> externalSnapshotSizePercentAnnotation;

        private final String externalSnapshotVolume;
        private final ConfigAnnotationDto<String> externalSnapshotVolumeAnnotation;

        /**
         * Unlike the outer constructor, every argument is stored as given with no null handling,
         * so any of the six getters can return null.
         */
        @JsonCreator
        public VolumeAnnotatedTransferModel(
                @JsonProperty("snapshotType") final Jfs2SnapshotType snapshotType,
                @JsonProperty("snapshotTypeAnnotation") final ConfigAnnotationDto<Jfs2SnapshotType> snapshotTypeAnnotation,
                @JsonProperty("externalSnapshotSizePercent") final Integer externalSnapshotSizePercent,
                @JsonProperty("externalSnapshotSizePercentAnnotation") final ConfigAnnotationDto<Integer> externalSnapshotSizePercentAnnotation,
                @JsonProperty("externalSnapshotVolume") final String externalSnapshotVolume,
                @JsonProperty("externalSnapshotVolumeAnnotation") final ConfigAnnotationDto<String> externalSnapshotVolumeAnnotation) {
            this.snapshotType = snapshotType;
            this.snapshotTypeAnnotation = snapshotTypeAnnotation;
            this.externalSnapshotSizePercent = externalSnapshotSizePercent;
            this.externalSnapshotSizePercentAnnotation = externalSnapshotSizePercentAnnotation;
            this.externalSnapshotVolume = externalSnapshotVolume;
            this.externalSnapshotVolumeAnnotation = externalSnapshotVolumeAnnotation;
        }

        public Jfs2SnapshotType getSnapshotType() {
            return snapshotType;
        }

        public ConfigAnnotationDto<Jfs2SnapshotType> getSnapshotTypeAnnotation() {
            return snapshotTypeAnnotation;
        }

        public Integer getExternalSnapshotSizePercent() {
            return externalSnapshotSizePercent;
        }

        public ConfigAnnotationDto<Integer> getExternalSnapshotSizePercentAnnotation() {
            return externalSnapshotSizePercentAnnotation;
        }

        public String getExternalSnapshotVolume() {
            return externalSnapshotVolume;
        }

        public ConfigAnnotationDto<String> getExternalSnapshotVolumeAnnotation() {
            return externalSnapshotVolumeAnnotation;
        }

        /**
         * Only externalSnapshotVolume goes through quoteString. The Integer prints through string
         * concatenation as its number or as null.
         */
        @Override
        public String toString() {
            return "VolumeAnnotatedTransferModel{" + "snapshotType=" + snapshotType
                    + ", snapshotTypeAnnotation=" + snapshotTypeAnnotation
                    + ", externalSnapshotSizePercent=" + externalSnapshotSizePercent
                    + ", externalSnapshotSizePercentAnnotation=" + externalSnapshotSizePercentAnnotation
                    + ", externalSnapshotVolume=" + quoteString(externalSnapshotVolume)
                    + ", externalSnapshotVolumeAnnotation=" + externalSnapshotVolumeAnnotation + '}';
        }
    }

    /**
     * Returns the four characters null for a null input and otherwise wraps the text in single
     * quotes; for example, /snap gives '/snap'. A missing value and a string that reads null
     * therefore print differently. Because it is static in the outer class, both toString methods
     * use it.
     */
    @Nonnull
    private static String quoteString(@Nullable final String string) {
        if (string == null) {
            return "null";
        }
        return '\'' + string + '\'';
    }
}
