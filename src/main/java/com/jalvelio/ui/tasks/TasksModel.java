package com.jalvelio.ui.tasks;

import com.jalvelio.dto.tasks.TaskStatusList;
import com.jalvelio.dto.tasks.TaskStatusListEntry;
import com.jalvelio.dto.tasks.TaskStatusType;
import com.jalvelio.ui.rest.RestEndPoint;
import com.google.common.collect.Lists;

import java.util.List;
import java.util.concurrent.TimeUnit;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.web.client.RestTemplate;

/**
 * The service's task list as events: queued and running tasks activate, ended ones complete.
 * Called off the UI thread.
 */
@Component
public class TasksModel {

    private static final long POLL_INTERVAL_MS = TimeUnit.SECONDS.toMillis(2);

    private final RestEndPoint restEndPoint;
    private final RestTemplate restTemplate;

    @Autowired
    public TasksModel(RestEndPoint restEndPoint, RestTemplate restTemplate) {
        this.restEndPoint = restEndPoint;
        this.restTemplate = restTemplate;
    }

    TaskEvent[] getTasks() {
        TaskStatusList list = restTemplate.getForObject(restEndPoint.getBaseUri() + "/tasks", TaskStatusList.class);
        List<TaskEvent> events = Lists.newArrayList();
        if (list != null) {
            for (TaskStatusListEntry entry : list.getTasks()) {
                if (entry.getTaskStatus().getType() == TaskStatusType.COMPLETED) {
                    events.add(new TaskCompletionEvent(entry.getId()));
                } else {
                    events.add(new TaskActivationEvent(entry.getId()));
                }
            }
        }
        return events.toArray(new TaskEvent[0]);
    }

    /**
     * Waits until the next poll; an interrupt ends the wait early and is kept for the caller.
     */
    void delay() {
        try {
            Thread.sleep(POLL_INTERVAL_MS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
