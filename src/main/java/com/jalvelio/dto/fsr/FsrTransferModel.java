/*
 * Carries a single on/off switch to and from JSON under "enabled"; equality, hashing and the text
 * form all depend only on that flag.
 */
package com.jalvelio.dto.fsr;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Objects;

public class FsrTransferModel {
    private final boolean enabled;

    @JsonCreator
    public FsrTransferModel(@JsonProperty("enabled") boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isEnabled() {
        return enabled;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        FsrTransferModel that = (FsrTransferModel) o;
        return Objects.equals(enabled, that.enabled);
    }

    @Override
    public int hashCode() {
        // Objects.hash(enabled) boxes the flag and computes 31 + Boolean.hashCode. For true that
        // is 31 + 1231 = 1262.
        return Objects.hash(enabled);
    }

    @Override
    public String toString() {
        return "FsrTransferModel{" +
                "enabled=" + enabled +
                '}';
    }
}
