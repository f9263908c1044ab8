/*
 * Full service-task contract that joins Runnable with the compound-task methods and adds an id,
 * error code, log, result, lifecycle state and a cleanup hook.
 */
package com.jalvelio.agentframework.tasks;

import com.jalvelio.dto.tasks.TaskResult;
import com.jalvelio.dto.tasks.TaskStatusValue;
import com.jalvelio.service.tasks.TaskLog;

public interface Task extends Runnable, CompoundTask {
	int getTaskId();

	int getTaskErrorCode();

	TaskLog getTaskLog();

	@Override
	TaskStatusValue getTaskProgress();

	TaskResult getTaskResult();

	TaskState getTaskState();

	void doTaskCleanup();
}
