/*
 * Immutable store entry that links a location's id and type to a credential id, which matches the
 * id of a CredentialEntryModel. Jackson builds it through the annotated constructor, and code can
 * build it through the Builder, whose build passes the same three values. Equality and hash cover
 * all three fields.
 */
package com.jalvelio.service.credentials.model;

import com.jalvelio.dto.credentials.CredentialsType;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Objects;
import java.util.UUID;

/**
 * An entry of the credentials store: a location of the given type and the id of its credential.
 */
public class CredentialStoreModel {
    /**
     * Id of the entry itself, not of the credential it uses.
     */
    private final UUID id;
    private final CredentialsType type;
    private final UUID credentialsId;

    @JsonCreator
    public CredentialStoreModel(@JsonProperty("id") UUID id,
                                @JsonProperty("type") CredentialsType type,
                                @JsonProperty("credentialsId") UUID credentialsId) {
        this.id = id;
        this.type = type;
        this.credentialsId = credentialsId;
    }

    public UUID getId() {
        return id;
    }

    public CredentialsType getType() {
        return type;
    }

    public UUID getCredentialsId() {
        return credentialsId;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof CredentialStoreModel)) {
            return false;
        }
        CredentialStoreModel other = (CredentialStoreModel) o;
        // Type is an enum, so an identity comparison is enough and also handles null.
        return Objects.equals(id, other.id) && type == other.type && Objects.equals(credentialsId, other.credentialsId);
    }

    @Override
    public int hashCode() {
        return Objects.hash(id, type, credentialsId);
    }

    /**
     * Mutable and unsynchronized. Unset fields build as null, and each build makes a new model
     * from the current values, so one builder can produce several models.
     */
    public static class Builder {
        private UUID id;
        private CredentialsType type;
        private UUID credentialsId;

        public Builder id(UUID id) {
            this.id = id;
            return this;
        }

        public Builder type(CredentialsType type) {
            this.type = type;
            return this;
        }

        public Builder credentialsId(UUID credentialsId) {
            this.credentialsId = credentialsId;
            return this;
        }

        public CredentialStoreModel build() {
            return new CredentialStoreModel(id, type, credentialsId);
        }
    }
}
