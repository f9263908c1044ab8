/*
 * Immutable value used by each settings update: whether a profile applies, a speed limit where
 * null means unrestricted, and a floor for limits.
 */
package com.jalvelio.backup.online;

public class NetworkUtilisation {
    private static final long MINIMUM_SPEED_LIMIT = 1024;
    private final boolean profiled;
    /**
     * Null selects the unrestricted log messages; settings updates send this value as it is.
     */
    private final Long speedLimit;
    private final long minimumSpeedLimit;

    public NetworkUtilisation(boolean profiled, Long speedLimit) {
        this(profiled, speedLimit, MINIMUM_SPEED_LIMIT);
    }

    public NetworkUtilisation(boolean profiled, Long speedLimit, long minimumSpeedLimit) {
        this.profiled = profiled;
        this.speedLimit = speedLimit;
        this.minimumSpeedLimit = minimumSpeedLimit;
    }

    public boolean isProfiled() {
        return profiled;
    }

    public Long getSpeedLimit() {
        return speedLimit;
    }

    /**
     * The floor in bytes per second for any speed limit sent: the service's safe speed where the
     * provider was given one, else 1024.
     */
    public long getMinimumSpeedLimit() {
        return minimumSpeedLimit;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        NetworkUtilisation that = (NetworkUtilisation) o;

        if (profiled != that.profiled) return false;
        // equals and hashCode leave out minimumSpeedLimit. Two values that differ only in their
        // floor count as equal, and no change is logged between them.
        return speedLimit != null ? speedLimit.equals(that.speedLimit) : that.speedLimit == null;
    }

    @Override
    public int hashCode() {
        int result = (profiled ? 1 : 0);
        result = 31 * result + (speedLimit != null ? speedLimit.hashCode() : 0);
        return result;
    }
}
