/*
 * Specializes the generic task progress controller for rollup tasks and turns its lifecycle into
 * UI events. It records the task's start time from each progress or success update. Every terminal
 * outcome (success, cancel, failure) posts a RollupCompletedEvent carrying that time. The dialog
 * calls hide and viewLogs, which post a hide event and a view-log event.
 */
package com.jalvelio.ui.rollup.progress;

import com.jalvelio.dto.tasks.RollupProgress;
import com.jalvelio.dto.tasks.RollupSuccess;
import com.jalvelio.dto.tasks.TaskResult;
import com.jalvelio.dto.tasks.TaskStatusValue;
import com.jalvelio.ui.UIEventService;
import com.jalvelio.ui.events.TaskProgressEventsController;
import com.jalvelio.ui.progress.TaskProgressController;

public class RollupProgressController extends TaskProgressController<RollupProgress, RollupSuccess, RollupProgressView>
		implements RollupProgressUserFeedback {

	//FIXME:why not get from the task progress controller ?
	private final UIEventService uiEventService;
	/**
	 * Start time from the latest progress or success update; reset to 0 when a task starts, so
	 * cancel or failure before any update posts 0.
	 */
	private long taskTime;

	RollupProgressController(RollupProgressView view, UIEventService uiEventService,
			TaskProgressEventsController<TaskStatusValue, TaskResult> taskProgressEventsController) {
		super(view, taskProgressEventsController);
		this.uiEventService = uiEventService;
	}

	@Override
	public void hide() {
		uiEventService.post(new RollupProgressHideEvent());
	}

	@Override
	public void viewLogs() {
		// Finishes the controller before asking for logs, then passes the recorded start time with
		// a true flag.
		done();
		uiEventService.post(new RollupViewLogEvent(taskTime, true));
	}

	@Override
	protected void started() {
		// Reset before delegating so a new run does not report the previous task's start time.
		taskTime = 0;
		super.started();
	}

	@Override
	protected void progress(String taskId, RollupProgress progress) {
		taskTime = progress.getStarted();
		super.progress(taskId, progress);
	}

	@Override
	protected void success(String taskId, RollupSuccess success) {
		taskTime = success.getStarted();
		super.success(taskId, success);
		// Posted after super.success so the view has shown the result before listeners react.
		uiEventService.post(new RollupCompletedEvent(taskTime));
	}

	@Override
	protected void cancelled(String taskId) {
		super.cancelled(taskId);
		// Uses whatever start time the last progress update left, since cancellation carries none.
		uiEventService.post(new RollupCompletedEvent(taskTime));
	}

	@Override
	protected void failed(String taskId, TaskResult result) {
		super.failed(taskId, result);
		uiEventService.post(new RollupCompletedEvent(taskTime));
	}
}
