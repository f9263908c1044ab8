/*
 * Immutable pair of a logger name and a level text, compared on both values. Settings that hold
 * lists of these pairs can then be compared for equality. toString renders a pair as name=level.
 */
package com.talrotro.telemetry;

import java.util.Objects;

/**
 * The level from which one logger's records are sent to Application Insights.
 */
public final class ApplicationInsightsLoggerSettings {

    private final String logger;
    private final String level;

    public ApplicationInsightsLoggerSettings(String logger, String level) {
        this.logger = logger;
        this.level = level;
    }

    public String getLogger() {
        return logger;
    }

    public String getLevel() {
        return level;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof ApplicationInsightsLoggerSettings)) {
            return false;
        }
        ApplicationInsightsLoggerSettings that = (ApplicationInsightsLoggerSettings) o;
        // Either value may be null; Objects.equals treats two nulls as equal.
        return Objects.equals(logger, that.logger) && Objects.equals(level, that.level);
    }

    @Override
    public int hashCode() {
        return Objects.hash(logger, level);
    }

    @Override
    public String toString() {
        return logger + "=" + level;
    }
}
