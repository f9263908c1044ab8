/*
 * Immutable value of the Application Insights settings. Equality and hashing cover every field,
 * including the logger list. That lets ApplicationInsightsTelemetrySessionProvider.configure
 * detect a repeat of the current settings and skip rebuilding its session. toString omits the
 * instrumentation key.
 */
package com.talrotro.telemetry;

import java.util.List;
import java.util.Objects;

/**
 * The Application Insights settings the storage platform gives an account: the instrumentation
 * key, the platform id sent with all telemetry, whether live metrics and performance counters are
 * on, and the loggers to forward.
 */
public final class ApplicationInsightsSettings {

    private final String instrumentationKey;
    private final String platformId;
    private final boolean liveMetrics;
    private final boolean performanceCounters;
    private final List<ApplicationInsightsLoggerSettings> loggers;

    public ApplicationInsightsSettings(String instrumentationKey, String platformId, boolean liveMetrics,
                                       boolean performanceCounters, List<ApplicationInsightsLoggerSettings> loggers) {
        this.instrumentationKey = instrumentationKey;
        this.platformId = platformId;
        this.liveMetrics = liveMetrics;
        this.performanceCounters = performanceCounters;
        // List.copyOf takes an unmodifiable snapshot, so later changes to the caller's list do not
        // alter these settings. It throws NullPointerException for a null list or a null element.
        this.loggers = List.copyOf(loggers);
    }

    public String getInstrumentationKey() {
        return instrumentationKey;
    }

    public String getPlatformId() {
        return platformId;
    }

    public boolean isLiveMetrics() {
        return liveMetrics;
    }

    public boolean isPerformanceCounters() {
        return performanceCounters;
    }

    public List<ApplicationInsightsLoggerSettings> getLoggers() {
        return loggers;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof ApplicationInsightsSettings)) {
            return false;
        }
        ApplicationInsightsSettings that = (ApplicationInsightsSettings) o;
        // The key takes part in equality even though toString hides it. Two settings that differ
        // only in the key therefore count as different and lead to a new session.
        return liveMetrics == that.liveMetrics && performanceCounters == that.performanceCounters
                && Objects.equals(instrumentationKey, that.instrumentationKey)
                && Objects.equals(platformId, that.platformId) && loggers.equals(that.loggers);
    }

    @Override
    public int hashCode() {
        // Hashing uses the same fields as equals, so equal settings always hash alike.
        return Objects.hash(instrumentationKey, platformId, liveMetrics, performanceCounters, loggers);
    }

    /** Leaves the instrumentation key out, so it does not reach the logs. */
    @Override
    public String toString() {
        return "ApplicationInsightsSettings{platformId=" + platformId + ", liveMetrics=" + liveMetrics
                + ", performanceCounters=" + performanceCounters + ", loggers=" + loggers + "}";
    }
}
