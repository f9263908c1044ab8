/*
 * One server in a network request: a UUID, a name and the set of shares under it, all fixed at
 * construction. Its equals and hashCode cover all three fields, including the whole share set,
 * which lets it sit in the servers set of NetworkRequestModel.
 */
package com.jalvelio.dto.networks;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Objects;
import java.util.Set;
import java.util.UUID;

public class NetworkRequestServerModel {
    private final UUID id;
    private final String name;
    private final Set<NetworkRequestShareModel> shares;

    @JsonCreator
    public NetworkRequestServerModel(@JsonProperty("id") UUID id,
                                     @JsonProperty("name") String name,
                                     @JsonProperty("shares") Set<NetworkRequestShareModel> shares) {
        this.id = id;
        this.name = name;
        this.shares = shares;
    }

    public UUID getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public Set<NetworkRequestShareModel> getShares() {
        return shares;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        NetworkRequestServerModel that = (NetworkRequestServerModel) o;
        // Comparing by id alone is not enough here: two servers with the same UUID but different
        // names or shares are unequal, so both can appear in one set.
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
        return "NetworkRequestServerModel{" +
                "id=" + id +
                ", name=" + name +
                ", shares=" + shares +
                '}';
    }
}
