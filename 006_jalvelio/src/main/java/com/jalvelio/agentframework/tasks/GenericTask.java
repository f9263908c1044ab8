/*
 * Minimal task contract: report progress, perform the work, request cancellation.
 */
package com.jalvelio.agentframework.tasks;

import com.jalvelio.dto.tasks.TaskStatusValue;

public interface GenericTask {
	TaskStatusValue getTaskProgress();

	void doTask();

	boolean cancelTask();
}
