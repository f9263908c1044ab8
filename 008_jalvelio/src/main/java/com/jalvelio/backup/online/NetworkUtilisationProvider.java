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
}
