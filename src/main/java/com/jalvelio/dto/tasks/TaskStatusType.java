/*
 * Lifecycle of a task or mount: QUEUED, ACTIVE, COMPLETED.
 */
package com.jalvelio.dto.tasks;

public enum TaskStatusType {
    QUEUED, ACTIVE, COMPLETED
}
