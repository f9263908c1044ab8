/*
 * Value wrapper for one version string, read from JSON through its version property.
 */
package com.jalvelio.dto.app;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Objects;

public class VersionInfo {
    private final String version;

    @JsonCreator
    public VersionInfo(@JsonProperty("version") String version) {
        this.version = version;
    }

    public String getVersion() {
        return version;
    }

    /**
     * Equality and hash depend only on the version string, so two instances with null versions are
     * equal.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        VersionInfo that = (VersionInfo) o;
        return Objects.equals(version, that.version);
    }

    @Override
    public int hashCode() {
        return Objects.hash(version);
    }

    /**
     * Prints the raw value, for example VersionInfo{version=null} when the version is unset.
     */
    @Override
    public String toString() {
        return "VersionInfo{" +
                "version=" + version +
                '}';
    }
}
