/*
 * Connects task progress callbacks to the backup progress view and to the UI event bus. Each
 * callback records the task's start time, points the throttle controller at the running task or
 * clears it when the task ends, and then hands off to the base class. Every end state (success,
 * cancel, failure) posts a completion event carrying the recorded start time. Viewing logs first
 * finishes the dialog and then posts a log-view event with that same time.
 */
package com.jalvelio.ui.backup.progress;

import com.jalvelio.dto.tasks.BackupProgress;
import com.jalvelio.dto.tasks.BackupSuccess;
import com.jalvelio.dto.tasks.TaskResult;
import com.jalvelio.dto.tasks.TaskStatusValue;
import com.jalvelio.ui.UIEventService;
import com.jalvelio.ui.events.TaskProgressEventsController;
import com.jalvelio.ui.progress.TaskProgressController;
import com.jalvelio.ui.progress.throttle.BackupThrottleController;

public class BackupProgressController extends TaskProgressController<BackupProgress, BackupSuccess, BackupProgressView>
                                      implements BackupProgressUserFeedback
{
  private final UIEventService uiEventService;
  private final BackupThrottleController throttleController;
  /**
   * Start time of the current task, taken from progress or success data; it is zero from started
   * until the first progress update arrives.
   */
  private long taskTime;

  BackupProgressController(BackupProgressView view, UIEventService uiEventService, TaskProgressEventsController<TaskStatusValue, TaskResult> taskProgressEventsController,
                           BackupThrottleController throttleController) {
    super(view, taskProgressEventsController);
    this.uiEventService = uiEventService;
    this.throttleController = throttleController;
  }

  @Override
  public void hide() {
    uiEventService.post(new BackupProgressHideEvent());
  }

  @Override
  public void viewLogs() {
    done();
    uiEventService.post(new BackupViewLogEvent(taskTime, true));
  }

  @Override
  protected void started() {
    // Cleared so that a new run never reports the previous task's start time.
    taskTime = 0;
    super.started();
  }

  @Override
  protected void progress(String taskId, BackupProgress progress) {
    // Each update refreshes the start time and the throttle target, so the throttle controller
    // always follows the task that is currently reporting.
    taskTime = progress.getStarted();
    throttleController.setTaskId(taskId);
    super.progress(taskId, progress);
  }

  @Override
  protected void success(String taskId, BackupSuccess success) {
    taskTime = success.getStarted();
    throttleController.setTaskId(null);
    super.success(taskId, success);
    uiEventService.post(new BackupCompletedEvent(taskTime));
  }

  @Override
  protected void cancelled(String taskId) {
    throttleController.setTaskId(null);
    super.cancelled(taskId);
    // Cancellation and failure carry no start time, so the value from the last progress update is
    // used; if no update arrived, it stays 0.
    uiEventService.post(new BackupCompletedEvent(taskTime));
  }

  @Override
  protected void failed(String taskId, TaskResult result) {
    throttleController.setTaskId(null);
    super.failed(taskId, result);
    uiEventService.post(new BackupCompletedEvent(taskTime));
  }

}
