package com.jalvelio.agentframework.tasks;

/**
 * Life cycle of a task: READY until it is run, RUNNING while it runs, then DONE.
 */
public enum TaskState {
    READY,
    RUNNING,
    DONE
}
