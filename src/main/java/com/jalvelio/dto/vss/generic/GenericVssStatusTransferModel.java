/*
 * Reports as JSON whether something is supported and whether it is enabled, as two final booleans
 * set only by the @JsonCreator constructor. equals and hashCode both use exactly these two flags.
 */
package com.jalvelio.dto.vss.generic;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.Objects;

@JsonInclude(value = JsonInclude.Include.NON_NULL)
public class GenericVssStatusTransferModel {

    private final boolean supported;
    private final boolean enabled;

    /**
     * With required = true, Jackson fails deserialization when either property is absent, rather
     * than quietly defaulting it to false.
     */
    @JsonCreator
    public GenericVssStatusTransferModel(
            @JsonProperty(value = "supported", required = true) boolean supported,
            @JsonProperty(value = "enabled", required = true) boolean enabled
    ) {
        this.supported = supported;
        this.enabled = enabled;
    }

    public boolean isSupported() {
        return supported;
    }

    public boolean isEnabled() {
        return enabled;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        GenericVssStatusTransferModel that = (GenericVssStatusTransferModel) o;
        return enabled == that.enabled &&
                supported == that.supported;
    }

    @Override
    public int hashCode() {
        // Guava's Objects.hashCode boxes both flags and hashes them in order, so two instances
        // equal under equals always produce the same hash.
        return Objects.hashCode(enabled, supported);
    }

    @Override
    public String toString() {
        return "GenericVssStatusTransferModel{" +
                "supported=" + supported +
                ", enabled=" + enabled +
                '}';
    }
}
