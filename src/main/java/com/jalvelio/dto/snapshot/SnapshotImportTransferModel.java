/*
 * Adds no field to SnapshotTransferModel and passes every constructor argument to it; the copy
 * constructor keeps every field of a source but swaps in other credentials.
 */
package com.jalvelio.dto.snapshot;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.jalvelio.dto.credentials.CredentialsModel;

import java.util.Optional;

public class SnapshotImportTransferModel extends SnapshotTransferModel {

    @JsonCreator
    public SnapshotImportTransferModel(@JsonProperty("enabled") boolean enabled,
                                       @JsonProperty("path") String path,
                                       @JsonProperty("networkPath") boolean networkPath,
                                       @JsonProperty("credentialsEnabled") boolean credentialsEnabled,
                                       @JsonProperty("credentials") Optional<CredentialsModel> credentials) {
        // The inherited equals compares getClass(), so an import never equals an export or a base
        // instance holding the same five fields.
        super(enabled, path, networkPath, credentialsEnabled, credentials);
    }

    /** A copy with other credentials, e.g. without the password. */
    public SnapshotImportTransferModel(SnapshotImportTransferModel source, Optional<CredentialsModel> credentials) {
        this(source.isEnabled(), source.getPath(), source.isNetworkPath(), source.isCredentialsEnabled(), credentials);
    }
}
