/*
 * Immutable pair of flags, enabled and running, that Jackson builds through the annotated
 * constructor from JSON properties of the same names. Equality, hashing and the text form all
 * cover both flags, so two instances holding the same pair compare equal and hash alike.
 */
package com.jalvelio.dto.sql;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Objects;

public class SqlStatusTransferModel {
    private final boolean enabled;
    private final boolean running;

    @JsonCreator
    public SqlStatusTransferModel(@JsonProperty("enabled") boolean enabled,
                                  @JsonProperty("running") boolean running) {
        this.enabled = enabled;
        this.running = running;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public boolean isRunning() {
        return running;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        SqlStatusTransferModel that = (SqlStatusTransferModel) o;
        // Objects.equals autoboxes each primitive boolean before comparing, which gives the same
        // result as comparing with == but allocates no new state.
        return Objects.equals(enabled, that.enabled) &&
                Objects.equals(running, that.running);
    }

    @Override
    public int hashCode() {
        return Objects.hash(enabled, running);
    }

    @Override
    public String toString() {
        return "SqlStatusTransferModel{" +
                "enabled=" + enabled +
                ", running=" + running +
                '}';
    }
}
