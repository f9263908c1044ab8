/*
 * Immutable database entry keyed by UUID, with a name, an optional discovery instant, a
 * CapitaState and an optional SqlDatabaseStatus. Jackson builds it through the annotated
 * constructor, while code derives changed copies through builder(source), which starts from every
 * field of an existing entry. Equality and hash cover all five fields.
 */
package com.jalvelio.dto.capita;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.jalvelio.dto.SqlDatabaseStatus;

import java.time.Instant;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

/**
 * A database found by discovery or added by the user.
 */
public class CapitaBaseDatabaseModel {

    /** The id given to the one server or database discovery finds before any id was stored. */
    public static final UUID DEFAULT_DISCOVERED_ID = new UUID(0L, 0L);
    private final UUID id;
    private final String name;
    private final Instant discoveredDate;
    private final CapitaState state;
    /**
     * discoveredDate and status may be null; their getters wrap them in Optional, so callers test
     * for presence instead of null.
     */
    private final SqlDatabaseStatus status;

    @JsonCreator
    public CapitaBaseDatabaseModel(@JsonProperty("id") UUID id,
                                   @JsonProperty("name") String name,
                                   @JsonProperty("discoveredDate") Instant discoveredDate,
                                   @JsonProperty("state") CapitaState state,
                                   @JsonProperty("status") SqlDatabaseStatus status) {
        this.id = id;
        this.name = name;
        this.discoveredDate = discoveredDate;
        this.state = state;
        this.status = status;
    }

    public UUID getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public Optional<Instant> getDiscoveredDate() {
        return Optional.ofNullable(discoveredDate);
    }

    public CapitaState getState() {
        return state;
    }

    /**
     * A missing status, such as one absent from the JSON, gives Optional.empty() rather than an
     * OFFLINE default.
     */
    public Optional<SqlDatabaseStatus> getStatus() {
        return Optional.ofNullable(status);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        CapitaBaseDatabaseModel that = (CapitaBaseDatabaseModel) o;
        // All five fields take part, so two entries with the same id but different names or
        // statuses are unequal; a lookup by id alone has to compare getId().
        return Objects.equals(id, that.id) &&
                Objects.equals(name, that.name) &&
                Objects.equals(discoveredDate, that.discoveredDate) &&
                Objects.equals(state, that.state) &&
                Objects.equals(status, that.status);
    }

    @Override
    public int hashCode() {
        return Objects.hash(id, name, discoveredDate, state, status);
    }

    /**
     * builder() starts with every field null, and build() passes them to the constructor
     * unchecked, so a missing id yields a model whose getId returns null.
     */
    public static Builder builder() {
        return new Builder();
    }

    public static Builder builder(CapitaBaseDatabaseModel source) {
        return new Builder(source);
    }

    /** When it was discovered; empty for one the user added. */
    @JsonIgnore
    public Optional<Instant> getDiscovered() {
        // Returns the same value as getDiscoveredDate; the JsonIgnore mark keeps Jackson from
        // writing it as a second, discovered property.
        return getDiscoveredDate();
    }

    public static class Builder {
        private UUID id;
        private String name;
        private Instant discoveredDate;
        private CapitaState state;
        private SqlDatabaseStatus status;

        public Builder() {
        }

        /**
         * Copies all five fields; a null source throws NullPointerException. For example,
         * builder(db).status(SqlDatabaseStatus.OFFLINE).build() keeps the id, name, date and state
         * of db, and it differs from db unless db's status was already OFFLINE.
         */
        public Builder(CapitaBaseDatabaseModel source) {
            this.id = source.id;
            this.name = source.name;
            this.discoveredDate = source.discoveredDate;
            this.state = source.state;
            this.status = source.status;
        }

        public Builder id(UUID id) {
            this.id = id;
            return this;
        }

        public Builder name(String name) {
            this.name = name;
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

        public Builder status(SqlDatabaseStatus status) {
            this.status = status;
            return this;
        }

        public CapitaBaseDatabaseModel build() {
            return new CapitaBaseDatabaseModel(id, name, discoveredDate, state, status);
        }
    }
}
