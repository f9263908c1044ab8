/*
 * Sends update control requests to the REST endpoint. Pause and force go under /updates and cancel
 * goes under /tasks, each as a POST with an empty body and the task id filled into the URI
 * template. Every call checks that it is off the UI thread, and failures are only logged at warn
 * level, so the caller continues whether or not the request succeeded.
 */
package com.jalvelio.ui.update;

import com.jalvelio.ui.UiPreconditions;
import com.jalvelio.ui.rest.RestEndPoint;
import com.google.common.base.Preconditions;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.client.RestTemplate;

public class UpdateModel {

    private static final Logger LOGGER = LoggerFactory.getLogger(UpdateModel.class);

    private final RestEndPoint restEndPoint;
    private final RestTemplate restTemplate;
    private final UiPreconditions preconditions;

    public UpdateModel(final RestEndPoint restEndPoint, final RestTemplate restTemplate) {
        this(restEndPoint, restTemplate, new UiPreconditions());
    }

    private UpdateModel(final RestEndPoint restEndPoint, final RestTemplate restTemplate, final UiPreconditions preconditions) {
        Preconditions.checkNotNull(restEndPoint, "restEndPoint");
        Preconditions.checkNotNull(restTemplate, "restTemplate");
        this.restEndPoint = restEndPoint;
        this.restTemplate = restTemplate;
        this.preconditions = preconditions;
    }

    void pause(final String taskId) {
        Preconditions.checkNotNull(taskId, "taskId");
        preconditions.checkBackgroundThread();
        try {
            // The trailing taskId argument fills the {taskId} placeholder; the String reply is
            // ignored.
            restTemplate.postForObject(restEndPoint.getBaseUri() + "/updates/{taskId}/pause", "", String.class, taskId);
        } catch (Exception ex) {
            LOGGER.warn("Pause update failed: " + ex);
        }
    }

    void force(final String taskId) {
        Preconditions.checkNotNull(taskId, "taskId");
        preconditions.checkBackgroundThread();
        try {
            restTemplate.postForObject(restEndPoint.getBaseUri() + "/updates/{taskId}/force", "", String.class, taskId);
        } catch (Exception ex) {
            LOGGER.warn("Force update failed: " + ex);
        }
    }

    public void cancel(final String taskId) {
        Preconditions.checkNotNull(taskId, "taskId");
        preconditions.checkBackgroundThread();
        try {
            // Cancel targets the tasks path, unlike pause and force.
            restTemplate.postForObject(restEndPoint.getBaseUri() + "/tasks/{taskId}/cancel", "", String.class, taskId);
        } catch (Exception ex) {
            LOGGER.warn("Cancel update failed: " + ex);
        }
    }
}
