/*
 * Holds the stored local copy settings, together with a Builder for changing them. Builder(source)
 * copies every field of an existing model, its setters change some of them, and build() makes a
 * new model, so an edit never alters the original. Credentials appear here only as a UUID, which
 * getCredentialsId wraps in an Optional. Equality and hashing cover all six fields.
 */
package com.jalvelio.dto.localcopy;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

/**
 * The stored local copy settings; credentials for a network path are kept by id in the credentials manager.
 */
public class LocalCopyModel {
    private final boolean enabled;
    private final String path;
    /**
     * No range is checked here: any int, including zero or a negative number, is stored as given.
     */
    private final int copiesToKeep;
    private final boolean credentialsEnabled;
    /**
     * May be null. The id is independent of credentialsEnabled, so a model can carry an id while
     * the flag is false, or set the flag with no id.
     */
    private final UUID credentialsId;
    private final long globalThreshold;

    @JsonCreator
    public LocalCopyModel(@JsonProperty("enabled") boolean enabled,
                          @JsonProperty("path") String path,
                          @JsonProperty("copiesToKeep") int copiesToKeep,
                          @JsonProperty("credentialsEnabled") boolean credentialsEnabled,
                          @JsonProperty("credentialsId") UUID credentialsId,
                          @JsonProperty("globalThreshold") long globalThreshold) {
        this.enabled = enabled;
        this.path = path;
        this.copiesToKeep = copiesToKeep;
        this.credentialsEnabled = credentialsEnabled;
        this.credentialsId = credentialsId;
        this.globalThreshold = globalThreshold;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public String getPath() {
        return path;
    }

    public int getCopiesToKeep() {
        return copiesToKeep;
    }

    public boolean isCredentialsEnabled() {
        return credentialsEnabled;
    }

    /**
     * Optional.ofNullable turns a null id into an empty Optional. equals still compares the raw
     * field, so two models without an id are equal on that field.
     */
    public Optional<UUID> getCredentialsId() {
        return Optional.ofNullable(credentialsId);
    }

    public long getGlobalThreshold() {
        return globalThreshold;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        LocalCopyModel that = (LocalCopyModel) o;
        return Objects.equals(enabled, that.enabled) &&
                Objects.equals(path, that.path) &&
                Objects.equals(copiesToKeep, that.copiesToKeep) &&
                Objects.equals(credentialsEnabled, that.credentialsEnabled) &&
                Objects.equals(credentialsId, that.credentialsId) &&
                Objects.equals(globalThreshold, that.globalThreshold);
    }

    @Override
    public int hashCode() {
        return Objects.hash(enabled, path, copiesToKeep, credentialsEnabled, credentialsId, globalThreshold);
    }

    /**
     * A Builder made with the no-argument constructor starts from Java defaults: disabled, null
     * path, zero copies, no credentials and a threshold of 0.
     */
    public static class Builder {
        private boolean enabled;
        private String path;
        private int copiesToKeep;
        private boolean credentialsEnabled;
        private UUID credentialsId;
        private long globalThreshold;

        public Builder() {
        }

        /**
         * Copies the fields one by one. The String and UUID values are immutable, so nothing the
         * builder holds can change the source.
         */
        public Builder(LocalCopyModel source) {
            this.enabled = source.enabled;
            this.path = source.path;
            this.copiesToKeep = source.copiesToKeep;
            this.credentialsEnabled = source.credentialsEnabled;
            this.credentialsId = source.credentialsId;
            this.globalThreshold = source.globalThreshold;
        }

        public Builder enabled(boolean enabled) {
            this.enabled = enabled;
            return this;
        }

        public Builder path(String path) {
            this.path = path;
            return this;
        }

        public Builder copiesToKeep(int copiesToKeep) {
            this.copiesToKeep = copiesToKeep;
            return this;
        }

        public Builder credentialsEnabled(boolean credentialsEnabled) {
            this.credentialsEnabled = credentialsEnabled;
            return this;
        }

        public Builder credentialsId(UUID credentialsId) {
            this.credentialsId = credentialsId;
            return this;
        }

        public Builder globalThreshold(long globalThreshold) {
            this.globalThreshold = globalThreshold;
            return this;
        }

        public LocalCopyModel build() {
            // Each call creates a new model from the current field values, so one builder can
            // produce several models, each reflecting the setters called before it.
            return new LocalCopyModel(enabled, path, copiesToKeep, credentialsEnabled, credentialsId, globalThreshold);
        }
    }
}
