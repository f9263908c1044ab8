/*
 * One share on a server in a network request, carrying a UUID, a name, a credentials switch and
 * optional credentials. The Jackson creator sets each field once and turns a null credentials
 * argument into Optional.empty. All four fields feed equals and hashCode, which lets shares be
 * held in the Set of NetworkRequestServerModel.
 */
package com.jalvelio.dto.networks;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.jalvelio.dto.credentials.CredentialsModel;

import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

public class NetworkRequestShareModel {
    private final UUID id;
    private final String name;
    private final boolean credentialsEnabled;
    private final Optional<CredentialsModel> credentials;

    @JsonCreator
    public NetworkRequestShareModel(@JsonProperty("id") UUID id,
                                    @JsonProperty("name") String name,
                                    @JsonProperty("credentialsEnabled") boolean credentialsEnabled,
                                    @JsonProperty("credentials") Optional<CredentialsModel> credentials) {
        this.id = id;
        this.name = name;
        this.credentialsEnabled = credentialsEnabled;
        // Without this default, getCredentials could return null, and a caller calling isPresent
        // on the result would throw.
        this.credentials = credentials != null ? credentials : Optional.empty();
    }

    public UUID getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public boolean isCredentialsEnabled() {
        return credentialsEnabled;
    }

    public Optional<CredentialsModel> getCredentials() {
        return credentials;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        NetworkRequestShareModel that = (NetworkRequestShareModel) o;
        // Credentials are compared through Optional.equals, which compares the contained
        // CredentialsModel values, so two shares with the same id but different credentials are
        // distinct set members.
        return Objects.equals(id, that.id) &&
                Objects.equals(name, that.name) &&
                Objects.equals(credentialsEnabled, that.credentialsEnabled) &&
                Objects.equals(credentials, that.credentials);
    }

    @Override
    public int hashCode() {
        return Objects.hash(id, name, credentialsEnabled, credentials);
    }

    @Override
    public String toString() {
        return "NetworkRequestShareModel{" +
                "id=" + id +
                ", name=" + name +
                ", credentialsEnabled=" + credentialsEnabled +
                ", credentials=" + credentials +
                '}';
    }
}
