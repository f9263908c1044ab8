/*
 * Runnable task contract that adds id, error code, log, result, state and cleanup on top of
 * CompoundTask.
 */
package com.jalvelio.agentframework.tasks;

import com.jalvelio.dto.tasks.TaskResult;
import com.jalvelio.dto.tasks.TaskStatus;
import com.jalvelio.dto.tasks.TaskStatusType;
import com.jalvelio.dto.tasks.TaskStatusValue;
import com.jalvelio.service.tasks.TaskLog;

public interface Task extends Runnable, CompoundTask {

    int getTaskId();

    int getTaskErrorCode();

	TaskLog getTaskLog();

    /**
     * The default status always marks the task ACTIVE and embeds its current progress; an
     * implementation must override this to report another type.
     */
    default TaskStatus getTaskStatus() {
        final TaskStatus status = new TaskStatus();
        status.setType(TaskStatusType.ACTIVE);
        status.setValue(getTaskProgress());
        return status;
    }

    @Override
    TaskStatusValue getTaskProgress();

    TaskResult getTaskResult();

    TaskState getTaskState();

    void doTaskCleanup();
}
