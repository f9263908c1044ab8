/*
 * Immutable JSON record pairing a credential id with its credential, built by Jackson through the
 * annotated constructor. Equality and hash use both fields and tolerate null, so two entries with
 * the same id but different credentials are not equal.
 */
package com.jalvelio.service.credentials.model;

import com.jalvelio.dto.credentials.CredentialsModel;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Objects;
import java.util.UUID;

/**
 * One stored credential, under the id the store entries refer to.
 */
public class CredentialEntryModel {
    private final UUID credentialsId;
    private final CredentialsModel credentials;

    /**
     * The property names must match the stored JSON keys. A missing key arrives as null, since no
     * property is marked required.
     */
    @JsonCreator
    public CredentialEntryModel(@JsonProperty("credentialsId") UUID credentialsId,
                                @JsonProperty("credentials") CredentialsModel credentials) {
        this.credentialsId = credentialsId;
        this.credentials = credentials;
    }

    public UUID getCredentialsId() {
        return credentialsId;
    }

    public CredentialsModel getCredentials() {
        return credentials;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof CredentialEntryModel)) {
            return false;
        }
        CredentialEntryModel other = (CredentialEntryModel) o;
        return Objects.equals(credentialsId, other.credentialsId) && Objects.equals(credentials, other.credentials);
    }

    @Override
    public int hashCode() {
        return Objects.hash(credentialsId, credentials);
    }
}
