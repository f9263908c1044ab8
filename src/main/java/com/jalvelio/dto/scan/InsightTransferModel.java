/*
 * Holds two flags, licensed and discoveryDisabled, as an immutable value that Jackson builds
 * through the annotated constructor. equals, hashCode and toString all use both flags, so
 * instances compare by value.
 */
package com.jalvelio.dto.scan;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Objects;

public class InsightTransferModel {
    private final boolean licensed;
    private final boolean discoveryDisabled;

    @JsonCreator
    public InsightTransferModel(@JsonProperty("licensed") boolean licensed,
                                @JsonProperty("discoveryDisabled") boolean discoveryDisabled) {
        this.licensed = licensed;
        this.discoveryDisabled = discoveryDisabled;
    }

    public boolean isLicensed() {
        return licensed;
    }

    public boolean isDiscoveryDisabled() {
        return discoveryDisabled;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        InsightTransferModel that = (InsightTransferModel) o;
        // Objects.equals boxes each boolean before comparing, which gives the same result as ==,
        // so this is true only when both flags match.
        return Objects.equals(licensed, that.licensed) &&
                Objects.equals(discoveryDisabled, that.discoveryDisabled);
    }

    @Override
    public int hashCode() {
        // The four flag combinations give four distinct hashes; for example, licensed true with
        // discoveryDisabled false gives 31 * (31 + 1231) + 1237 = 40359.
        return Objects.hash(licensed, discoveryDisabled);
    }

    @Override
    public String toString() {
        return "InsightTransferModel{" +
                "licensed=" + licensed +
                ", discoveryDisabled=" + discoveryDisabled +
                '}';
    }
}
