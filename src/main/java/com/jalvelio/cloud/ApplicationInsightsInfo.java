/*
 * Holds the telemetry settings read from the platform's JSON: a key, a platform id, two feature
 * flags and per-logger levels. Jackson fills the private fields through their JsonProperty names,
 * as there are no setters, and both classes skip unknown properties.
 */
package com.jalvelio.cloud;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * The telemetry settings the platform gives an account (part of its settings JSON).
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ApplicationInsightsInfo implements Serializable {
    private static final long serialVersionUID = 1L;

    @JsonProperty("Key")
    private String key;
    @JsonProperty("PlatformId")
    private String platformId;
    @JsonProperty("LiveMetrics")
    private boolean liveMetrics;
    @JsonProperty("PerformanceCounters")
    private boolean performanceCounters;
    /**
     * Starts empty, so getLoggerList gives an empty list rather than null when the JSON has no
     * Loggers entry.
     */
    @JsonProperty("Loggers")
    private List<LoggerInfo> loggerList = new ArrayList<>();

    public String getKey() {
        return key;
    }

    public String getPlatformId() {
        return platformId;
    }

    /**
     * False when the JSON omits LiveMetrics, the default of a boolean field.
     */
    public boolean getLiveMetrics() {
        return liveMetrics;
    }

    public boolean getPerformanceCounters() {
        return performanceCounters;
    }

    /**
     * Returns the held list itself, so changes a caller makes show in this object.
     */
    public List<LoggerInfo> getLoggerList() {
        return loggerList;
    }

    /**
     * The level at which one logger reports.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class LoggerInfo implements Serializable {
        private static final long serialVersionUID = 1L;

        @JsonProperty("Logger")
        private String logger;
        @JsonProperty("Level")
        private String level;

        public String getLogger() {
            return logger;
        }

        public String getLevel() {
            return level;
        }
    }
}
