/*
 * Wraps the set of servers sent in a network request, each a NetworkRequestServerModel with its
 * shares; equality, hash and toString delegate to that set.
 */
package com.jalvelio.dto.networks;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Objects;
import java.util.Set;

public class NetworkRequestModel {
    private final Set<NetworkRequestServerModel> servers;

    @JsonCreator
    public NetworkRequestModel(@JsonProperty("servers") Set<NetworkRequestServerModel> servers) {
        // The set is kept as passed, without a null check or a copy, so a null argument leaves
        // getServers returning null.
        this.servers = servers;
    }

    public Set<NetworkRequestServerModel> getServers() {
        return servers;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        NetworkRequestModel that = (NetworkRequestModel) o;
        return Objects.equals(servers, that.servers);
    }

    @Override
    public int hashCode() {
        return Objects.hash(servers);
    }

    @Override
    public String toString() {
        return "NetworkRequestModel{" +
                "servers=" + servers +
                '}';
    }
}
