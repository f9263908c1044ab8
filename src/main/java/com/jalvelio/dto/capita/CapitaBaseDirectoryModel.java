/*
 * Holds one discovered directory as an immutable value: when it was found, its CapitaState and its
 * path. Jackson creates it through the annotated constructor. To change one, copy it with
 * builder(source), override a field and call build(), which makes a new instance and leaves the
 * source as it was.
 */
package com.jalvelio.dto.capita;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.time.Instant;
import java.util.Objects;
import java.util.Optional;

public class CapitaBaseDirectoryModel {
    /**
     * May be null. getDiscoveredDate wraps it so callers see Optional.empty() instead, while
     * equals and hashCode compare the raw value.
     */
    private final Instant discoveredDate;
    private final CapitaState state;
    private final String path;

    @JsonCreator
    public CapitaBaseDirectoryModel(@JsonProperty("discoveredDate") Instant discoveredDate,
                                    @JsonProperty("state") CapitaState state,
                                    @JsonProperty("path") String path) {
        this.discoveredDate = discoveredDate;
        this.state = state;
        this.path = path;
    }

    public Optional<Instant> getDiscoveredDate() {
        return Optional.ofNullable(discoveredDate);
    }

    public CapitaState getState() {
        return state;
    }

    public String getPath() {
        return path;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Compares getClass() rather than using instanceof, so an instance of a subclass never
        // equals one of this class.
        if (o == null || getClass() != o.getClass()) return false;
        CapitaBaseDirectoryModel that = (CapitaBaseDirectoryModel) o;
        return Objects.equals(discoveredDate, that.discoveredDate) &&
                Objects.equals(state, that.state) &&
                Objects.equals(path, that.path);
    }

    @Override
    public int hashCode() {
        return Objects.hash(discoveredDate, state, path);
    }

    public static Builder builder() {
        return new Builder();
    }

    public static Builder builder(CapitaBaseDirectoryModel source) {
        return new Builder(source);
    }

    /**
     * Lets code that holds an Optional build the model: Optional.empty() is stored as null, the
     * reverse of getDiscoveredDate. A null Optional itself throws NullPointerException at orElse.
     */
    public CapitaBaseDirectoryModel(Optional<Instant> discoveredDate, CapitaState state, String path) {
        this(discoveredDate.orElse(null), state, path);
    }

    public static class Builder {
        private Instant discoveredDate;
        private CapitaState state;
        private String path;

        public Builder() {
        }

        /**
         * Starts from every field of source, so builder(x).state(OFFLINE).build() yields x with
         * only its state changed.
         */
        public Builder(CapitaBaseDirectoryModel source) {
            this.discoveredDate = source.discoveredDate;
            this.state = source.state;
            this.path = source.path;
        }

        public Builder discoveredDate(Instant discoveredDate) {
            this.discoveredDate = discoveredDate;
            return this;
        }

        public Builder state(CapitaState state) {
            this.state = state;
            return this;
        }

        public Builder path(String path) {
            this.path = path;
            return this;
        }

        public CapitaBaseDirectoryModel build() {
            return new CapitaBaseDirectoryModel(discoveredDate, state, path);
        }
    }
}
