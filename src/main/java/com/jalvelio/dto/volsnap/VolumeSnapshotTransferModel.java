/*
 * Immutable JSON model of volume snapshot settings in plain form: a global enabled flag, a default
 * provider, per-volume enabled flag and provider keyed by string, and provider settings as untyped
 * JSON objects. Unlike the annotated model, it carries no source annotations and no list of
 * available volumes. Jackson builds both levels through annotated constructors. Both maps are
 * copied into immutable form, and neither class defines equals, so instances compare by identity.
 */
package com.jalvelio.dto.volsnap;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.google.common.collect.ImmutableMap;

import java.util.Collections;
import java.util.Map;

public class VolumeSnapshotTransferModel {
    private final boolean enabled;
    private final String defaultProvider;
    /**
     * Read from the JSON key volumeProviders, as set on the constructor, even though the field and
     * getter use the name volumeConfig.
     */
    private final Map<String, VolumeTransferModel> volumeConfig;
    /**
     * Each value is an untyped ObjectNode, so provider settings are held without a fixed schema.
     */
    private final Map<String, ObjectNode> providerConfig;

    @JsonCreator
    public VolumeSnapshotTransferModel(
            @JsonProperty("enabled") boolean enabled,
            @JsonProperty("defaultProvider") String defaultProvider,
            @JsonProperty("volumeProviders") Map<String, VolumeTransferModel> volumeConfig,
            @JsonProperty("providerConfig") Map<String, ObjectNode> providerConfig) {
        this.enabled = enabled;
        this.defaultProvider = defaultProvider;
        // A null or missing map becomes empty, so input of just {"enabled":true} gives two empty
        // maps and a null default provider. ImmutableMap.copyOf throws on a null key or value and
        // keeps the source's iteration order.
        this.volumeConfig = volumeConfig != null ? ImmutableMap.copyOf(volumeConfig) : Collections.emptyMap();
        this.providerConfig = providerConfig != null ? ImmutableMap.copyOf(providerConfig) : Collections.emptyMap();
    }

    public boolean isEnabled() {
        return enabled;
    }

    public String getDefaultProvider() {
        return defaultProvider;
    }

    public Map<String, VolumeTransferModel> getVolumeConfig() {
        return volumeConfig;
    }

    public Map<String, ObjectNode> getProviderConfig() {
        return providerConfig;
    }

    @Override
    public String toString() {
        return "VolumeSnapshotTransferModel{" +
                "enabled=" + enabled +
                ", defaultProvider='" + defaultProvider + '\'' +
                ", volumeConfig=" + volumeConfig +
                ", providerConfig=" + providerConfig +
                '}';
    }

    /**
     * The value type of volumeConfig, holding one volume's enabled flag and provider name. A
     * missing provider key leaves the provider null.
     */
    public static class VolumeTransferModel {

        private final boolean enabled;
        private final String provider;

        @JsonCreator
        public VolumeTransferModel(@JsonProperty("enabled") boolean enabled,
                                   @JsonProperty("provider") String provider) {
            this.enabled = enabled;
            this.provider = provider;
        }

        public boolean isEnabled() {
            return enabled;
        }

        public String getProvider() {
            return provider;
        }

        @Override
        public String toString() {
            return "VolumeTransferModel{" +
                    "enabled=" + enabled +
                    ", provider='" + provider + '\'' +
                    '}';
        }
    }
}
