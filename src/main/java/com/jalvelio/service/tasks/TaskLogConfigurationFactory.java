package com.jalvelio.service.tasks;

/**
 * Creates the log configuration of a new task.
 */
public interface TaskLogConfigurationFactory {
    TaskLogConfiguration create();
}
