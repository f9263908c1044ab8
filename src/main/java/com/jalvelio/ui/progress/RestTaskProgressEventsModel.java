/*
 * Asks a REST service for a task's progress and turns each answer into a progress event, and asks
 * the service to cancel a task. Both calls must run off the UI thread, which UiPreconditions
 * checks before any request is made. Request errors never escape getStatus: a missing task and
 * every other failure come back as their own event types. cancel logs its failures and returns
 * normally.
 */
package com.jalvelio.ui.progress;

import com.jalvelio.dto.tasks.TaskResult;
import com.jalvelio.dto.tasks.TaskStatus;
import com.jalvelio.dto.tasks.TaskStatusValue;
import com.jalvelio.ui.UiPreconditions;
import com.jalvelio.ui.events.AbstractTaskProgressEventsModel;
import com.jalvelio.ui.events.ActiveTaskProgressEvent;
import com.jalvelio.ui.events.CompletedTaskProgressEvent;
import com.jalvelio.ui.events.MissingTaskProgressEvent;
import com.jalvelio.ui.events.QueryErrorTaskProgressEvent;
import com.jalvelio.ui.events.QueuedTaskProgressEvent;
import com.jalvelio.ui.events.TaskProgressEvent;
import com.jalvelio.ui.events.TaskState;
import com.jalvelio.ui.rest.RestEndPoint;
import com.google.common.base.Preconditions;

import lombok.extern.slf4j.Slf4j;

import org.springframework.http.HttpStatus;
import org.springframework.web.client.HttpStatusCodeException;
import org.springframework.web.client.RestTemplate;

@Slf4j
public class RestTaskProgressEventsModel extends AbstractTaskProgressEventsModel<TaskStatusValue, TaskResult> {

	private final UiPreconditions preconditions;
    private final RestEndPoint restEndPoint;
    private final RestTemplate restTemplate;

    public RestTaskProgressEventsModel(UiPreconditions preconditions, RestEndPoint restEndPoint, RestTemplate restTemplate) {
    	// All three collaborators are required, so a null fails here rather than on the first
    	// request.
    	Preconditions.checkNotNull(preconditions, "preconditions");
        Preconditions.checkNotNull(restEndPoint, "restEndPoint");
        Preconditions.checkNotNull(restTemplate, "restTemplate");

        this.preconditions = preconditions;
        this.restEndPoint = restEndPoint;
        this.restTemplate = restTemplate;
    }

    @Override
	public TaskProgressEvent<TaskStatusValue, TaskResult> getStatus(TaskState<TaskStatusValue, TaskResult> state) {
		preconditions.checkBackgroundThread();

        try {
            // The task id fills the {taskID} placeholder in the path.
            TaskStatus status = restTemplate.getForObject(restEndPoint.getBaseUri() + "/tasks/{taskID}/status", TaskStatus.class, state.getTaskId());

            switch (status.getType()) {
                case QUEUED:
                    return new QueuedTaskProgressEvent<TaskStatusValue, TaskResult>(state);
                case ACTIVE:
                    return new ActiveTaskProgressEvent<TaskStatusValue, TaskResult>(state, status.getValue());
                case COMPLETED:
                    // Only a completed task gets a second request, which fetches its result.
                    TaskResult result = restTemplate.getForObject(restEndPoint.getBaseUri() + "/tasks/{taskID}/result", TaskResult.class, state.getTaskId());
                    return new CompletedTaskProgressEvent<TaskStatusValue, TaskResult>(state, result);
                default:
                    // This exception is caught by the general handler below, so an unknown type
                    // reaches the caller as a query error event.
                    throw new IllegalStateException("unknown status type: " + status.getType());
            }

        } catch (HttpStatusCodeException ex) {
            // A 404 means the service does not know the task and is reported as missing; any other
            // HTTP error status becomes a query error.
            if (ex.getStatusCode() == HttpStatus.NOT_FOUND) {
                return new MissingTaskProgressEvent<TaskStatusValue, TaskResult>(state);
            } else {
                return new QueryErrorTaskProgressEvent<TaskStatusValue, TaskResult>(state, ex);
            }
        } catch (Exception ex) {
			return new QueryErrorTaskProgressEvent<TaskStatusValue, TaskResult>(state, ex);
		}

	}

	@Override
	public void cancel(String taskId) {
		preconditions.checkBackgroundThread();

        try {
            // Posts an empty body and ignores the returned result; any failure is only logged at
            // debug level, so callers get no sign that the cancel failed.
            restTemplate.postForObject(restEndPoint.getBaseUri() + "/tasks/{taskID}/cancel", "", TaskResult.class, taskId);

        } catch (Exception ex) {
            log.debug("cancel call failed", ex);
        }

	}
}
