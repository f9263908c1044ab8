/*
 * Binds the generic task progress controller to the task status and result types and to the
 * REST-backed model it is given.
 */
package com.jalvelio.ui.progress;

import com.jalvelio.dto.tasks.TaskResult;
import com.jalvelio.dto.tasks.TaskStatusValue;
import com.jalvelio.ui.events.TaskProgressEventsController;

public class RestTaskProgressEventsController
		extends TaskProgressEventsController<TaskStatusValue, TaskResult> {

	public RestTaskProgressEventsController(RestTaskProgressEventsModel model) {
		super(model);
	}

}
