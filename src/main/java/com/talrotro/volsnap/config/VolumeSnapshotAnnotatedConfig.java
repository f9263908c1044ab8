/*
 * Read-only view of the volume snapshot configuration. Each value is held as a ConfigAnnotation,
 * so callers get both the winning value and its source. Top-level and per-volume flags fall back
 * to false when no source has a value. Provider settings are kept as raw JSON objects and
 * converted to a provider's annotated config class only on request, through the shared
 * ObjectMapper.
 */
package com.talrotro.volsnap.config;

import com.talrotro.volsnap.spi.ProviderAnnotatedConfig;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.Map;
import java.util.Optional;

/**
 * The volume snapshot configuration in effect, each value annotated with its source.
 */
public class VolumeSnapshotAnnotatedConfig {

    private final ConfigAnnotation<Boolean> enabled;
    private final ConfigAnnotation<String> defaultProvider;
    private final Map<String, AnnotatedVolumeConfig> volumeConfig;
    private final Map<String, ObjectNode> providerConfig;
    private final ObjectMapper objectMapper;

    public VolumeSnapshotAnnotatedConfig(ConfigAnnotation<Boolean> enabled, ConfigAnnotation<String> defaultProvider,
                                         Map<String, AnnotatedVolumeConfig> volumeConfig,
                                         Map<String, ObjectNode> providerConfig, ObjectMapper objectMapper) {
        this.enabled = enabled;
        this.defaultProvider = defaultProvider;
        // Map.copyOf gives unmodifiable copies and throws on null keys or values. Callers cannot
        // change the volume map returned by getVolumeConfig.
        this.volumeConfig = Map.copyOf(volumeConfig);
        this.providerConfig = Map.copyOf(providerConfig);
        this.objectMapper = objectMapper;
    }

    public boolean isEnabled() {
        // Annotations from VolumeSnapshotConfigService always carry a false default, so orElse
        // here only matters for annotations built elsewhere with no value at all.
        return enabled.getValue().orElse(false);
    }

    public ConfigAnnotation<Boolean> getEnabledAnnotation() {
        return enabled;
    }

    public Optional<String> getDefaultProvider() {
        return defaultProvider.getValue();
    }

    public ConfigAnnotation<String> getDefaultProviderAnnotation() {
        return defaultProvider;
    }

    public Map<String, AnnotatedVolumeConfig> getVolumeConfig() {
        return volumeConfig;
    }

    /**
     * The provider's stored settings read as its annotated config class; a provider without stored
     * settings reads from an empty object, so it shows its defaults.
     */
    public <A extends ProviderAnnotatedConfig> A getAnnotatedProviderConfig(String providerName, Class<A> type) {
        // A provider name with no stored entry gets an empty JSON object. Converting {} leaves
        // every field of the target class at its own default.
        ObjectNode stored = providerConfig.getOrDefault(providerName, objectMapper.createObjectNode());
        // convertValue maps the JSON tree onto the given class. Data that does not fit that class
        // raises Jackson's IllegalArgumentException.
        return objectMapper.convertValue(stored, type);
    }

    /**
     * One volume's settings, annotated.
     */
    public static class AnnotatedVolumeConfig {
        private final ConfigAnnotation<Boolean> enabled;
        private final ConfigAnnotation<String> provider;

        public AnnotatedVolumeConfig(ConfigAnnotation<Boolean> enabled, ConfigAnnotation<String> provider) {
            this.enabled = enabled;
            this.provider = provider;
        }

        public boolean isEnabled() {
            // An absent value in every source counts as not enabled.
            return enabled.getValue().orElse(false);
        }

        public ConfigAnnotation<Boolean> getEnabledAnnotation() {
            return enabled;
        }

        public Optional<String> getProvider() {
            return provider.getValue();
        }

        public ConfigAnnotation<String> getProviderAnnotation() {
            return provider;
        }
    }
}
