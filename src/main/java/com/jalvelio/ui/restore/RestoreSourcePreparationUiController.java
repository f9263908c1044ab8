/*
 * Runs the restore-source preparation task for a backup and reports its end through callbacks kept
 * per task. prepare queues the task asynchronously, stores a context of success and failure
 * runnables under the returned task id, and hands the id to the tasks controller. The outcome
 * callbacks inherited from TaskProgressController then arrive by task id. Each overridden outcome
 * callback runs the base handling and then done, which removes the context so that its runnable
 * fires at most once.
 */
package com.jalvelio.ui.restore;

import com.jalvelio.dto.tasks.BackupInfo;
import com.jalvelio.dto.tasks.RestoreSourcePreparationProgress;
import com.jalvelio.dto.tasks.RestoreSourcePreparationSuccess;
import com.jalvelio.dto.tasks.TaskResult;
import com.jalvelio.dto.tasks.TaskStatusValue;
import com.jalvelio.ui.AsyncRequestService;
import com.jalvelio.ui.events.TaskProgressEventsController;
import com.jalvelio.ui.progress.TaskProgressController;
import com.jalvelio.ui.tasks.TasksController;
import com.google.common.collect.Maps;

import java.util.Map;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RestoreSourcePreparationUiController extends TaskProgressController<
        RestoreSourcePreparationProgress,
        RestoreSourcePreparationSuccess,
        RestoreSourcePreparationUiView> {

    private static final Logger LOGGER = LoggerFactory.getLogger(RestoreSourcePreparationUiController.class);

    private final TasksController tasksController;
    private final AsyncRequestService asyncRequestService;
    private final RestoreSourcePreparationUiService service;
    /**
     * Contexts by task id. prepare adds them and done removes them, and a task id without an entry
     * is ignored by the outcome callbacks.
     */
    private final Map<String, TaskContext> contexts = Maps.newHashMap();

    public RestoreSourcePreparationUiController(RestoreSourcePreparationUiView view,
                                                TasksController tasksController,
                                                TaskProgressEventsController<TaskStatusValue, TaskResult> taskProgressEventsController,
                                                AsyncRequestService asyncRequestService,
                                                RestoreSourcePreparationUiService service) {
        super(view, taskProgressEventsController);
        this.tasksController = tasksController;
        this.asyncRequestService = asyncRequestService;
        this.service = service;
    }

    /**
     * If queueing the task fails, the failed runnable runs directly and no context is stored.
     */
    void prepare(BackupInfo backupInfo, Runnable success, Runnable failed) {
        asyncRequestService.doRequestForObject(
                () -> service.queuePreparationTask(backupInfo),
                (String taskId) -> {
                    contexts.put(taskId, new TaskContext(success, failed));
                    tasksController.activate(taskId);
                }, error -> {
                    LOGGER.error("restore source preparation failed", error);
                    failed.run();
                }
        );
    }

    @Override
    protected void cancelled(final String taskId) {
        super.cancelled(taskId);
        done(taskId).ifPresent(TaskContext::failed);
    }

    @Override
    protected void success(final String taskId, final RestoreSourcePreparationSuccess success) {
        super.success(taskId, success);
        done(taskId).ifPresent(TaskContext::success);
    }

    @Override
    protected void failed(final String taskId, final TaskResult result) {
        super.failed(taskId, result);
        done(taskId).ifPresent(TaskContext::failed);
    }

    @Override
    protected void responseFailed(final String taskId, final String message) {
        super.responseFailed(taskId, message);
        done(taskId).ifPresent(TaskContext::failed);
    }

    @Override
    protected void missing(final String taskId) {
        super.missing(taskId);
        done(taskId).ifPresent(TaskContext::failed);
    }

    @Override
    public void hide() {
        // do not hide progress view
    }

    /**
     * Removes and returns the context for the task. super.done() is called only when a context was
     * found, so a repeated or unknown task id yields an empty result and no base call.
     */
    private Optional<TaskContext> done(String taskId) {
        TaskContext context = contexts.remove(taskId);
        if (context != null) {
            super.done();
        }
        return Optional.ofNullable(context);
    }

    /**
     * Pairs the success and failure callbacks for one queued task.
     */
    private static class TaskContext {

        private final Runnable success;
        private final Runnable failed;

        TaskContext(Runnable success, Runnable failed) {
            this.success = success;
            this.failed = failed;
        }

        public void success() {
            success.run();
        }

        public void failed() {
            failed.run();
        }

    }

}
