/*
 * Hands out a new TaskLogModel on each create call, giving it the string resources, REST template,
 * service end point and async request service that the container injects into this component.
 */
package com.jalvelio.ui.tasks;

import com.jalvelio.common.StringResource;
import com.jalvelio.ui.AsyncRequestService;
import com.jalvelio.ui.rest.RestEndPoint;

import org.springframework.stereotype.Component;
import org.springframework.web.client.RestTemplate;

@Component
public class TaskLogModelFactory {
    private final StringResource strRes;
    private final RestTemplate restTemplate;
    private final RestEndPoint restEndPoint;
    private final AsyncRequestService asyncRequestService;

    public TaskLogModelFactory(StringResource strRes, RestTemplate restTemplate, RestEndPoint restEndPoint, AsyncRequestService asyncRequestService) {
        this.strRes = strRes;
        this.restTemplate = restTemplate;
        this.restEndPoint = restEndPoint;
        this.asyncRequestService = asyncRequestService;
    }

    /**
     * Each call builds a separate model instance, and none is cached or reused here.
     */
    public TaskLogModel create() {
        return new TaskLogModel(strRes, restTemplate, restEndPoint, asyncRequestService);
    }
}
