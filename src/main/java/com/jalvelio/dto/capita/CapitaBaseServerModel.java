/*
 * Represents one server with its id, discovery time, CapitaState, server name, dump path and set
 * of databases. Jackson creates it through the annotated constructor. Code changes it by copying
 * into a Builder, overriding fields and building a new instance. Because equals and hashCode cover
 * every field, a set of servers treats two entries as the same only when the id, state, name, dump
 * path, databases and discovery time all match.
 */
package com.jalvelio.dto.capita;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.time.Instant;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

/**
 * A SQL Server instance holding the databases of a module.
 */
public class CapitaBaseServerModel {

    /** The id given to the one server or database discovery finds before any id was stored. */
    public static final UUID DEFAULT_DISCOVERED_ID = new UUID(0L, 0L);
    /**
     * Compared in equals like the other fields, so two servers with the same id but different
     * names are separate set members.
     */
    private final UUID id;
    /**
     * May be null; getDiscoveredDate turns null into Optional.empty().
     */
    private final Instant discoveredDate;
    private final CapitaState state;
    private final String server;
    private final String dumpPath;
    /**
     * Kept as the reference passed in, so getDatabases and a Builder copied from this instance
     * hand out that same set.
     */
    private final Set<CapitaBaseDatabaseModel> databases;

    @JsonCreator
    public CapitaBaseServerModel(@JsonProperty("id") UUID id,
                                 @JsonProperty("discoveredDate") Instant discoveredDate,
                                 @JsonProperty("state") CapitaState state,
                                 @JsonProperty("server") String server,
                                 @JsonProperty("dumpPath") String dumpPath,
                                 @JsonProperty("databases") Set<CapitaBaseDatabaseModel> databases) {
        this.id = id;
        this.discoveredDate = discoveredDate;
        this.state = state;
        this.server = server;
        this.dumpPath = dumpPath;
        this.databases = databases;
    }

    public UUID getId() {
        return id;
    }

    public Optional<Instant> getDiscoveredDate() {
        return Optional.ofNullable(discoveredDate);
    }

    public CapitaState getState() {
        return state;
    }

    public String getServer() {
        return server;
    }

    public String getDumpPath() {
        return dumpPath;
    }

    public Set<CapitaBaseDatabaseModel> getDatabases() {
        return databases;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // The getClass() comparison keeps equality symmetric by refusing instances of subclasses.
        if (o == null || getClass() != o.getClass()) return false;
        CapitaBaseServerModel that = (CapitaBaseServerModel) o;
        return Objects.equals(id, that.id) &&
                Objects.equals(discoveredDate, that.discoveredDate) &&
                Objects.equals(state, that.state) &&
                Objects.equals(server, that.server) &&
                Objects.equals(dumpPath, that.dumpPath) &&
                Objects.equals(databases, that.databases);
    }

    @Override
    public int hashCode() {
        // Hashes the same six fields that equals compares, so equal servers land in the same
        // bucket of a HashSet.
        return Objects.hash(id, discoveredDate, state, server, dumpPath, databases);
    }

    public static Builder builder() {
        return new Builder();
    }

    public static Builder builder(CapitaBaseServerModel source) {
        return new Builder(source);
    }

    /** When it was discovered; empty for one the user added. */
    @JsonIgnore
    public Optional<Instant> getDiscovered() {
        // Delegates to getDiscoveredDate. The @JsonIgnore above keeps Jackson from writing it as
        // an extra property named discovered.
        return getDiscoveredDate();
    }

    public static class Builder {
        private UUID id;
        private Instant discoveredDate;
        private CapitaState state;
        private String server;
        private String dumpPath;
        private Set<CapitaBaseDatabaseModel> databases;

        public Builder() {
        }

        /**
         * Copies each field of source, so builder(s).state(OFFLINE).build() gives s with only its
         * state changed and the same databases set.
         */
        public Builder(CapitaBaseServerModel source) {
            this.id = source.id;
            this.discoveredDate = source.discoveredDate;
            this.state = source.state;
            this.server = source.server;
            this.dumpPath = source.dumpPath;
            this.databases = source.databases;
        }

        public Builder id(UUID id) {
            this.id = id;
            return this;
        }

        public Builder discoveredDate(Instant discoveredDate) {
            this.discoveredDate = discoveredDate;
            return this;
        }

        public Builder state(CapitaState state) {
            this.state = state;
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

        public Builder databases(Set<CapitaBaseDatabaseModel> databases) {
            this.databases = databases;
            return this;
        }

        /**
         * No field is required: an unset field, id included, is passed on as null.
         */
        public CapitaBaseServerModel build() {
            return new CapitaBaseServerModel(id, discoveredDate, state, server, dumpPath, databases);
        }
    }
}
