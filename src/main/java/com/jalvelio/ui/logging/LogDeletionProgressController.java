/*
 * Queues a server-side deletion of logs older than a given number of days and hands the returned
 * task id to TasksController. deleteOlderThan passes the blocking POST and two callbacks to
 * AsyncRequestService. One callback activates the queued task; the other logs the error. The view
 * and task events controller are passed to the TaskProgressController superclass.
 */
package com.jalvelio.ui.logging;

import com.jalvelio.dto.log.LogDeletionTransferModel;
import com.jalvelio.dto.tasks.LogDeletionProgress;
import com.jalvelio.dto.tasks.LogDeletionSuccess;
import com.jalvelio.dto.tasks.TaskResult;
import com.jalvelio.dto.tasks.TaskStatusValue;
import com.jalvelio.ui.AsyncRequestService;
import com.jalvelio.ui.events.TaskProgressEventsController;
import com.jalvelio.ui.progress.TaskProgressController;
import com.jalvelio.ui.rest.RestEndPoint;
import com.jalvelio.ui.tasks.TasksController;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.ResponseEntity;
import org.springframework.web.client.RestTemplate;

public class LogDeletionProgressController
        extends TaskProgressController<LogDeletionProgress, LogDeletionSuccess, LogDeletionProgressView> {

    private static final Logger LOGGER = LoggerFactory.getLogger(LogDeletionProgressController.class);

    private final TasksController tasksController;
    private final AsyncRequestService asyncRequestService;
    private final RestTemplate restTemplate;
    private final RestEndPoint restEndPoint;

    public LogDeletionProgressController(
            LogDeletionProgressView progressView,
            TasksController tasksController,
            TaskProgressEventsController<TaskStatusValue, TaskResult> taskProgressEventsController,
            AsyncRequestService asyncRequestService,
            RestTemplate restTemplate,
            RestEndPoint restEndPoint
    ) {
        super(progressView, taskProgressEventsController);
        this.tasksController = tasksController;
        this.asyncRequestService = asyncRequestService;
        this.restTemplate = restTemplate;
        this.restEndPoint = restEndPoint;
    }

    /**
     * Wraps daysToKeep in a LogDeletionTransferModel that serves as the POST body.
     */
    public void deleteOlderThan(int daysToKeep) {
        LogDeletionTransferModel transferModel = new LogDeletionTransferModel(daysToKeep);
        asyncRequestService.doRequestForObject(
                () -> queueDeletionTask(transferModel),
                this::handleTaskQueuedSuccess,
                this::handleTaskQueuedError
        );
    }

    /**
     * The id is the raw response body, which ResponseEntity allows to be null.
     */
    void handleTaskQueuedSuccess(String taskId) {
        tasksController.activate(taskId);
        LOGGER.info("Deletion task queued, id = {}", taskId);
    }

    /**
     * A failed queue request is only logged here.
     */
    void handleTaskQueuedError(Throwable error) {
        LOGGER.error("queueDeletionTask failed", error);
    }

    private String queueDeletionTask(LogDeletionTransferModel transferModel) {
        // The response body is taken as the new task id.
        ResponseEntity<String> responseEntity = restTemplate.postForEntity(
                restEndPoint.getBaseUri() + "/log/deletion", transferModel, String.class);
        return responseEntity.getBody();
    }

    /**
     * Overridden with an empty body, so hiding does nothing for this controller.
     */
    @Override
    public void hide() {
    }
}
