package com.jalvelio.common.log;

/**
 * The level of a line of a task log, whose lines start with the level padded to five characters
 * and " : ", e.g. "WARN  : 10:15:00 text".
 */
public enum LogLineType {
    ERROR,
    WARNING,
    INFO;

    public static LogLineType lineTypeOf(String line) {
        if (line == null) {
            return INFO;
        }
        if (line.startsWith("ERROR") || line.startsWith("FATAL")) {
            return ERROR;
        }
        if (line.startsWith("WARN")) {
            return WARNING;
        }
        return INFO;
    }
}
