/*
 * Holds a server with its UUID, its name and a set of NetworkShareModel entries, in the same shape
 * as NetworkRequestServerModel but typed with NetworkShareModel shares. All three fields are set
 * once through the Jackson creator and take part in equals, hashCode and toString.
 */
package com.jalvelio.dto.networks;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Objects;
import java.util.Set;
import java.util.UUID;

public class NetworkServerModel {
    private final UUID id;
    private final String name;
    private final Set<NetworkShareModel> shares;

    @JsonCreator
    public NetworkServerModel(@JsonProperty("id") UUID id,
                              @JsonProperty("name") String name,
                              @JsonProperty("shares") Set<NetworkShareModel> shares) {
        this.id = id;
        this.name = name;
        // Kept as passed with no null check or copy, so getShares returns null if the constructor
        // received null, and Objects.equals then counts two null share sets as equal.
        this.shares = shares;
    }

    public UUID getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public Set<NetworkShareModel> getShares() {
        return shares;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        NetworkServerModel that = (NetworkServerModel) o;
        return Objects.equals(id, that.id) &&
                Objects.equals(name, that.name) &&
                Objects.equals(shares, that.shares);
    }

    @Override
    public int hashCode() {
        return Objects.hash(id, name, shares);
    }

    @Override
    public String toString() {
        return "NetworkServerModel{" +
                "id=" + id +
                ", name=" + name +
                ", shares=" + shares +
                '}';
    }
}
