/*
 * Holds three required boolean flags as an immutable JSON value. Jackson builds it through the
 * annotated constructor. Equality, hashing and the text form all cover the same three fields.
 */
package com.jalvelio.dto.systemstate;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.Objects;

/**
 * NON_NULL leaves out null properties, but all three fields are primitives, so every one of them
 * is always written.
 */
@JsonInclude(value = JsonInclude.Include.NON_NULL)
public class SystemStateStatusTransferModel {

    private final boolean supported;
    private final boolean enabled;
    private final boolean running;

    /**
     * Each property is marked required, so Jackson rejects input that lacks any of the three keys
     * instead of quietly treating a missing flag as false.
     */
    @JsonCreator
    public SystemStateStatusTransferModel(@JsonProperty(value = "supported", required = true)
                                          boolean supported,
                                          @JsonProperty(value = "enabled", required = true)
                                          boolean enabled,
                                          @JsonProperty(value = "running", required = true)
                                          boolean running) {
        this.supported = supported;
        this.enabled = enabled;
        this.running = running;
    }

    public boolean isSupported() {
        return supported;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public boolean isRunning() {
        return running;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (o == null || getClass() != o.getClass())
            return false;
        SystemStateStatusTransferModel that = (SystemStateStatusTransferModel) o;
        // Compares all three flags, so two instances are equal only when every flag matches.
        return enabled == that.enabled
                && supported == that.supported
                && running == that.running;
    }

    @Override
    public int hashCode() {
        // Guava's Objects.hashCode hashes the same three fields that equals compares, so equal
        // instances hash alike. The argument order only changes the value, not which instances
        // collide.
        return Objects.hashCode(enabled, supported, running);
    }

    @Override
    public String toString() {
        return "SystemStateStatusTransferModel{" +
                "supported=" + supported +
                ", enabled=" + enabled +
                ", running=" + running +
                '}';
    }
}
