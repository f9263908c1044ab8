package com.jalvelio.service.tasks;

import com.jalvelio.common.CancellationSource;
import com.jalvelio.dto.tasks.TaskResult;
import com.jalvelio.dto.tasks.TaskStatus;

/**
 * A task run by the service's task queue through an adapter.
 */
public interface Task {

    /**
     * Runs the task; failures come back as an error result.
     */
    TaskResult execute();

    /**
     * Asks the running task to stop. Returns whether the request was passed on.
     */
    boolean cancelTask(CancellationSource cancellationSource);

    TaskStatus getTaskStatus();
}
