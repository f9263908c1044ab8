/*
 * Drives a progress view for one background task at a time, on the UI thread. activate records the
 * task id, registers a callback with the events controller and schedules started on the UI thread.
 * The nested callback then turns each event into a call on progress, completed, responseFailed or
 * missing. completed sends the outcome to cancelled, failed or success. The task id, the cancel
 * flag and the completion callback are shared state. done must run before the next activate is
 * accepted, and it hands control back through the stored TaskCompletionCallback.
 */
package com.jalvelio.ui.progress;

import static com.google.common.base.Preconditions.checkArgument;
import static com.google.common.base.Preconditions.checkNotNull;
import static com.google.common.base.Preconditions.checkState;

import com.jalvelio.dto.tasks.TaskResult;
import com.jalvelio.dto.tasks.TaskStatusValue;
import com.jalvelio.dto.tasks.TaskSuccessResult;
import com.jalvelio.ui.SwingTaskSchedulingServices;
import com.jalvelio.ui.UiPreconditions;
import com.jalvelio.ui.UiTaskSchedulingServices;
import com.jalvelio.ui.events.ActiveTaskProgressEvent;
import com.jalvelio.ui.events.CompletedTaskProgressEvent;
import com.jalvelio.ui.events.MissingTaskProgressEvent;
import com.jalvelio.ui.events.QueryErrorTaskProgressEvent;
import com.jalvelio.ui.events.QueuedTaskProgressEvent;
import com.jalvelio.ui.events.TaskCallback;
import com.jalvelio.ui.events.TaskProgressEventsController;
import com.jalvelio.ui.tasks.TaskCompletionCallback;
import com.jalvelio.ui.tasks.TaskController;
import com.google.common.base.Throwables;

import javax.swing.SwingUtilities;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class TaskProgressController<P extends TaskStatusValue, S extends TaskSuccessResult, V extends TaskProgressView<P, S>> implements TaskController
{
  private static final Logger LOGGER = LoggerFactory.getLogger(TaskProgressController.class);

  /**
   * Receives every lifecycle call; subclasses reach it only through the protected hooks below.
   */
  private final V view;

  private final TaskProgressEventsController<TaskStatusValue, TaskResult> taskProgressEventsController;

  private final UiPreconditions preconditions;

  private final UiTaskSchedulingServices taskSchedulingServices;

  /**
   * Id of the last task passed to activate. It is not cleared by done, so a later activate with
   * the same id completes at once without showing progress again.
   */
  private String previousTaskId;

  /**
   * Non-null from a fresh activate until done; while it is set, activate is rejected and
   * cancelTask has something to cancel.
   */
  private String activeTaskId;

  /**
   * Set by cancelTask so that the later completed event is reported as a cancellation, whatever
   * result it carries.
   */
  private boolean activeTaskCancelled;

  /**
   * Caller's callback, held until done; activate requires it to be null, which enforces one task
   * at a time.
   */
  private TaskCompletionCallback taskCompletionCallback;

  public TaskProgressController(V view,
      TaskProgressEventsController<TaskStatusValue, TaskResult> taskProgressEventsController)
  {
    this(view, taskProgressEventsController, new UiPreconditions(),
        new SwingTaskSchedulingServices());
  }

  /**
   * Lets the UI-thread check and the scheduler be swapped; the public constructor uses the default
   * UiPreconditions and SwingTaskSchedulingServices.
   */
  TaskProgressController(V view,
      TaskProgressEventsController<TaskStatusValue, TaskResult> taskProgressEventsController,
      UiPreconditions preconditions,
      UiTaskSchedulingServices taskSchedulingServices)
  {
    super();
    checkNotNull(view, "view");
    checkNotNull(taskProgressEventsController, "taskProgressController");
    checkNotNull(preconditions, "preconditions");
    checkNotNull(taskSchedulingServices, "taskSchedulingServices");
    this.view = view;
    this.taskProgressEventsController = taskProgressEventsController;
    this.preconditions = preconditions;
    this.taskSchedulingServices = taskSchedulingServices;
  }

  @Override
  public void activate(String taskId, TaskCompletionCallback taskCompletionCallback)
  {
    checkNotNull(taskId, "taskId");
    checkArgument(!taskId.isEmpty(), "taskId empty");
    checkNotNull(taskCompletionCallback, "taskCompletionCallback");
    preconditions.checkUiThread();
    checkState(this.taskCompletionCallback == null, "taskCompletionCallback must be null");
    // Ensure a new task is not started until the other task has completed.
    checkState(activeTaskId == null, "activeTaskId must be null");

    // Re-activating the task that was last shown skips registration and the view entirely. For
    // example, activate("t1") then done then activate("t1") only queues the completed call.
    // activeTaskId and the stored callback stay null on this path.
    if (taskId.equals(previousTaskId))
    {
      // Ensure task completed callback is completed on the UI thread.
      taskSchedulingServices.invokeLater(taskCompletionCallback::completed);
      return;
    }

    previousTaskId = taskId;
    activeTaskId = taskId;
    activeTaskCancelled = false;
    this.taskCompletionCallback = taskCompletionCallback;
    LOGGER.info("Starting task progress: " + taskId);
    // The callback carries the task id, so every later event is tagged with the id it was
    // registered for.
    taskProgressEventsController.register(taskId,
        new TaskStatusValueTaskResultTaskCallback(taskId, this));
    // Ensure that the view is always worked on the UI thread.
    SwingUtilities.invokeLater(this::started);
  }

  protected void started()
  {
    preconditions.checkUiThread();
    view.started();
  }

  protected void progress(String ignoredTaskId, P progress)
  {
    preconditions.checkUiThread();
    view.progress(progress);
  }

  protected void success(String ignoredTaskId, S success)
  {
    preconditions.checkUiThread();
    view.completed(success);
  }

  protected void cancelled(String ignoredTaskId)
  {
    preconditions.checkUiThread();
    view.cancelled();
  }

  protected void failed(String ignoredTaskId, TaskResult result)
  {
    preconditions.checkUiThread();
    view.failed(result.getError());
  }

  /**
   * The cancel flag wins over the result, so a task cancelled after it had already succeeded still
   * reaches cancelled. Otherwise a non-null error goes to failed and anything else goes to
   * success.
   */
  private void completed(String taskId, TaskResult result)
  {
    checkNotNull(result, "result may not be null");
    preconditions.checkUiThread();
    if (activeTaskCancelled)
    {
      LOGGER.info("Task progress cancelled: " + activeTaskId);
      cancelled(taskId);
    }
    else
    {
      LOGGER.info("Task progress completed: " + activeTaskId);
      if (result.getError() != null)
      {
        failed(taskId, result);
      }
      else
      {
        // Unchecked cast; the success payload is assumed to match this controller's S type.
        S success = (S) result.getSuccess();
        success(taskId, success);
      }
    }
  }

  protected void responseFailed(String ignoredTaskId, String message)
  {
    view.responseFailed(message);
  }

  protected void missing(String ignoredTaskId)
  {
    view.missing();
  }

  /**
   * A cancel only sets the flag and forwards the request. The view is told about it later, when
   * the completed event for this task arrives.
   */
  public void cancelTask()
  {
    preconditions.checkUiThread();
    if (activeTaskId == null)
    {
      // No active task, just ignore the cancel request.
      return;
    }
    activeTaskCancelled = true;
    taskProgressEventsController.cancel(activeTaskId);
  }

  /**
   * State is cleared before the callback runs, so the callback may call activate again and pass
   * its null checks.
   */
  public void done()
  {
    TaskCompletionCallback callback = taskCompletionCallback;
    activeTaskId = null;
    activeTaskCancelled = false;
    taskCompletionCallback = null;
    callback.completed();
  }

  public abstract void hide();

  /**
   * Adapts the events controller's callback interface to this controller, forwarding each event
   * along with the registered task id.
   */
  private static class TaskStatusValueTaskResultTaskCallback
      implements TaskCallback<TaskStatusValue, TaskResult>
  {
    private final String taskId;

    private final TaskProgressController controller;

    private TaskStatusValueTaskResultTaskCallback(String taskId, TaskProgressController controller)
    {
      this.taskId = taskId;
      this.controller = controller;
    }

    /**
     * Queued events produce no view update; the view only changes once the task is active.
     */
    @Override
    public void queued(QueuedTaskProgressEvent<TaskStatusValue, TaskResult> event)
    {
      // Ignore
    }

    @Override
    public void active(ActiveTaskProgressEvent<TaskStatusValue, TaskResult> event)
    {
      controller.progress(taskId, event.getStatus());
    }

    @Override
    public void completed(CompletedTaskProgressEvent<TaskStatusValue, TaskResult> event)
    {
      controller.completed(taskId, event.getResult());
    }

    @Override
    public void error(QueryErrorTaskProgressEvent<TaskStatusValue, TaskResult> event)
    {
      // Only the deepest cause's message reaches the view, so wrapper exceptions around the query
      // error are dropped.
      controller.responseFailed(taskId, Throwables.getRootCause(event.getException()).getMessage());
    }

    @Override
    public void missing(MissingTaskProgressEvent<TaskStatusValue, TaskResult> event)
    {
      controller.missing(taskId);
    }
  }
}
