/*
 * Holds one server as the user configured it: an id, optional values for server name and dump
 * path, the chosen databases and the authentication used to reach it. The getters for name and
 * dump path wrap null in Optional, so callers can fall back to another value when they are empty.
 * Builder copies an instance field by field, and its credentials method rebuilds only the log-on
 * part of the authentication. Because authenticationModel and credentials both write the same
 * field, whichever is called last decides it.
 */
package com.jalvelio.dto.capita;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.jalvelio.dto.AuthenticationModel;
import com.jalvelio.dto.credentials.CredentialsModel;

import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

/**
 * A server as the user configured it; name and dump path are empty where the discovered ones apply.
 */
public class CapitaUserServerModel {
    private final UUID id;
    private final String server;
    private final String dumpPath;
    private final Set<CapitaUserDatabaseModel> databases;
    /**
     * Part of equals and hashCode, so two servers that differ only in log-on are distinct.
     */
    private final AuthenticationModel authenticationModel;

    @JsonCreator
    public CapitaUserServerModel(@JsonProperty("id") UUID id,
                                 @JsonProperty("server") String server,
                                 @JsonProperty("dumpPath") String dumpPath,
                                 @JsonProperty("databases") Set<CapitaUserDatabaseModel> databases,
                                 @JsonProperty("authenticationModel") AuthenticationModel authenticationModel) {
        this.id = id;
        this.server = server;
        this.dumpPath = dumpPath;
        this.databases = databases;
        this.authenticationModel = authenticationModel;
    }

    public UUID getId() {
        return id;
    }

    public Optional<String> getServer() {
        return Optional.ofNullable(server);
    }

    public Optional<String> getDumpPath() {
        return Optional.ofNullable(dumpPath);
    }

    /**
     * Returned as stored, so a null set stays null.
     */
    public Set<CapitaUserDatabaseModel> getDatabases() {
        return databases;
    }

    public AuthenticationModel getAuthenticationModel() {
        return authenticationModel;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        CapitaUserServerModel that = (CapitaUserServerModel) o;
        // All five fields take part, authenticationModel included through its own equals.
        return Objects.equals(id, that.id) &&
                Objects.equals(server, that.server) &&
                Objects.equals(dumpPath, that.dumpPath) &&
                Objects.equals(databases, that.databases) &&
                Objects.equals(authenticationModel, that.authenticationModel);
    }

    @Override
    public int hashCode() {
        return Objects.hash(id, server, dumpPath, databases, authenticationModel);
    }

    public static Builder builder() {
        return new Builder();
    }

    public static Builder builder(CapitaUserServerModel source) {
        return new Builder(source);
    }

    public static class Builder {
        private UUID id;
        private String server;
        private String dumpPath;
        private Set<CapitaUserDatabaseModel> databases;
        private AuthenticationModel authenticationModel;

        public Builder() {
        }

        /**
         * Copies every field of source, with the databases set and the authentication taken by
         * reference.
         */
        public Builder(CapitaUserServerModel source) {
            this.id = source.id;
            this.server = source.server;
            this.dumpPath = source.dumpPath;
            this.databases = source.databases;
            this.authenticationModel = source.authenticationModel;
        }

        public Builder id(UUID id) {
            this.id = id;
            return this;
        }

        public Builder server(String server) {
            this.server = server;
            return this;
        }

        public Builder dumpPath(String dumpPath) {
            this.dumpPath = dumpPath;
            return this;
        }

        public Builder databases(Set<CapitaUserDatabaseModel> databases) {
            this.databases = databases;
            return this;
        }

        /**
         * Replaces the whole authentication, dropping any credentials set earlier through
         * credentials(...).
         */
        public Builder authenticationModel(AuthenticationModel authenticationModel) {
            this.authenticationModel = authenticationModel;
            return this;
        }

        /** Sets the plain log-on, keeping the rest of the authentication. */
        public Builder credentials(CredentialsModel credentials) {
            // With no authentication yet, starts from a blank AuthenticationModel.Builder;
            // otherwise it copies the current one. Setting credentials twice therefore replaces
            // the first log-on rather than adding to it.
            this.authenticationModel = (authenticationModel == null ? new AuthenticationModel.Builder()
                    : new AuthenticationModel.Builder(authenticationModel)).credentials(credentials).build();
            return this;
        }

        /**
         * Fields pass through unchecked, so an unset authenticationModel stays null.
         */
        public CapitaUserServerModel build() {
            return new CapitaUserServerModel(id, server, dumpPath, databases, authenticationModel);
        }
    }
}
