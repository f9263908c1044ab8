/*
 * Jackson builds this from one archive entry of the platform's JSON. Only ArchiveDate is read, and
 * every other property is skipped.
 */
package com.jalvelio.cloud;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.time.Instant;

/**
 * An archive the platform holds for the account.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class StoragePlatformArchiveInfo {
    private final Instant archiveDate;

    @JsonCreator
    public StoragePlatformArchiveInfo(@JsonProperty("ArchiveDate") Instant archiveDate) {
        // Null when the JSON carries no ArchiveDate, since Jackson passes null for a missing
        // creator property.
        this.archiveDate = archiveDate;
    }

    public Instant getArchiveDate() {
        return archiveDate;
    }
}
