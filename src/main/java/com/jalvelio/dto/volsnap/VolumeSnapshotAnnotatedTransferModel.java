/*
 * Immutable JSON model of volume snapshot settings in annotated form, where each effective value
 * sits beside a ConfigAnnotationDto describing its candidates and source. The top level holds the
 * available volumes with the providers each supports, a global enabled flag and default provider,
 * per-volume settings keyed by string, and provider settings as untyped JSON objects. Jackson
 * builds every level through annotated constructors. The two maps are copied into immutable form;
 * every other member is kept as passed in.
 */
package com.jalvelio.dto.volsnap;

import com.fasterxml.jackson.annotation.JsonAlias;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.google.common.collect.ImmutableMap;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class VolumeSnapshotAnnotatedTransferModel {

    /**
     * Stored without copying, so if the caller's list is mutable, later changes to it show through
     * this getter; a missing key leaves it null.
     */
    private final List<VolumeSupport> availableVolumes;
    private final boolean enabled;
    /**
     * Pairs the plain enabled flag with its candidate values and source marker.
     */
    private final ConfigAnnotationDto<Boolean> enabledAnnotation;
    private final String defaultProvider;
    private final ConfigAnnotationDto<String> defaultProviderAnnotation;
    private final Map<String, VolumeAnnotatedTransferModel> volumeConfig;
    /**
     * Each value is an untyped Jackson ObjectNode, so provider settings are held without a fixed
     * schema.
     */
    private final Map<String, ObjectNode> providerConfig;

    @JsonCreator
    public VolumeSnapshotAnnotatedTransferModel(@JsonProperty("availableVolumes") List<VolumeSupport> availableVolumes,
                                                @JsonProperty("enabled") boolean enabled,
                                                @JsonProperty("enabledAnnotation") ConfigAnnotationDto<Boolean> enabledAnnotation,
                                                @JsonProperty("defaultProvider") String defaultProvider,
                                                @JsonProperty("defaultProviderAnnotation") ConfigAnnotationDto<String> defaultProviderAnnotation,
                                                @JsonProperty("volumeConfig") Map<String, VolumeAnnotatedTransferModel> volumeConfig,
                                                @JsonProperty("providerConfig") Map<String, ObjectNode> providerConfig) {
        this.availableVolumes = availableVolumes;
        this.enabled = enabled;
        this.enabledAnnotation = enabledAnnotation;
        this.defaultProvider = defaultProvider;
        this.defaultProviderAnnotation = defaultProviderAnnotation;
        // A missing or null map becomes an empty map, so this getter never returns null.
        // ImmutableMap.copyOf throws on a null key or value, keeps the source's iteration order,
        // and stops later changes to the caller's map from showing through.
        this.volumeConfig = volumeConfig != null ? ImmutableMap.copyOf(volumeConfig) : Collections.emptyMap();
        this.providerConfig = providerConfig != null ? ImmutableMap.copyOf(providerConfig) : Collections.emptyMap();
    }

    public List<VolumeSupport> getAvailableVolumes() {
        return availableVolumes;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public ConfigAnnotationDto<Boolean> getEnabledAnnotation() {
        return enabledAnnotation;
    }

    public String getDefaultProvider() {
        return defaultProvider;
    }

    public ConfigAnnotationDto<String> getDefaultProviderAnnotation() {
        return defaultProviderAnnotation;
    }

    public Map<String, VolumeAnnotatedTransferModel> getVolumeConfig() {
        return volumeConfig;
    }

    public Map<String, ObjectNode> getProviderConfig() {
        return providerConfig;
    }

    /**
     * One element of availableVolumes: a volume name, its mount points and a set of provider
     * names. Neither collection is copied or null-checked.
     */
    public static class VolumeSupport {

        private final String volumeName;
        private final List<String> mountPoints;
        private final Set<String> supportedProviders;

        /**
         * JsonAlias lets input use the key mountPoint as well as mountPoints, so {"mountPoint":
         * ["/data"]} yields a one-element list. The value must still be a JSON array unless the
         * mapper accepts single values as arrays.
         */
        @JsonCreator
        public VolumeSupport(@JsonProperty("volumeName") String volumeName, @JsonProperty("mountPoints") @JsonAlias("mountPoint") List<String> mountPoints, @JsonProperty("supportedProviders") Set<String> supportedProviders) {
            this.volumeName = volumeName;
            this.mountPoints = mountPoints;
            this.supportedProviders = supportedProviders;
        }

        public String getVolumeName() {
            return volumeName;
        }

        public List<String> getMountPoints() {
            return mountPoints;
        }

        public Set<String> getSupportedProviders() {
            return supportedProviders;
        }
    }

    /**
     * The value type of volumeConfig, holding one volume's enabled flag and provider name, each
     * paired with its annotation.
     */
    public static class VolumeAnnotatedTransferModel {

        private final boolean enabled;
        private final ConfigAnnotationDto<Boolean> enabledAnnotation;
        private final String provider;
        private final ConfigAnnotationDto<String> providerAnnotation;

        @JsonCreator
        public VolumeAnnotatedTransferModel(@JsonProperty("enabled") boolean enabled,
                                            @JsonProperty("enabledAnnotation") ConfigAnnotationDto<Boolean> enabledAnnotation,
                                            @JsonProperty("provider") String provider,
                                            @JsonProperty("providerAnnotation") ConfigAnnotationDto<String> providerAnnotation) {
            this.enabled = enabled;
            this.enabledAnnotation = enabledAnnotation;
            this.provider = provider;
            this.providerAnnotation = providerAnnotation;
        }

        public boolean isEnabled() {
            return enabled;
        }

        public ConfigAnnotationDto<Boolean> getEnabledAnnotation() {
            return enabledAnnotation;
        }

        public String getProvider() {
            return provider;
        }

        public ConfigAnnotationDto<String> getProviderAnnotation() {
            return providerAnnotation;
        }

        /**
         * Only this nested class defines toString; the outer class and VolumeSupport fall back to
         * Object's identity-based text.
         */
        @Override
        public String toString() {
            return "VolumeAnnotatedTransferModel{" +
                    "enabled=" + enabled +
                    ", enabledAnnotation=" + enabledAnnotation +
                    ", provider='" + provider + '\'' +
                    ", providerAnnotation=" + providerAnnotation +
                    '}';
        }
    }

}
