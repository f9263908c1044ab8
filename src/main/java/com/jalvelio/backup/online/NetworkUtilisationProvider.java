package com.jalvelio.backup.online;

public interface NetworkUtilisationProvider {

    NetworkUtilisation getUtilisation();

    /**
     * Always reports no limit with the given profiled flag. Each call builds a new instance that
     * is equal by value.
     */
    static NetworkUtilisationProvider unrestricted(boolean profiled) {
        return () -> new NetworkUtilisation(profiled, null);
    }

    /**
     * As above, with the lowest speed that keeps the connections from timing out as the floor for
     * any speed limit.
     */
    static NetworkUtilisationProvider unrestricted(boolean profiled, int minimumSafeSpeed) {
        return () -> new NetworkUtilisation(profiled, null, minimumSafeSpeed);
    }
}
