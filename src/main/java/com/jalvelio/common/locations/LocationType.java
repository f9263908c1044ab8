package com.jalvelio.common.locations;

/**
 * The folders of the agent that the user may move.
 */
public enum LocationType {
    DATA("data"),
    LOGS("logs"),
    LOCAL_COPY("localCopy");

    private final String key;

    LocationType(String key) {
        this.key = key;
    }

    /** The name the location is stored and reported under. */
    public String getKey() {
        return key;
    }
}
