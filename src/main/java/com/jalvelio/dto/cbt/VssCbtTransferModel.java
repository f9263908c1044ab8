/*
 * Mirrors the stored VSS change block tracking settings in the form the web API exchanges, with
 * the same two fields, the same Jackson constructor binding and the same copy-and-modify Builder.
 * Because equals checks getClass, a transfer model never equals a settings model, even when flag
 * and threshold match, so comparing the two forms needs a conversion first.
 */
package com.jalvelio.dto.cbt;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Objects;

/**
 * VSS change block tracking settings as the web API sends and receives them.
 */
public class VssCbtTransferModel {
    private final boolean enabled;
    private final long fileSizeThreshold;

    @JsonCreator
    public VssCbtTransferModel(@JsonProperty("enabled") boolean enabled,
                               @JsonProperty("fileSizeThreshold") long fileSizeThreshold) {
        this.enabled = enabled;
        this.fileSizeThreshold = fileSizeThreshold;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public long getFileSizeThreshold() {
        return fileSizeThreshold;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        VssCbtTransferModel that = (VssCbtTransferModel) o;
        // Values are compared, not identity: (false, 0) equals any other (false, 0), which is also
        // what a fresh Builder builds.
        return Objects.equals(enabled, that.enabled) &&
                Objects.equals(fileSizeThreshold, that.fileSizeThreshold);
    }

    @Override
    public int hashCode() {
        return Objects.hash(enabled, fileSizeThreshold);
    }

    public static class Builder {
        private boolean enabled;
        private long fileSizeThreshold;

        public Builder() {
        }

        /**
         * Copies both fields, so a change made on the Builder never reaches the source, which
         * stays immutable.
         */
        public Builder(VssCbtTransferModel source) {
            this.enabled = source.enabled;
            this.fileSizeThreshold = source.fileSizeThreshold;
        }

        public Builder enabled(boolean enabled) {
            this.enabled = enabled;
            return this;
        }

        public Builder fileSizeThreshold(long fileSizeThreshold) {
            this.fileSizeThreshold = fileSizeThreshold;
            return this;
        }

        public VssCbtTransferModel build() {
            return new VssCbtTransferModel(enabled, fileSizeThreshold);
        }
    }
}
