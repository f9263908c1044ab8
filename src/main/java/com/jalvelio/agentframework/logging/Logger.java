package com.jalvelio.agentframework.logging;

/**
 * A log that a user reads, e.g. a backup's log file.
 */
public interface Logger {
    void logMessage(String message);

    void logWarning(String message);

    void logError(String message);

    void logError(String message, Throwable throwable);
}
