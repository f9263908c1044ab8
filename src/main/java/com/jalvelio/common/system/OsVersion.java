package com.jalvelio.common.system;

import static com.google.common.base.Preconditions.checkNotNull;

/**
 * An operating system version as the system reports it, e.g. "20.04" or "10.0"; empty where
 * unknown.
 */
public final class OsVersion {

    private final String version;

    public OsVersion(String version) {
        this.version = checkNotNull(version, "version");
    }

    public String getVersion() {
        return version;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof OsVersion && version.equals(((OsVersion) o).version);
    }

    @Override
    public int hashCode() {
        return version.hashCode();
    }

    @Override
    public String toString() {
        return version;
    }
}
