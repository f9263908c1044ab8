/*
 * Tells the web API whether a restart is pending, as one boolean read from or written to
 * "restartRequired". Two instances with the same flag are equal.
 */
package com.jalvelio.dto.host;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Objects;

public class HostStateTransferModel {
    private final boolean restartRequired;

    @JsonCreator
    public HostStateTransferModel(@JsonProperty("restartRequired") boolean restartRequired) {
        this.restartRequired = restartRequired;
    }

    public boolean isRestartRequired() {
        return restartRequired;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        HostStateTransferModel that = (HostStateTransferModel) o;
        return Objects.equals(restartRequired, that.restartRequired);
    }

    @Override
    public int hashCode() {
        // Only two hash values can occur: 31 + 1231 = 1262 for true and 31 + 1237 = 1268 for
        // false.
        return Objects.hash(restartRequired);
    }

    @Override
    public String toString() {
        return "HostStateTransferModel{" +
                "restartRequired=" + restartRequired +
                '}';
    }
}
