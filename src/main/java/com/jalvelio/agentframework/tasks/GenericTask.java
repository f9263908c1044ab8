/*
 * Minimal task contract: run the work, report progress, and request cancellation.
 */
package com.jalvelio.agentframework.tasks;

import com.jalvelio.common.CancellationSource;
import com.jalvelio.dto.tasks.TaskStatusValue;

public interface GenericTask {

    TaskStatusValue getTaskProgress();

	void doTask();

    boolean cancelTask(CancellationSource cancellationSource);
}
