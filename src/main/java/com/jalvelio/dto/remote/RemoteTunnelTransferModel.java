/*
 * Carries the remote management state, an access type as plain text and an optional error message
 * as an immutable value that Jackson builds through the annotated constructor. A null error
 * becomes Optional.empty(), and equals, hashCode and toString all use the three fields.
 */
package com.jalvelio.dto.remote;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Objects;
import java.util.Optional;

public class RemoteTunnelTransferModel {
    private final boolean remoteManagementEnabled;
    private final String accessType;
    private final Optional<String> error;

    @JsonCreator
    public RemoteTunnelTransferModel(@JsonProperty("remoteManagementEnabled") boolean remoteManagementEnabled,
                                     @JsonProperty("accessType") String accessType,
                                     @JsonProperty("error") Optional<String> error) {
        this.remoteManagementEnabled = remoteManagementEnabled;
        // Kept as given, so a missing accessType stays null; equals still works then, since
        // Objects.equals treats two nulls as equal.
        this.accessType = accessType;
        this.error = error != null ? error : Optional.empty();
    }

    public boolean isRemoteManagementEnabled() {
        return remoteManagementEnabled;
    }

    public String getAccessType() {
        return accessType;
    }

    public Optional<String> getError() {
        return error;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // getClass() makes equality need the exact same class, so a subclass instance never equals
        // this one.
        if (o == null || getClass() != o.getClass()) return false;
        RemoteTunnelTransferModel that = (RemoteTunnelTransferModel) o;
        return Objects.equals(remoteManagementEnabled, that.remoteManagementEnabled) &&
                Objects.equals(accessType, that.accessType) &&
                Objects.equals(error, that.error);
    }

    @Override
    public int hashCode() {
        return Objects.hash(remoteManagementEnabled, accessType, error);
    }

    @Override
    public String toString() {
        return "RemoteTunnelTransferModel{" +
                "remoteManagementEnabled=" + remoteManagementEnabled +
                ", accessType=" + accessType +
                ", error=" + error +
                '}';
    }
}
