/*
 * Immutable value pairing a volume id with a provider id, built by Jackson through the annotated
 * constructor and compared on both ids.
 */
package com.jalvelio.dto.vss;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Objects;

public class VssProviderConfigurationDto {

    private final String volumeId;
    private final String providerId;

    /**
     * Jackson fills the fields from the JSON keys "volumeId" and "providerId"; nothing here checks
     * them for null.
     */
    public VssProviderConfigurationDto(@JsonProperty("volumeId") String volumeId,
                                       @JsonProperty("providerId") String providerId) {
        this.volumeId = volumeId;
        this.providerId = providerId;
    }

    public String getVolumeId() {
        return volumeId;
    }

    public String getProviderId() {
        return providerId;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Comparing getClass rather than using instanceof means a subclass instance never equals
        // this one.
        if (o == null || getClass() != o.getClass()) return false;
        VssProviderConfigurationDto that = (VssProviderConfigurationDto) o;
        // Both ids take part, so one volume paired with two providers gives two distinct entries.
        return Objects.equals(getVolumeId(), that.getVolumeId()) && Objects.equals(getProviderId(), that.getProviderId());
    }

    @Override
    public int hashCode() {
        // Hashes the same two fields equals compares, so equal instances share a hash;
        // Objects.hash accepts null ids.
        return Objects.hash(getVolumeId(), getProviderId());
    }

    @Override
    public String toString() {
        return "VssProviderConfiguration{" +
                "volumeId='" + volumeId + '\'' +
                ", providerId='" + providerId + '\'' +
                '}';
    }
}
