/*
 * Carries a server configuration that is to be checked before it is saved, exposed through
 * CapitaSqlServerModel plus an optional dump path. Jackson builds it from a full
 * AuthenticationModel. Builder instead accepts only plain credentials and wraps them in a new
 * AuthenticationModel at build time. The class has no equals or hashCode, so instances are
 * compared by identity.
 */
package com.jalvelio.dto.capita;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.jalvelio.dto.AuthenticationModel;
import com.jalvelio.dto.credentials.CredentialsModel;

import java.util.Optional;
import java.util.UUID;

/**
 * A server configuration to test before it is saved.
 */
public class CapitaVerifyServerModel implements CapitaSqlServerModel {

    private final CapitaModule capitaModule;
    private final UUID id;
    private final String server;
    /**
     * May be null; getDumpPath turns that into Optional.empty().
     */
    private final String dumpPath;
    private final AuthenticationModel authenticationModel;

    @JsonCreator
    public CapitaVerifyServerModel(@JsonProperty("capitaModule") CapitaModule capitaModule,
                                   @JsonProperty("id") UUID id,
                                   @JsonProperty("server") String server,
                                   @JsonProperty("dumpPath") String dumpPath,
                                   @JsonProperty("authenticationModel") AuthenticationModel authenticationModel) {
        this.capitaModule = capitaModule;
        this.id = id;
        this.server = server;
        this.dumpPath = dumpPath;
        this.authenticationModel = authenticationModel;
    }

    public static Builder builder() {
        return new Builder();
    }

    @Override
    public CapitaModule getCapitaModule() {
        return capitaModule;
    }

    @Override
    public UUID getId() {
        return id;
    }

    @Override
    public String getServer() {
        return server;
    }

    /** Where the dumps are to be written; empty for the default. */
    public Optional<String> getDumpPath() {
        return Optional.ofNullable(dumpPath);
    }

    @Override
    public AuthenticationModel getAuthenticationModel() {
        return authenticationModel;
    }

    public static class Builder {
        private CapitaModule capitaModule;
        private UUID id;
        private String server;
        private String dumpPath;
        /**
         * Only credentials are kept, not a full AuthenticationModel, so anything else the
         * authentication could hold is left at the AuthenticationModel.Builder defaults.
         */
        private CredentialsModel credentials;

        /**
         * Named module, although the field and the JSON property are capitaModule.
         */
        public Builder module(CapitaModule capitaModule) {
            this.capitaModule = capitaModule;
            return this;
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

        public Builder credentials(CredentialsModel credentials) {
            this.credentials = credentials;
            return this;
        }

        public CapitaVerifyServerModel build() {
            // A new AuthenticationModel is made on each build, even when credentials were never
            // set, in which case null is passed to credentials(...).
            return new CapitaVerifyServerModel(capitaModule, id, server, dumpPath,
                    new AuthenticationModel.Builder().credentials(credentials).build());
        }
    }
}
