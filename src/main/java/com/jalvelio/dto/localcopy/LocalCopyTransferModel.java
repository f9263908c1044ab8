/*
 * Web API form of the local copy settings. It has the flags, path, copy count and threshold,
 * carries the credentials themselves as a CredentialsModel, and adds a networkPath flag. Jackson
 * builds it through the constructor. A Builder, started empty or from an existing instance,
 * produces edited copies. getCredentials wraps a null in an Optional, and equality covers all
 * seven fields.
 */
package com.jalvelio.dto.localcopy;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.jalvelio.dto.credentials.CredentialsModel;

import java.util.Objects;
import java.util.Optional;

/**
 * The local copy settings as the web API sends and receives them.
 */
public class LocalCopyTransferModel {
    private final boolean enabled;
    private final String path;
    /**
     * A plain flag taken from the input; nothing in this class checks it against the text of the
     * path.
     */
    private final boolean networkPath;
    private final int copiesToKeep;
    private final boolean credentialsEnabled;
    /**
     * May be null, in which case getCredentials returns an empty Optional. It is kept apart from
     * credentialsEnabled, so the two can disagree.
     */
    private final CredentialsModel credentials;
    private final long globalThreshold;

    /**
     * When Jackson builds the object, missing primitive properties become false, 0 and 0L, while a
     * missing path or credentials stays null.
     */
    @JsonCreator
    public LocalCopyTransferModel(@JsonProperty("enabled") boolean enabled,
                                  @JsonProperty("path") String path,
                                  @JsonProperty("networkPath") boolean networkPath,
                                  @JsonProperty("copiesToKeep") int copiesToKeep,
                                  @JsonProperty("credentialsEnabled") boolean credentialsEnabled,
                                  @JsonProperty("credentials") CredentialsModel credentials,
                                  @JsonProperty("globalThreshold") long globalThreshold) {
        this.enabled = enabled;
        this.path = path;
        this.networkPath = networkPath;
        this.copiesToKeep = copiesToKeep;
        this.credentialsEnabled = credentialsEnabled;
        this.credentials = credentials;
        this.globalThreshold = globalThreshold;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public String getPath() {
        return path;
    }

    public boolean isNetworkPath() {
        return networkPath;
    }

    public int getCopiesToKeep() {
        return copiesToKeep;
    }

    public boolean isCredentialsEnabled() {
        return credentialsEnabled;
    }

    public Optional<CredentialsModel> getCredentials() {
        return Optional.ofNullable(credentials);
    }

    public long getGlobalThreshold() {
        return globalThreshold;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        LocalCopyTransferModel that = (LocalCopyTransferModel) o;
        return Objects.equals(enabled, that.enabled) &&
                Objects.equals(path, that.path) &&
                Objects.equals(networkPath, that.networkPath) &&
                Objects.equals(copiesToKeep, that.copiesToKeep) &&
                Objects.equals(credentialsEnabled, that.credentialsEnabled) &&
                Objects.equals(credentials, that.credentials) &&
                Objects.equals(globalThreshold, that.globalThreshold);
    }

    @Override
    public int hashCode() {
        // The hash includes credentials, so it depends on CredentialsModel's own hashCode being
        // consistent with its equals.
        return Objects.hash(enabled, path, networkPath, copiesToKeep, credentialsEnabled, credentials, globalThreshold);
    }

    public static class Builder {
        private boolean enabled;
        private String path;
        private boolean networkPath;
        private int copiesToKeep;
        private boolean credentialsEnabled;
        private CredentialsModel credentials;
        private long globalThreshold;

        public Builder() {
        }

        public Builder(LocalCopyTransferModel source) {
            this.enabled = source.enabled;
            this.path = source.path;
            this.networkPath = source.networkPath;
            this.copiesToKeep = source.copiesToKeep;
            this.credentialsEnabled = source.credentialsEnabled;
            // The credentials object is shared, not copied, between the source, the builder and
            // every model built from it. A change to its state would show in all of them.
            this.credentials = source.credentials;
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

        public Builder networkPath(boolean networkPath) {
            this.networkPath = networkPath;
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

        public Builder credentials(CredentialsModel credentials) {
            this.credentials = credentials;
            return this;
        }

        public Builder globalThreshold(long globalThreshold) {
            this.globalThreshold = globalThreshold;
            return this;
        }

        public LocalCopyTransferModel build() {
            // Arguments follow the constructor's order. A new field has to be added here, in the
            // copy constructor and in a setter, or edits made through the builder will lose it.
            return new LocalCopyTransferModel(enabled, path, networkPath, copiesToKeep, credentialsEnabled, credentials, globalThreshold);
        }
    }
}
