/*
 * Immutable account record that Jackson builds through the annotated constructor, matching each
 * JSON property to the parameter of the same name; each getter returns its stored value unchanged,
 * so the object does nothing beyond holding its five values.
 */
package com.jalvelio.dto.account;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Optional;

public class AccountDto {
    private final String name;
    private final String group;
    private final String accountServer;
    private final Optional<String> storageServer;
    private final boolean registered;

    @JsonCreator
    public AccountDto(@JsonProperty("name") String name,
                      @JsonProperty("group") String group,
                      @JsonProperty("accountServer") String accountServer,
                      @JsonProperty("storageServer") Optional<String> storageServer,
                      @JsonProperty("registered") boolean registered) {
        this.name = name;
        this.group = group;
        this.accountServer = accountServer;
        // A null argument becomes an empty Optional, so getStorageServer never returns null; the
        // other fields keep null as given.
        this.storageServer = storageServer != null ? storageServer : Optional.empty();
        this.registered = registered;
    }

    public String getName() {
        return name;
    }

    public String getGroup() {
        return group;
    }

    public String getAccountServer() {
        return accountServer;
    }

    public Optional<String> getStorageServer() {
        return storageServer;
    }

    public boolean isRegistered() {
        return registered;
    }
}
