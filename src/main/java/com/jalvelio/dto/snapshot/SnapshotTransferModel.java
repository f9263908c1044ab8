/*
 * Holds the shared snapshot location settings as an immutable value that Jackson builds through
 * the annotated constructor: an enabled flag, a path, whether the path is on the network, a
 * credentials flag and optional credentials. The import and export models extend it and reuse its
 * equals, hashCode and toString. Because equals compares exact classes, a subclass that adds
 * fields has to override equals and hashCode, as the export model does.
 */
package com.jalvelio.dto.snapshot;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.jalvelio.dto.credentials.CredentialsModel;

import java.util.Objects;
import java.util.Optional;

public class SnapshotTransferModel {
    private final boolean enabled;
    private final String path;
    private final boolean networkPath;
    private final boolean credentialsEnabled;
    /**
     * Nothing checks this against credentialsEnabled or networkPath: credentials may be present
     * while the flag is false, or missing while it is true.
     */
    private final Optional<CredentialsModel> credentials;

    @JsonCreator
    public SnapshotTransferModel(@JsonProperty("enabled") boolean enabled,
                                 @JsonProperty("path") String path,
                                 @JsonProperty("networkPath") boolean networkPath,
                                 @JsonProperty("credentialsEnabled") boolean credentialsEnabled,
                                 @JsonProperty("credentials") Optional<CredentialsModel> credentials) {
        this.enabled = enabled;
        this.path = path;
        this.networkPath = networkPath;
        this.credentialsEnabled = credentialsEnabled;
        // A null argument becomes Optional.empty(), so the subclass copy constructors can pass
        // either null or Optional.empty() to drop the credentials.
        this.credentials = credentials != null ? credentials : Optional.empty();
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

    public boolean isCredentialsEnabled() {
        return credentialsEnabled;
    }

    public Optional<CredentialsModel> getCredentials() {
        return credentials;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // getClass() keeps equality to the exact class, so an import and an export with the same
        // fields stay unequal.
        if (o == null || getClass() != o.getClass()) return false;
        SnapshotTransferModel that = (SnapshotTransferModel) o;
        return Objects.equals(enabled, that.enabled) &&
                Objects.equals(path, that.path) &&
                Objects.equals(networkPath, that.networkPath) &&
                Objects.equals(credentialsEnabled, that.credentialsEnabled) &&
                Objects.equals(credentials, that.credentials);
    }

    @Override
    public int hashCode() {
        return Objects.hash(enabled, path, networkPath, credentialsEnabled, credentials);
    }

    @Override
    public String toString() {
        return "SnapshotTransferModel{" +
                "enabled=" + enabled +
                ", path=" + path +
                ", networkPath=" + networkPath +
                ", credentialsEnabled=" + credentialsEnabled +
                ", credentials=" + credentials +
                '}';
    }
}
