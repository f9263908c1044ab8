/*
 * Immutable snapshot of the archiving settings, built by Jackson through the annotated
 * constructor. Flags, the lag duration and both folder lists are plain values, while the
 * last-access duration and the two backup servers are Optional. The constructor normalizes only
 * those three Optionals, turning null into Optional.empty(); every other argument is stored
 * exactly as passed, null included. The class overrides neither equals nor hashCode, so
 * comparisons use identity.
 */
package com.jalvelio.dto.stubs;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.time.Duration;
import java.util.List;
import java.util.Optional;

/**
 * The archiving settings as the web API reports them.
 */
public class StubTransferModel {
    private final boolean enabled;
    /**
     * Not checked here, so a null argument stays null and getLagDuration then returns null.
     */
    private final Duration lagDuration;
    private final boolean lastAccessUpdateRequired;
    private final Optional<Duration> lastAccessUpdateDuration;
    /**
     * The stubbing and rehydration servers are separate values, and either one may be empty
     * without the other.
     */
    private final Optional<MostRecentBackupServer> mostRecentBackupServerForStubbing;
    private final Optional<MostRecentBackupServer> mostRecentBackupServerForRehydration;
    private final boolean archiveMissingCheckEnabled;
    private final boolean folderInclusionsEnabled;
    /**
     * Each folder list is stored and later returned as the same reference, without a copy. Nothing
     * ties it to its enabled flag, so a list can be non-empty while its flag is false.
     */
    private final List<String> folderInclusions;
    private final boolean folderExclusionsEnabled;
    private final List<String> folderExclusions;

    @JsonCreator
    public StubTransferModel(@JsonProperty("enabled") boolean enabled,
                             @JsonProperty("lagDuration") Duration lagDuration,
                             @JsonProperty("lastAccessUpdateRequired") boolean lastAccessUpdateRequired,
                             @JsonProperty("lastAccessUpdateDuration") Optional<Duration> lastAccessUpdateDuration,
                             @JsonProperty("mostRecentBackupServerForStubbing") Optional<MostRecentBackupServer> mostRecentBackupServerForStubbing,
                             @JsonProperty("mostRecentBackupServerForRehydration") Optional<MostRecentBackupServer> mostRecentBackupServerForRehydration,
                             @JsonProperty("archiveMissingCheckEnabled") boolean archiveMissingCheckEnabled,
                             @JsonProperty("folderInclusionsEnabled") boolean folderInclusionsEnabled,
                             @JsonProperty("folderInclusions") List<String> folderInclusions,
                             @JsonProperty("folderExclusionsEnabled") boolean folderExclusionsEnabled,
                             @JsonProperty("folderExclusions") List<String> folderExclusions) {
        this.enabled = enabled;
        this.lagDuration = lagDuration;
        this.lastAccessUpdateRequired = lastAccessUpdateRequired;
        // Only these three arguments are normalized; a null here becomes Optional.empty(), so the
        // three matching getters never return null.
        this.lastAccessUpdateDuration = lastAccessUpdateDuration != null ? lastAccessUpdateDuration : Optional.empty();
        this.mostRecentBackupServerForStubbing = mostRecentBackupServerForStubbing != null ? mostRecentBackupServerForStubbing : Optional.empty();
        this.mostRecentBackupServerForRehydration = mostRecentBackupServerForRehydration != null ? mostRecentBackupServerForRehydration : Optional.empty();
        this.archiveMissingCheckEnabled = archiveMissingCheckEnabled;
        this.folderInclusionsEnabled = folderInclusionsEnabled;
        this.folderInclusions = folderInclusions;
        this.folderExclusionsEnabled = folderExclusionsEnabled;
        this.folderExclusions = folderExclusions;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public Duration getLagDuration() {
        return lagDuration;
    }

    public boolean isLastAccessUpdateRequired() {
        return lastAccessUpdateRequired;
    }

    public Optional<Duration> getLastAccessUpdateDuration() {
        return lastAccessUpdateDuration;
    }

    public Optional<MostRecentBackupServer> getMostRecentBackupServerForStubbing() {
        return mostRecentBackupServerForStubbing;
    }

    public Optional<MostRecentBackupServer> getMostRecentBackupServerForRehydration() {
        return mostRecentBackupServerForRehydration;
    }

    public boolean isArchiveMissingCheckEnabled() {
        return archiveMissingCheckEnabled;
    }

    public boolean isFolderInclusionsEnabled() {
        return folderInclusionsEnabled;
    }

    /**
     * Returns the stored list itself, which may be null if the constructor received null. Changes
     * a caller makes to it show up in this object.
     */
    public List<String> getFolderInclusions() {
        return folderInclusions;
    }

    public boolean isFolderExclusionsEnabled() {
        return folderExclusionsEnabled;
    }

    public List<String> getFolderExclusions() {
        return folderExclusions;
    }
}
