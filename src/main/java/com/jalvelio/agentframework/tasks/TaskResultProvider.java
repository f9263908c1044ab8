/*
 * Looks up a task's status, its result, or one page of its log by string id, filtered by level and
 * paged by offset and limit.
 */
package com.jalvelio.agentframework.tasks;

import com.jalvelio.dto.tasks.TaskLogLevel;
import com.jalvelio.dto.tasks.TaskLogPage;
import com.jalvelio.dto.tasks.TaskResult;
import com.jalvelio.dto.tasks.TaskStatus;

public interface TaskResultProvider {
	
	TaskStatus getTaskStatus(final String taskId);

	TaskResult getTaskResult(final String taskId);

	TaskLogPage getTaskLogPage(final String taskId, final TaskLogLevel logLevel, final int offset, final int limit);

}
