/*
 * An immutable value holder that pairs the host's VSS providers with the provider chosen for each
 * volume. VssFeatureIO maps it to and from its DTOs, and a configuration refers to a provider only
 * by its id string.
 */
package com.jalvelio.service.vss;

import com.google.common.collect.ImmutableList;

import java.util.List;

/**
 * The VSS providers installed on the host and the provider chosen for each volume.
 */
public class VssModel {
    private final List<VssProviderModel> providers;
    private final List<VssProviderConfiguration> providerConfigurations;

    public VssModel(List<VssProviderModel> providers, List<VssProviderConfiguration> providerConfigurations) {
        // Both lists are copied into ImmutableLists, so later changes to the caller's lists do not
        // show here and the getters return read-only lists. A null list or a null element throws
        // NullPointerException.
        this.providers = ImmutableList.copyOf(providers);
        this.providerConfigurations = ImmutableList.copyOf(providerConfigurations);
    }

    public List<VssProviderModel> getProviders() {
        return providers;
    }

    public List<VssProviderConfiguration> getProviderConfigurations() {
        return providerConfigurations;
    }

    /**
     * One installed provider; the default provider has an empty id.
     */
    public static class VssProviderModel {
        private final String id;
        private final String name;
        /**
         * Kept on the model, but VssFeatureIO.convert leaves it out of the web DTO.
         */
        private final String version;

        public VssProviderModel(String id, String name, String version) {
            this.id = id;
            this.name = name;
            this.version = version;
        }

        public String getId() {
            return id;
        }

        public String getName() {
            return name;
        }

        public String getVersion() {
            return version;
        }
    }

    /**
     * The provider chosen for one volume, by volume and provider id.
     */
    public static class VssProviderConfiguration {
        private final String volumeId;
        /**
         * Not checked against the providers list; it is stored exactly as given.
         */
        private final String providerId;

        public VssProviderConfiguration(String volumeId, String providerId) {
            this.volumeId = volumeId;
            this.providerId = providerId;
        }

        public String getVolumeId() {
            return volumeId;
        }

        public String getProviderId() {
            return providerId;
        }
    }
}
