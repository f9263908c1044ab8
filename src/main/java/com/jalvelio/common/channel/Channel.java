/*
 * Pairs a backup output location with whether it is critical; the location must not be null. Two
 * channels are equal only when both the location and the flag match, so one path marked critical
 * and non-critical gives two distinct keys.
 */
package com.jalvelio.common.channel;

import static com.google.common.base.Preconditions.checkNotNull;

import java.nio.file.Path;
import java.util.Objects;

/**
 * A backup output location; a failure on a critical one fails the backup, on another it only
 * drops that location.
 */
public final class Channel {

    private final Path location;
    private final boolean critical;

    public Channel(Path location, boolean critical) {
        this.location = checkNotNull(location, "location");
        this.critical = critical;
    }

    public Path getLocation() {
        return location;
    }

    public boolean isCritical() {
        return critical;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof Channel)) {
            return false;
        }
        Channel other = (Channel) o;
        return critical == other.critical && location.equals(other.location);
    }

    @Override
    public int hashCode() {
        return Objects.hash(location, critical);
    }

    @Override
    public String toString() {
        // E.g. a critical channel at /backup prints as "/backup (critical)", and a non-critical
        // one as the path alone.
        return location + (critical ? " (critical)" : "");
    }
}
