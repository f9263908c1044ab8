/*
 * Runs as a menu action that posts a launch request, stamped with the current time and an empty
 * list, to the service's instant data endpoint through the async request service. It then opens
 * the returned launch path with the desktop. Errors from the request and from opening both reach
 * showError for the calling window.
 */
package com.jalvelio.ui.instantdata;

import com.jalvelio.common.StringResource;
import com.jalvelio.dto.instantdata.InstantDataLaunchModel;
import com.jalvelio.dto.instantdata.InstantDataLaunchRequestModel;
import com.jalvelio.ui.AsyncRequestService;
import com.jalvelio.ui.ServiceRequestAction;
import com.jalvelio.ui.rest.RestEndPoint;

import java.awt.Desktop;
import java.awt.Window;
import java.io.File;
import java.io.IOException;
import java.time.Instant;
import java.util.Collections;

import org.springframework.stereotype.Component;
import org.springframework.web.client.RestTemplate;

/**
 * Prepares instant data of the whole backup as of now (POST /instantdata/launch) and opens the
 * folder the service answers with.
 */
@Component
public class InstantDataAction extends ServiceRequestAction {

    public InstantDataAction(StringResource strRes, AsyncRequestService asyncRequestService, RestTemplate restTemplate,
                             RestEndPoint restEndPoint) {
        super("ui.menu.file.instant.data", strRes, asyncRequestService, restTemplate, restEndPoint);
    }

    @Override
    protected void perform(Window window) {
        InstantDataLaunchRequestModel request = new InstantDataLaunchRequestModel(Instant.now(), Collections.emptyList());
        asyncRequestService.doRequestForObject(
                () -> restTemplate.postForObject(restEndPoint.getBaseUri() + "/instantdata/launch", request, InstantDataLaunchModel.class),
                launch -> {
                    try {
                        Desktop.getDesktop().open(new File(launch.getLaunchPath()));
                    } catch (IOException | RuntimeException ex) {
                        showError(window, ex);
                    }
                },
                ex -> showError(window, ex));
    }
}
