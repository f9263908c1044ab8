/*
 * Extends the snapshot settings with a force-full flag, passing the five shared fields to
 * SnapshotTransferModel and keeping only forceFullEnabled itself. The copy constructor rebuilds an
 * instance with every field taken from a source except the credentials.
 */
package com.jalvelio.dto.snapshot;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.jalvelio.dto.credentials.CredentialsModel;

import java.util.Optional;

public class SnapshotExportTransferModel extends SnapshotTransferModel {

    private final boolean forceFullEnabled;

    @JsonCreator
    public SnapshotExportTransferModel(@JsonProperty("enabled") boolean enabled,
                                       @JsonProperty("path") String path,
                                       @JsonProperty("networkPath") boolean networkPath,
                                       @JsonProperty("credentialsEnabled") boolean credentialsEnabled,
                                       @JsonProperty("credentials") Optional<CredentialsModel> credentials,
                                       @JsonProperty("forceFullEnabled") boolean forceFullEnabled) {
        super(enabled, path, networkPath, credentialsEnabled, credentials);
        this.forceFullEnabled = forceFullEnabled;
    }

    /** A copy with other credentials, e.g. without the password. */
    public SnapshotExportTransferModel(SnapshotExportTransferModel source, Optional<CredentialsModel> credentials) {
        this(source.isEnabled(), source.getPath(), source.isNetworkPath(), source.isCredentialsEnabled(), credentials,
                source.isForceFullEnabled());
    }

    public boolean isForceFullEnabled() {
        return forceFullEnabled;
    }

    /**
     * Two exports with equal base fields but a different forceFullEnabled are unequal. toString is
     * inherited, so it prints the base fields under the SnapshotTransferModel label without this
     * flag.
     */
    @Override
    public boolean equals(Object o) {
        // super.equals checks identity and the exact class.
        return super.equals(o) && forceFullEnabled == ((SnapshotExportTransferModel) o).forceFullEnabled;
    }

    @Override
    public int hashCode() {
        // Boolean.hashCode gives 1231 for true and 1237 for false, so a base hash of 10 with
        // forceFullEnabled true yields 31 * 10 + 1231 = 1541.
        return 31 * super.hashCode() + Boolean.hashCode(forceFullEnabled);
    }
}
