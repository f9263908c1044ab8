/*
 * Request body that picks a backup by its date and lists the paths within it to make available.
 * Both fields pass unchanged through the Jackson constructor. Equality compares the instant and
 * the list, with the list's order taken into account.
 */
package com.jalvelio.dto.instantdata;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.time.Instant;
import java.util.List;
import java.util.Objects;

/**
 * Which backup and which of its paths to make available at once.
 */
public class InstantDataLaunchRequestModel {
    /**
     * Instant equality is exact to the nanosecond, so requests whose dates differ by any fraction
     * of a second are not equal.
     */
    private final Instant backupDate;
    private final List<String> paths;

    @JsonCreator
    public InstantDataLaunchRequestModel(@JsonProperty("backupDate") Instant backupDate,
                                         @JsonProperty("paths") List<String> paths) {
        this.backupDate = backupDate;
        // The list is kept by reference, not copied. Later changes made by the caller show through
        // getPaths and change the results of equals and hashCode.
        this.paths = paths;
    }

    public Instant getBackupDate() {
        return backupDate;
    }

    public List<String> getPaths() {
        return paths;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        InstantDataLaunchRequestModel that = (InstantDataLaunchRequestModel) o;
        return Objects.equals(backupDate, that.backupDate) &&
                Objects.equals(paths, that.paths);
    }

    @Override
    public int hashCode() {
        return Objects.hash(backupDate, paths);
    }

    @Override
    public String toString() {
        return "InstantDataLaunchRequestModel{" +
                "backupDate=" + backupDate +
                ", paths=" + paths +
                '}';
    }
}
