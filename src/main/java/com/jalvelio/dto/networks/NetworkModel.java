/*
 * JSON value holding a version number, a list of volume names and a set of server models. The JSON
 * creator replaces a null volumes list with an empty list and a null servers set with a new
 * HashSet. The two convenience constructors fix the version at 2 with no volumes. equals, hashCode
 * and toString cover all three fields.
 */
package com.jalvelio.dto.networks;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;
import java.util.Objects;
import java.util.Set;

import static com.fasterxml.jackson.annotation.JsonInclude.Include.NON_EMPTY;
import static com.google.common.collect.Sets.newHashSet;
import static java.util.Collections.emptyList;
import static java.util.Collections.emptySet;

/**
 * NON_EMPTY leaves empty volumes and servers out when writing.
 */
@JsonInclude(NON_EMPTY)
public class NetworkModel {

    private final int version;
    private final List<String> volumes;
    private final Set<NetworkServerModel> servers;

    @JsonCreator
    public NetworkModel(@JsonProperty("version")int version,
                        @JsonProperty("volumes") List<String> volumes,
                        @JsonProperty("servers") Set<NetworkServerModel> servers) {

        this.version = version;
        this.volumes = volumes != null ? volumes : emptyList();
        // A null set becomes a new mutable HashSet, whereas the no-argument constructor passes an
        // immutable empty set, so whether the set from getServers can be modified depends on which
        // constructor built the instance.
        this.servers = servers != null ? servers : newHashSet();
    }

    public NetworkModel(Set<NetworkServerModel> servers) {
        this(2, emptyList(), servers);
    }

    public NetworkModel() {
        this(2, emptyList(), emptySet());
    }

    public int getVersion() {
        return version;
    }

    public List<String> getVolumes() {
        return volumes;
    }

    public Set<NetworkServerModel> getServers() {
        return servers;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        NetworkModel that = (NetworkModel) o;
        return version == that.version &&
                Objects.equals(volumes, that.volumes) &&
                Objects.equals(servers, that.servers);
    }

    @Override
    public int hashCode() {

        return Objects.hash(version, volumes, servers);
    }

    @Override
    public String toString() {
        return "NetworkModel{" +
                "version=" + version +
                ", volumes=" + volumes +
                ", servers=" + servers +
                '}';
    }
}
