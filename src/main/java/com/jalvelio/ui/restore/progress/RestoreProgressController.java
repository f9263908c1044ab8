/*
 * Restore-specific progress controller built on the generic TaskProgressController. It records the
 * task's start time from each progress and success report and posts UI events through the event
 * service. These events hide the dialog, open the logs for that start time, or announce that the
 * restore ended after success, cancellation or failure. The dialog calls its user-feedback
 * methods; the base class drives the lifecycle callbacks.
 */
package com.jalvelio.ui.restore.progress;

import com.jalvelio.dto.tasks.RestoreProgress;
import com.jalvelio.dto.tasks.RestoreSuccess;
import com.jalvelio.dto.tasks.TaskResult;
import com.jalvelio.dto.tasks.TaskStatusValue;
import com.jalvelio.ui.UIEventService;
import com.jalvelio.ui.events.TaskProgressEventsController;
import com.jalvelio.ui.progress.TaskProgressController;

public class RestoreProgressController extends
        TaskProgressController<RestoreProgress, RestoreSuccess, RestoreProgressView> implements RestoreProgressUserFeedback {

    private final UIEventService uiEventService;
    /**
     * Start time of the current task as last reported. started() sets it to zero, so a cancel or
     * failure that comes before any progress report posts a completion event with 0.
     */
    private long taskTime;

    RestoreProgressController(RestoreProgressView view, UIEventService uiEventService,
                              TaskProgressEventsController<TaskStatusValue, TaskResult> taskProgressEventsController) {
        super(view, taskProgressEventsController);

        this.uiEventService = uiEventService;
    }

    @Override
    public void hide() {
        uiEventService.post(new RestoreProgressHideEvent());
    }

    @Override
    public void viewLogs() {
        // The controller finishes with the task through done() before the log event is posted with
        // the remembered start time.
        done();
        uiEventService.post(new RestoreViewLogEvent(taskTime, true));
    }

    @Override
    protected void started() {
        taskTime = 0;
        super.started();
    }

    @Override
    protected void progress(String taskId, RestoreProgress progress) {
        taskTime = progress.getStarted();
        super.progress(taskId, progress);
    }

    @Override
    protected void success(String taskId, RestoreSuccess success) {
        // The time is taken from the success itself, so the completion event has it even when no
        // progress report arrived first.
        taskTime = success.getStarted();
        super.success(taskId, success);
        uiEventService.post(new RestoreCompletedEvent(taskTime));
    }

    @Override
    protected void cancelled(String taskId) {
        super.cancelled(taskId);
        // Cancellation and failure reuse the last recorded time, because they carry no start time
        // of their own.
        uiEventService.post(new RestoreCompletedEvent(taskTime));
    }

    @Override
    protected void failed(String taskId, TaskResult failure) {
        super.failed(taskId, failure);
        uiEventService.post(new RestoreCompletedEvent(taskTime));
    }
}
