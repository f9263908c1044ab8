/*
 * Adds an archive command whose whole request is a single POST. ServiceRequestAction supplies the
 * rest of the behaviour.
 */
package com.jalvelio.ui.archiving;

import com.jalvelio.common.StringResource;
import com.jalvelio.ui.AsyncRequestService;
import com.jalvelio.ui.ServiceRequestAction;
import com.jalvelio.ui.rest.RestEndPoint;

import java.awt.Window;

import org.springframework.stereotype.Component;
import org.springframework.web.client.RestTemplate;

/**
 * Queues a manual archiving task with the service's default options (POST /archiving).
 */
@Component
public class ArchiveAction extends ServiceRequestAction {

    public ArchiveAction(StringResource strRes, AsyncRequestService asyncRequestService, RestTemplate restTemplate,
                         RestEndPoint restEndPoint) {
        // The first argument is a resource key for this action, handed to the superclass along
        // with the shared request services.
        super("ui.menu.file.archive", strRes, asyncRequestService, restTemplate, restEndPoint);
    }

    @Override
    protected void perform(Window window) {
        // The body is null, so the request carries no options of its own.
        post(window, "/archiving", null);
    }
}
