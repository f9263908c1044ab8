package com.jalvelio.ui.backup.size;

import com.jalvelio.dto.tasks.TaskResult;
import com.jalvelio.dto.tasks.TaskStatus;
import com.jalvelio.ui.UiPreconditions;
import com.jalvelio.ui.rest.RestEndPoint;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.web.client.RestTemplate;

/**
 * Model for {@link SizeUiController}
 * <p>
 * Processing runs on the backend.
 * Back-end result is stored in {@link TaskResult} DTO
 *
 */
@Component
class SizeUiService {
    private static final Logger log = LoggerFactory.getLogger(SizeUiService.class);

    private final UiPreconditions uiPreconditions;
    private final RestEndPoint restEndPoint;
    private final RestTemplate restTemplate;

    @Autowired
    SizeUiService(UiPreconditions uiPreconditions, RestEndPoint restEndPoint, RestTemplate restTemplate) {
        this.uiPreconditions = uiPreconditions;
        this.restEndPoint = restEndPoint;
        this.restTemplate = restTemplate;
    }

    /**
     * Enqueue size calculation task for backend server.
     * <p>
     * Preconditions apply
     *
     * @return task ID
     */
    public String start() {
        // Blocking REST call; it must run off the UI thread, as in the worker.
        this.uiPreconditions.checkBackgroundThread();
        // Posts an empty body. The reply text is used as the task ID for every later call.
        return restTemplate.postForObject(restEndPoint.getBaseUri() + "/size",
                "", String.class);
    }

    /**
     * Cancel size calculation task and log the cancellation result.
     * <p>
     * Preconditions apply
     */
    public void cancel(String taskId) {
        this.uiPreconditions.checkBackgroundThread();
        // The reply is only logged. Whether the cancel took effect is seen through the status
        // poll.
        String status = this.restTemplate.postForObject(
                restEndPoint.getBaseUri() + "/tasks/{taskId}/cancel",
                "", String.class, taskId);
        log.info("Cancel task result: " + status);
    }

    /**
     * Get task status from backend server.
     * <p>
     * Preconditions apply
     *
     * @return Task status
     */
    TaskStatus getStatus(String taskId) {
        this.uiPreconditions.checkBackgroundThread();
        // Template variables are filled by position, so the spelling of {taskID} does not need to
        // match the parameter name.
        return this.restTemplate.getForObject(
                restEndPoint.getBaseUri() + "/tasks/{taskID}/status",
                TaskStatus.class, taskId);
    }

    /**
     * Get task result
     * <p>
     * Preconditions apply
     */
    TaskResult getResult(String taskId) {
        this.uiPreconditions.checkBackgroundThread();
        String baseUri = restEndPoint.getBaseUri();
        // May only be called after the status is COMPLETED, as the worker does.
        return this.restTemplate.getForObject(
                baseUri + "/tasks/{taskID}/result",
                TaskResult.class,
                taskId
        );
    }
}
