package com.jalvelio.ui.progress;

import com.jalvelio.dto.tasks.TaskResult;
import com.jalvelio.dto.tasks.TaskStatusValue;
import com.jalvelio.ui.events.ActiveTaskProgressEvent;
import com.jalvelio.ui.events.CompletedTaskProgressEvent;
import com.jalvelio.ui.events.MissingTaskProgressEvent;
import com.jalvelio.ui.events.QueryErrorTaskProgressEvent;
import com.jalvelio.ui.events.QueuedTaskProgressEvent;
import com.jalvelio.ui.events.TaskCallback;

import java.util.function.Consumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Hears only how a task of the service ends: the result of a task that completed without an
 * error, else the error's message, or the id of a task the service does not know. A failed status
 * query is asked again on the next poll.
 */
public class TaskOutcomeCallback implements TaskCallback<TaskStatusValue, TaskResult> {
    private static final Logger LOGGER = LoggerFactory.getLogger(TaskOutcomeCallback.class);

    private final Consumer<TaskResult> succeeded;
    private final Consumer<String> failed;

    public TaskOutcomeCallback(Consumer<TaskResult> succeeded, Consumer<String> failed) {
        this.succeeded = succeeded;
        this.failed = failed;
    }

    @Override
    public void queued(QueuedTaskProgressEvent<TaskStatusValue, TaskResult> event) {
    }

    @Override
    public void active(ActiveTaskProgressEvent<TaskStatusValue, TaskResult> event) {
    }

    @Override
    public void completed(CompletedTaskProgressEvent<TaskStatusValue, TaskResult> event) {
        TaskResult result = event.getResult();
        if (result.getError() != null) {
            failed.accept(result.getError().getMessage());
        } else {
            succeeded.accept(result);
        }
    }

    @Override
    public void error(QueryErrorTaskProgressEvent<TaskStatusValue, TaskResult> event) {
        LOGGER.debug("Task status query failed", event.getException());
    }

    @Override
    public void missing(MissingTaskProgressEvent<TaskStatusValue, TaskResult> event) {
        failed.accept(event.getState().getTaskId());
    }
}
