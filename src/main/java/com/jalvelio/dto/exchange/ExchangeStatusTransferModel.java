/*
 * Holds two flags, whether the feature is enabled and whether it is running, for JSON transfer.
 * Jackson builds instances through the annotated constructor. The fields are final, and equals and
 * hashCode both use exactly these two flags.
 */
package com.jalvelio.dto.exchange;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.Objects;

/**
 * Both fields are primitive booleans, which are never null, so this setting never drops either key
 * and both are always written.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class ExchangeStatusTransferModel {
    private final boolean enabled;
    private final boolean running;

    /**
     * Both keys are marked required, so Jackson rejects a JSON object that lacks either one
     * instead of quietly defaulting the missing flag to false.
     */
    @JsonCreator
    public ExchangeStatusTransferModel(@JsonProperty(value = "enabled", required = true) boolean enabled,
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
        ExchangeStatusTransferModel that = (ExchangeStatusTransferModel) o;
        return enabled == that.enabled &&
                running == that.running;
    }

    @Override
    public int hashCode() {
        // Guava's hashCode over the same two flags that equals compares, so equal instances always
        // hash alike.
        return Objects.hashCode(enabled, running);
    }

    @Override
    public String toString() {
        return "ExchangeStatusTransferModel{" +
                "enabled=" + enabled +
                ", running=" + running +
                '}';
    }
}
