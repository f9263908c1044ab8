/*
 * Immutable record of two lists of drive letters and two flags, built by Jackson through the
 * annotated constructor. Both lists are required JSON properties, while installed and
 * hostVirtualised fall back to false when absent, as primitives. Fields are final with no setters,
 * but each list is kept and returned as the same reference passed in.
 */
package com.jalvelio.dto.wib;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.Objects;

import java.util.List;

/**
 * Holds the WIB drive and installation state.
 */
public class WibTransferModel {

    private final List<String> driveLetters;
    private final List<String> criticalDriveLetters;
    private final boolean installed;
    private final boolean hostVirtualised;

    /**
     * Construct a WIB transfer model
     *
     * @param driveLetters         the drive letters
     * @param criticalDriveLetters the drive letters containing critical volumes
     * @param installed            whether WIB is installed
     * @param hostVirtualised      whether the host is virtualised
     */
    @JsonCreator
    public WibTransferModel(@JsonProperty(value = "driveLetters", required = true) final List<String> driveLetters,
                            @JsonProperty(value = "criticalDriveLetters", required = true) final List<String> criticalDriveLetters,
                            @JsonProperty(value = "installed") final boolean installed,
                            @JsonProperty(value = "hostVirtualised") final boolean hostVirtualised) {

        // Lists are assigned without copying, so later changes the caller makes to them show
        // through the getters and alter equals and hashCode results.
        this.driveLetters = driveLetters;
        this.criticalDriveLetters = criticalDriveLetters;
        this.installed = installed;
        this.hostVirtualised = hostVirtualised;
    }

    public List<String> getDriveLetters() {
        return driveLetters;
    }

    public List<String> getCriticalDriveLetters() {
        return criticalDriveLetters;
    }

    public boolean isInstalled() {
        return installed;
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) return true;
        // The getClass comparison means a subclass instance never equals a WibTransferModel. Guava
        // Objects.equal treats two null lists as equal.
        if (o == null || getClass() != o.getClass()) return false;
        final WibTransferModel that = (WibTransferModel) o;
        return installed == that.installed &&
               hostVirtualised == that.hostVirtualised &&
               Objects.equal(driveLetters, that.driveLetters) &&
               Objects.equal(criticalDriveLetters, that.criticalDriveLetters);
    }

    @Override
    public int hashCode() {
        // Hashes the same four fields that equals compares, so equal models share a hash.
        return Objects.hashCode(driveLetters, criticalDriveLetters, installed, hostVirtualised);
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("WibTransferModel{");
        sb.append("driveLetters=").append(driveLetters);
        sb.append(", criticalDriveLetters=").append(criticalDriveLetters);
        sb.append(", installed=").append(installed);
        sb.append(", hostVirtualised=").append(hostVirtualised);
        sb.append('}');
        return sb.toString();
    }

    public boolean isHostVirtualised() {
        return hostVirtualised;
    }
}
