/*
 * Immutable JSON value carrying an enabled flag and a running flag. Both properties are required
 * on input, and equals and hashCode use both flags, so instances behave as values in sets and map
 * keys.
 */
package com.jalvelio.dto.hyperv;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Objects;

import static com.fasterxml.jackson.annotation.JsonInclude.Include.NON_NULL;

@JsonInclude(NON_NULL)
public class HyperVStatusTransferModel {

    private final boolean enabled;
    private final boolean running;

    /**
     * required = true makes Jackson fail when either property is missing, instead of letting the
     * primitive default to false.
     */
    @JsonCreator
    public HyperVStatusTransferModel(
            @JsonProperty(value = "enabled", required = true) boolean enabled,
            @JsonProperty(value = "running", required = true) boolean running) {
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
        HyperVStatusTransferModel that = (HyperVStatusTransferModel) o;
        return enabled == that.enabled &&
                running == that.running;
    }

    @Override
    public int hashCode() {

        // Objects.hash boxes both booleans in order, so (true, false) and (false, true) produce
        // different hashes.
        return Objects.hash(enabled, running);
    }

    @Override
    public String toString() {
        return "HyperVStatusTransferModel{" +
                "enabled=" + enabled +
                ", running=" + running +
                '}';
    }
}
