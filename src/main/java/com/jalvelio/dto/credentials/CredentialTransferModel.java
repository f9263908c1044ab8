/*
 * Carries one credential entry between client and server: its UUID, the CredentialsType it belongs
 * to and the nested user name and password. Jackson builds it from the three JSON keys. Any field
 * may arrive null, and equals, hashCode and toString all tolerate that through Objects and string
 * concatenation.
 */
package com.jalvelio.dto.credentials;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Objects;
import java.util.UUID;

public class CredentialTransferModel {
    private final UUID id;
    private final CredentialsType type;
    private final CredentialsModel credentials;

    @JsonCreator
    public CredentialTransferModel(@JsonProperty("id") UUID id,
                                   @JsonProperty("type") CredentialsType type,
                                   @JsonProperty("credentials") CredentialsModel credentials) {
        this.id = id;
        this.type = type;
        this.credentials = credentials;
    }

    public UUID getId() {
        return id;
    }

    public CredentialsType getType() {
        return type;
    }

    public CredentialsModel getCredentials() {
        return credentials;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        CredentialTransferModel that = (CredentialTransferModel) o;
        // Equality includes the nested credentials, so the same id with a different password is a
        // different value.
        return Objects.equals(id, that.id) &&
                Objects.equals(type, that.type) &&
                Objects.equals(credentials, that.credentials);
    }

    @Override
    public int hashCode() {
        return Objects.hash(id, type, credentials);
    }

    @Override
    public String toString() {
        // The credentials part prints through CredentialsModel.toString, which masks the password.
        return "CredentialTransferModel{" +
                "id=" + id +
                ", type=" + type +
                ", credentials=" + credentials +
                '}';
    }
}
