/*
 * Defines a custom log4j level, FINE, and maps LogLevel option values onto log4j levels by their
 * string value. FINE maps to the custom level and INFO to log4j's INFO. Any other string logs a
 * warning and falls back to FINE.
 */
package com.jalvelio.agentservice.logging;

import com.google.common.base.Preconditions;

import org.apache.log4j.Level;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TaskLevel extends Level {

    private static final Logger LOGGER = LoggerFactory.getLogger(TaskLevel.class);
    private static final String FINE_STRING = "FINE";

    /**
     * 15000 lies between DEBUG (10000) and INFO (20000). FINE events therefore pass a FINE
     * threshold but are rejected by an INFO one. Syslog equivalent 7 matches DEBUG's.
     */
    static final Level FINE = new TaskLevel(15000, FINE_STRING, 7);

    private TaskLevel(final int level, final String levelStr, final int syslogEquivalent) {
        super(level, levelStr, syslogEquivalent);
    }

    public static Level getLevel(final LogLevel level) {
        Preconditions.checkNotNull(level, "level can not be null");
        return parse(level.getValue());
    }

    private static Level parse(final String value) {
        switch (value) {
            case FINE_STRING:
                return FINE;
            case "INFO":
                return Level.INFO;
            default:
                LOGGER.warn("Could not parse log level option, defaulting to DETAIL");
                return parse(FINE_STRING);
        }
    }

}
