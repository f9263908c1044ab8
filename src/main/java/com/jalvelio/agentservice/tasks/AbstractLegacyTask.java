/*
 * Wraps a legacy Task so it can run as an AbstractServiceTask. doTask executes the wrapped task
 * once, keeps its TaskResult, and maps it onto the inherited errorCode and progress message, while
 * status queries and cancellation are forwarded to the wrapped task. The stored result exists only
 * after doTask has run, so getTaskResultOnSuccess must not be called before that.
 */
package com.jalvelio.agentservice.tasks;

import com.jalvelio.agentframework.tasks.AbstractServiceTask;
import com.jalvelio.common.CancellationSource;
import com.jalvelio.dto.tasks.TaskErrorResult;
import com.jalvelio.dto.tasks.TaskResult;
import com.jalvelio.dto.tasks.TaskStatus;
import com.jalvelio.dto.tasks.TaskStatusValue;
import com.jalvelio.dto.tasks.TaskSuccessResult;
import com.jalvelio.service.tasks.Task;
import com.jalvelio.service.tasks.TaskLogConfiguration;
import com.talrotro.telemetry.TelemetrySession;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Adapts a legacy service task to an AbstractServiceTask, exposing its TaskResult
 * through the exit code, progress message and success result. */
public class AbstractLegacyTask extends AbstractServiceTask {
  private static final Logger LOGGER = LoggerFactory.getLogger(AbstractLegacyTask.class);
  private final Task task;
  private TaskResult result;

  @SuppressWarnings("WeakerAccess")
  protected AbstractLegacyTask(TelemetrySession telemetrySession, TaskLogConfiguration taskLogConfiguration, Task task) {
    super(taskLogConfiguration::getMemoryLog, telemetrySession);
    this.task = task;
  }

  @SuppressWarnings("ReturnValueIgnored")
  @Override public boolean cancelTask(CancellationSource cancellationSource) {
    task.cancelTask(cancellationSource);
    // Returning false tells the caller not to interrupt the running thread, so cancellation relies
    // on the wrapped task reacting to its own cancelTask call.
    return false;
  }

  @Override public void doTask() {
    result = task.execute();
    TaskErrorResult error = result.getError();
    if (error != null) {
      errorCode.set(error.getExitCode());
      getTotalProgress().setMessage(error.getMessage());
    } else if (result.getSuccess() != null) {
      errorCode.set(ERROR_ALL_OK);
    } else {
      LOGGER.error(
          "Illegal result returned by task: " + task.getClass());
    }
  }

  @Override public TaskStatus getTaskStatus() {
    return task.getTaskStatus();
  }

  @SuppressWarnings("deprecation")
  @Override public TaskStatusValue getTaskProgress() {
    throw new IllegalStateException("migrated to use getTaskStatus()");
  }

  @Override protected TaskSuccessResult getTaskResultOnSuccess() {
    return result.getSuccess();
  }
}
