/*
 * Severity of a task log entry, in rising order.
 */
package com.jalvelio.dto.tasks;

public enum TaskLogLevel {
    INFO, WARN, ERROR
}
