/*
 * Jackson-bound model of the stored volume snapshot configuration, built through its @JsonCreator
 * constructors on read and serialized through its getters on write. Null maps become empty
 * immutable maps, and absent provider names come back as empty Optionals. Provider settings stay
 * untyped ObjectNodes, so this model needs no knowledge of any provider's fields.
 */
package com.talrotro.volsnap.config.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.Map;
import java.util.Objects;
import java.util.Optional;

/**
 * The stored volume snapshot configuration, version 0: whether snapshots are taken, the default
 * provider, per-volume settings by volume name and each provider's own settings by provider name.
 */
public class VolumeSnapshotConfigModelV0 {

    private final boolean enabled;
    private final String defaultProvider;
    private final Map<String, VolumeConfigModel> volumeConfig;
    private final Map<String, ObjectNode> providerConfig;

    /**
     * Jackson builds the object through this constructor. A missing "enabled" becomes false for
     * the primitive under Jackson's default, and missing maps arrive as null.
     */
    @JsonCreator
    public VolumeSnapshotConfigModelV0(@JsonProperty("enabled") boolean enabled,
                                       @JsonProperty("defaultProvider") String defaultProvider,
                                       @JsonProperty("volumeConfig") Map<String, VolumeConfigModel> volumeConfig,
                                       @JsonProperty("providerConfig") Map<String, ObjectNode> providerConfig) {
        this.enabled = enabled;
        this.defaultProvider = defaultProvider;
        // Missing maps become empty maps, so getters never return null. Map.copyOf also rejects
        // null keys and values, so a JSON null inside a map fails the read.
        this.volumeConfig = volumeConfig == null ? Map.of() : Map.copyOf(volumeConfig);
        this.providerConfig = providerConfig == null ? Map.of() : Map.copyOf(providerConfig);
    }

    public boolean isEnabled() {
        return enabled;
    }

    public Optional<String> getDefaultProvider() {
        // The null from a missing or null "defaultProvider" is exposed as an empty Optional.
        // VolumeSnapshotConfigService passes it on as the stored value.
        return Optional.ofNullable(defaultProvider);
    }

    public Map<String, VolumeConfigModel> getVolumeConfig() {
        return volumeConfig;
    }

    public Map<String, ObjectNode> getProviderConfig() {
        return providerConfig;
    }

    /**
     * A volume's settings: whether it is snapshotted and, optionally, with which provider.
     */
    public static class VolumeConfigModel {
        private final boolean enabled;
        private final String provider;

        /**
         * As with the outer model, a missing "enabled" reads as false and a missing "provider" as
         * null.
         */
        @JsonCreator
        public VolumeConfigModel(@JsonProperty("enabled") boolean enabled,
                                 @JsonProperty("provider") String provider) {
            this.enabled = enabled;
            this.provider = provider;
        }

        public boolean isEnabled() {
            return enabled;
        }

        public Optional<String> getProvider() {
            return Optional.ofNullable(provider);
        }

        @Override
        public boolean equals(Object o) {
            // Two volume settings are equal when both the flag and the provider match, with two
            // null providers counting as equal.
            if (!(o instanceof VolumeConfigModel)) {
                return false;
            }
            VolumeConfigModel that = (VolumeConfigModel) o;
            return enabled == that.enabled && Objects.equals(provider, that.provider);
        }

        @Override
        public int hashCode() {
            // Hashing uses the same two fields as equals.
            return Objects.hash(enabled, provider);
        }
    }
}
