/*
 * Holds an immutable value carried as JSON: Jackson builds it through the annotated constructor,
 * the getters wrap the two nullable fields in Optional, and equals and hashCode compare all three
 * fields. The nested Builder starts empty or from an existing model, lets fields be replaced one
 * at a time, and build creates a new model from whatever was set.
 */
package com.jalvelio.dto;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.jalvelio.dto.credentials.CredentialsModel;

import java.util.Objects;
import java.util.Optional;

/**
 * A log-on as it is stored and sent: the plain credentials, their encrypted form, or both; decryptionError tells that the stored form could not be decrypted.
 */
public class AuthenticationModel {
    /**
     * May be null; getCredentials turns null into an empty Optional.
     */
    private final CredentialsModel credentials;
    private final String credentialsEncrypted;
    /**
     * A primitive, so it is never null; it defaults to false in the builder.
     */
    private final boolean decryptionError;

    @JsonCreator
    public AuthenticationModel(@JsonProperty("credentials") CredentialsModel credentials,
                               @JsonProperty("credentialsEncrypted") String credentialsEncrypted,
                               @JsonProperty("decryptionError") boolean decryptionError) {
        this.credentials = credentials;
        this.credentialsEncrypted = credentialsEncrypted;
        this.decryptionError = decryptionError;
    }

    public Optional<CredentialsModel> getCredentials() {
        return Optional.ofNullable(credentials);
    }

    public Optional<String> getCredentialsEncrypted() {
        return Optional.ofNullable(credentialsEncrypted);
    }

    public boolean isDecryptionError() {
        return decryptionError;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        AuthenticationModel that = (AuthenticationModel) o;
        // Objects.equals boxes the two booleans, which gives the same result as comparing them
        // with ==.
        return Objects.equals(credentials, that.credentials) &&
                Objects.equals(credentialsEncrypted, that.credentialsEncrypted) &&
                Objects.equals(decryptionError, that.decryptionError);
    }

    @Override
    public int hashCode() {
        return Objects.hash(credentials, credentialsEncrypted, decryptionError);
    }

    /**
     * Builder fields start as null and false and nothing is validated, so build can produce a
     * model with neither credentials nor an encrypted form.
     */
    public static class Builder {
        private CredentialsModel credentials;
        private String credentialsEncrypted;
        private boolean decryptionError;

        public Builder() {
        }

        /**
         * Takes the source's field values, sharing its CredentialsModel reference, so that one
         * field can be changed while the source model stays as it is.
         */
        public Builder(AuthenticationModel source) {
            this.credentials = source.credentials;
            this.credentialsEncrypted = source.credentialsEncrypted;
            this.decryptionError = source.decryptionError;
        }

        /**
         * Setters return this so calls can be chained; calling a setter again overwrites the
         * earlier value.
         */
        public Builder credentials(CredentialsModel credentials) {
            this.credentials = credentials;
            return this;
        }

        public Builder credentialsEncrypted(String credentialsEncrypted) {
            this.credentialsEncrypted = credentialsEncrypted;
            return this;
        }

        public Builder decryptionError(boolean decryptionError) {
            this.decryptionError = decryptionError;
            return this;
        }

        /** Plain credentials from a user name and a password, which may be null. */
        public Builder credentials(String username, String password) {
            // Wraps the pair in a new CredentialsModel and replaces any credentials that were set
            // before.
            return credentials(new CredentialsModel(username, password));
        }

        public AuthenticationModel build() {
            // Each call makes a new model from the current fields, so one builder can produce
            // several models.
            return new AuthenticationModel(credentials, credentialsEncrypted, decryptionError);
        }
    }
}
