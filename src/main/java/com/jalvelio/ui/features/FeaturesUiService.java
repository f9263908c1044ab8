/*
 * Fetches the feature set from a REST backend and posts an FSR transfer model to it, both through
 * one RestTemplate against the base URI supplied by the RestEndPoint. Each call first asserts
 * through UiPreconditions that it is running off the UI thread, because RestTemplate calls block
 * until the reply arrives.
 */
package com.jalvelio.ui.features;

import com.jalvelio.dto.features.FeaturesModel;
import com.jalvelio.dto.fsr.FsrTransferModel;
import com.jalvelio.ui.UiPreconditions;
import com.jalvelio.ui.rest.RestEndPoint;

import org.springframework.web.client.RestTemplate;

public class FeaturesUiService {
    private final UiPreconditions uiPreconditions;
    private final RestEndPoint restEndPoint;
    private final RestTemplate restTemplate;
    private final boolean developerMode;

    public FeaturesUiService(UiPreconditions uiPreconditions, RestEndPoint restEndPoint, RestTemplate restTemplate, boolean developerMode) {
        this.uiPreconditions = uiPreconditions;
        this.restEndPoint = restEndPoint;
        this.restTemplate = restTemplate;
        this.developerMode = developerMode;
    }

    public FeaturesModel getFeatures() {
        uiPreconditions.checkBackgroundThread();
        // The developer-mode flag is expanded into the beta template variable, so the request
        // carries beta=true or beta=false.
        return restTemplate.getForObject(restEndPoint.getBaseUri() + "/features?beta={beta}", FeaturesModel.class, developerMode);
    }

    public void setFsrModel(FsrTransferModel fsrModel) {
        uiPreconditions.checkBackgroundThread();
        // The reply body is converted to an FsrTransferModel but then discarded.
        restTemplate.postForObject(restEndPoint.getBaseUri() + "/fsr", fsrModel, FsrTransferModel.class);
    }
}
