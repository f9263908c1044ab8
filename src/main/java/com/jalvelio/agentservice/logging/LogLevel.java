package com.jalvelio.agentservice.logging;

/**
 * Detail of a task's log: FINE keeps the DETAIL-marked events, INFO drops them.
 */
public enum LogLevel {
    FINE("FINE"),
    INFO("INFO");

    private final String value;

    LogLevel(final String value) {
        this.value = value;
    }

    /**
     * @return the level name that TaskLevel parses
     */
    public String getValue() {
        return value;
    }
}
