/*
 * Exposes the insight scan as a service request action labelled from the key
 * ui.menu.file.insight.scan; perform posts to /scans with a null body through the inherited post
 * helper, passing the window the action was fired from.
 */
package com.jalvelio.ui.insight;

import com.jalvelio.common.StringResource;
import com.jalvelio.ui.AsyncRequestService;
import com.jalvelio.ui.ServiceRequestAction;
import com.jalvelio.ui.rest.RestEndPoint;

import java.awt.Window;

import org.springframework.stereotype.Component;
import org.springframework.web.client.RestTemplate;

/**
 * Queues an insight scan (POST /scans).
 */
@Component
public class InsightScanAction extends ServiceRequestAction {

    public InsightScanAction(StringResource strRes, AsyncRequestService asyncRequestService, RestTemplate restTemplate,
                             RestEndPoint restEndPoint) {
        super("ui.menu.file.insight.scan", strRes, asyncRequestService, restTemplate, restEndPoint);
    }

    @Override
    protected void perform(Window window) {
        post(window, "/scans", null);
    }
}
