/*
 * Carries what is needed to ask a server for its databases: the module, the server id, the server
 * name and the log-on. It exposes them through the CapitaSqlServerModel getters, so code written
 * against that interface accepts it. It has no builder, equals or hashCode, so two instances are
 * equal only when they are the same object.
 */
package com.jalvelio.dto.capita;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.jalvelio.dto.AuthenticationModel;

import java.util.UUID;

/**
 * A request for the databases of a server.
 */
public class CapitaDatabaseRequestServerModel implements CapitaSqlServerModel {

    private final CapitaModule capitaModule;
    private final UUID id;
    private final String server;
    private final AuthenticationModel authenticationModel;

    @JsonCreator
    public CapitaDatabaseRequestServerModel(@JsonProperty("capitaModule") CapitaModule capitaModule,
                                            @JsonProperty("id") UUID id,
                                            @JsonProperty("server") String server,
                                            @JsonProperty("authenticationModel") AuthenticationModel authenticationModel) {
        this.capitaModule = capitaModule;
        this.id = id;
        this.server = server;
        this.authenticationModel = authenticationModel;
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

    @Override
    public AuthenticationModel getAuthenticationModel() {
        return authenticationModel;
    }
}
