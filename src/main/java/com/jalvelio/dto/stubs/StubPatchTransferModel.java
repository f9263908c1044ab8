/*
 * Immutable request body where every property is wrapped in Optional, so an empty Optional can
 * stand for "not given" while a present one carries a new value. Jackson calls the annotated
 * constructor with one argument per JSON property. The constructor turns any null argument into
 * Optional.empty(), so every getter returns a non-null Optional. The class has no setters and no
 * equals override, so instances compare by identity.
 */
package com.jalvelio.dto.stubs;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.time.Duration;
import java.util.List;
import java.util.Optional;

/**
 * A partial update of the archiving settings: only the present properties are changed.
 */
public class StubPatchTransferModel {
    private final Optional<Boolean> enabled;
    private final Optional<Duration> lagDuration;
    private final Optional<Boolean> lastAccessUpdateRequired;
    private final Optional<Duration> lastAccessUpdateDuration;
    private final Optional<Boolean> archiveMissingCheckEnabled;
    private final Optional<Boolean> folderInclusionsEnabled;
    /**
     * The list inside a present Optional is the caller's own instance, with no copy made here. A
     * present empty list differs from an empty Optional.
     */
    private final Optional<List<String>> folderInclusions;
    private final Optional<Boolean> folderExclusionsEnabled;
    private final Optional<List<String>> folderExclusions;

    @JsonCreator
    public StubPatchTransferModel(@JsonProperty("enabled") Optional<Boolean> enabled,
                                  @JsonProperty("lagDuration") Optional<Duration> lagDuration,
                                  @JsonProperty("lastAccessUpdateRequired") Optional<Boolean> lastAccessUpdateRequired,
                                  @JsonProperty("lastAccessUpdateDuration") Optional<Duration> lastAccessUpdateDuration,
                                  @JsonProperty("archiveMissingCheckEnabled") Optional<Boolean> archiveMissingCheckEnabled,
                                  @JsonProperty("folderInclusionsEnabled") Optional<Boolean> folderInclusionsEnabled,
                                  @JsonProperty("folderInclusions") Optional<List<String>> folderInclusions,
                                  @JsonProperty("folderExclusionsEnabled") Optional<Boolean> folderExclusionsEnabled,
                                  @JsonProperty("folderExclusions") Optional<List<String>> folderExclusions) {
        // Each argument is normalized the same way: a null, from a direct caller or from Jackson
        // for a property it did not fill, becomes Optional.empty(). Code reading the getters
        // therefore tests isPresent instead of checking for null.
        this.enabled = enabled != null ? enabled : Optional.empty();
        this.lagDuration = lagDuration != null ? lagDuration : Optional.empty();
        this.lastAccessUpdateRequired = lastAccessUpdateRequired != null ? lastAccessUpdateRequired : Optional.empty();
        this.lastAccessUpdateDuration = lastAccessUpdateDuration != null ? lastAccessUpdateDuration : Optional.empty();
        this.archiveMissingCheckEnabled = archiveMissingCheckEnabled != null ? archiveMissingCheckEnabled : Optional.empty();
        this.folderInclusionsEnabled = folderInclusionsEnabled != null ? folderInclusionsEnabled : Optional.empty();
        this.folderInclusions = folderInclusions != null ? folderInclusions : Optional.empty();
        this.folderExclusionsEnabled = folderExclusionsEnabled != null ? folderExclusionsEnabled : Optional.empty();
        this.folderExclusions = folderExclusions != null ? folderExclusions : Optional.empty();
    }

    /**
     * Never null because of the constructor normalization; for example, a body with only
     * "enabled": true yields a present enabled and empty Optionals for the other eight getters.
     */
    public Optional<Boolean> getEnabled() {
        return enabled;
    }

    public Optional<Duration> getLagDuration() {
        return lagDuration;
    }

    public Optional<Boolean> getLastAccessUpdateRequired() {
        return lastAccessUpdateRequired;
    }

    public Optional<Duration> getLastAccessUpdateDuration() {
        return lastAccessUpdateDuration;
    }

    public Optional<Boolean> getArchiveMissingCheckEnabled() {
        return archiveMissingCheckEnabled;
    }

    public Optional<Boolean> getFolderInclusionsEnabled() {
        return folderInclusionsEnabled;
    }

    public Optional<List<String>> getFolderInclusions() {
        return folderInclusions;
    }

    public Optional<Boolean> getFolderExclusionsEnabled() {
        return folderExclusionsEnabled;
    }

    public Optional<List<String>> getFolderExclusions() {
        return folderExclusions;
    }
}
