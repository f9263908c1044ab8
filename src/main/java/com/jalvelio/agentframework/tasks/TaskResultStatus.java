package com.jalvelio.agentframework.tasks;

/**
 * Final status of a finished task, as kept for the last backup.
 */
public enum TaskResultStatus {
    SUCCESS,
    ERROR
}
