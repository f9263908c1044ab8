/*
 * Describes what discovery found for one module: the discovery time, its CapitaState, the tool
 * path, its servers and its directories keyed by CapitaDirectoryId. Jackson builds it through the
 * annotated constructor, and code can also build it through Builder. The copy constructor and the
 * builder(Optional) overload let a caller start from a stored model, change some fields and build
 * a new one. The set and map are kept as the references passed in, so a builder copy and its
 * source share the same collections.
 */
package com.jalvelio.dto.capita;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.time.Instant;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

/**
 * What discovery found of one Capita module: its tool, servers and directories.
 */
public class CapitaBaseModuleModel {
    private final Instant discoveredDate;
    private final CapitaState state;
    private final String toolPath;
    private final Set<CapitaBaseServerModel> servers;
    /**
     * Kept as given, possibly null; getDirectories returns this same map.
     */
    private final Map<CapitaDirectoryId, CapitaBaseDirectoryModel> directories;

    @JsonCreator
    public CapitaBaseModuleModel(@JsonProperty("discoveredDate") Instant discoveredDate,
                                 @JsonProperty("state") CapitaState state,
                                 @JsonProperty("toolPath") String toolPath,
                                 @JsonProperty("servers") Set<CapitaBaseServerModel> servers,
                                 @JsonProperty("directories") Map<CapitaDirectoryId, CapitaBaseDirectoryModel> directories) {
        this.discoveredDate = discoveredDate;
        this.state = state;
        this.toolPath = toolPath;
        this.servers = servers;
        this.directories = directories;
    }

    public Optional<Instant> getDiscoveredDate() {
        return Optional.ofNullable(discoveredDate);
    }

    public CapitaState getState() {
        return state;
    }

    /**
     * toolPath is null when none is known, and this maps it to Optional.empty(). getServers and
     * getDirectories return their values unwrapped, null included.
     */
    public Optional<String> getToolPath() {
        return Optional.ofNullable(toolPath);
    }

    public Set<CapitaBaseServerModel> getServers() {
        return servers;
    }

    public Map<CapitaDirectoryId, CapitaBaseDirectoryModel> getDirectories() {
        return directories;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        CapitaBaseModuleModel that = (CapitaBaseModuleModel) o;
        // Two models are equal only when all five fields match, with the servers set and
        // directories map compared by their own equals, so a change of state alone makes them
        // differ.
        return Objects.equals(discoveredDate, that.discoveredDate) &&
                Objects.equals(state, that.state) &&
                Objects.equals(toolPath, that.toolPath) &&
                Objects.equals(servers, that.servers) &&
                Objects.equals(directories, that.directories);
    }

    @Override
    public int hashCode() {
        return Objects.hash(discoveredDate, state, toolPath, servers, directories);
    }

    public static Builder builder() {
        return new Builder();
    }

    public static Builder builder(CapitaBaseModuleModel source) {
        return new Builder(source);
    }

    /** A builder from the given model, or an empty one. */
    public static Builder builder(Optional<CapitaBaseModuleModel> source) {
        // map runs only for a present source, so Optional.of(m) gives a builder holding the fields
        // of m. A null Optional throws NullPointerException.
        return source.map(Builder::new).orElseGet(Builder::new);
    }

    public static class Builder {
        private Instant discoveredDate;
        private CapitaState state;
        private String toolPath;
        private Set<CapitaBaseServerModel> servers;
        private Map<CapitaDirectoryId, CapitaBaseDirectoryModel> directories;

        public Builder() {
        }

        /**
         * Copies references only: servers and directories set here are the same instances the
         * source holds.
         */
        public Builder(CapitaBaseModuleModel source) {
            this.discoveredDate = source.discoveredDate;
            this.state = source.state;
            this.toolPath = source.toolPath;
            this.servers = source.servers;
            this.directories = source.directories;
        }

        public Builder discoveredDate(Instant discoveredDate) {
            this.discoveredDate = discoveredDate;
            return this;
        }

        public Builder state(CapitaState state) {
            this.state = state;
            return this;
        }

        public Builder toolPath(String toolPath) {
            this.toolPath = toolPath;
            return this;
        }

        public Builder servers(Set<CapitaBaseServerModel> servers) {
            this.servers = servers;
            return this;
        }

        public Builder directories(Map<CapitaDirectoryId, CapitaBaseDirectoryModel> directories) {
            this.directories = directories;
            return this;
        }

        public CapitaBaseModuleModel build() {
            return new CapitaBaseModuleModel(discoveredDate, state, toolPath, servers, directories);
        }
    }
}
