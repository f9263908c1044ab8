package com.jalvelio.ui.telemetry;

/**
 * The names of the UI's telemetry events.
 */
public enum EventName {
    SWAGGER("UI_BROWSE_API");

    private final String name;

    EventName(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
