/*
 * Holds two lists deserialized by Jackson, providers and provider configuration, and replaces a
 * missing list with an empty one. Value equality and hashing cover both lists, so two models read
 * from identical JSON compare equal when their elements do.
 */
package com.jalvelio.dto.vss;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

public class VssModelDto {

    public static final String MODEL_NAME = "VssModel.json";

    private final List<VssProviderModelDto> providers;
    private final List<VssProviderConfigurationDto> providerConfiguration;

    /**
     * Note that the JSON key is "configuration", not "providerConfiguration", so input files must
     * use that name.
     */
    @JsonCreator
    public VssModelDto(@JsonProperty("providers") List<VssProviderModelDto> providers,
                       @JsonProperty("configuration") List<VssProviderConfigurationDto> providerConfiguration) {
        // Null becomes an immutable empty list, so equals and hashCode never meet null; a non-null
        // list is kept by reference, not copied.
        this.providers = Optional.ofNullable(providers).orElseGet(Collections::emptyList);
        this.providerConfiguration = Optional.ofNullable(providerConfiguration).orElseGet(Collections::emptyList);
    }

    public List<VssProviderModelDto> getProviders() {
        return providers;
    }

    public List<VssProviderConfigurationDto> getProviderConfiguration() {
        return providerConfiguration;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        VssModelDto vssModel = (VssModelDto) o;
        // List.equals is order-sensitive, so the same providers in a different order make two
        // models unequal.
        return getProviders().equals(vssModel.getProviders()) && getProviderConfiguration().equals(vssModel.getProviderConfiguration());
    }

    @Override
    public int hashCode() {
        return Objects.hash(getProviders(), getProviderConfiguration());
    }

    @Override
    public String toString() {
        return "VssModel{" +
                "providers=" + providers +
                ", providerConfiguration=" + providerConfiguration +
                '}';
    }
}
