/*
 * Holds one local copy transfer model, fetched from the service by load and sent back whole by
 * save; both check that they run on a background thread before the blocking call. Callers can
 * replace the held model with setModel, and save puts whichever one is held at that moment.
 */
package com.jalvelio.ui.options.models;

import com.jalvelio.dto.localcopy.LocalCopyTransferModel;
import com.jalvelio.ui.UiPreconditions;
import com.jalvelio.ui.rest.RestEndPoint;

import org.springframework.stereotype.Component;
import org.springframework.web.client.RestTemplate;

/**
 * The local copy settings that the options dialog edits, read from and written to the service's
 * /localcopy/model. The blocking calls run off the event dispatch thread.
 */
@Component
public class LocalCopyUiModel {
    private final UiPreconditions uiPreconditions;
    private final RestEndPoint restEndPoint;
    private final RestTemplate restTemplate;
    private LocalCopyTransferModel model;

    public LocalCopyUiModel(UiPreconditions uiPreconditions, RestEndPoint restEndPoint, RestTemplate restTemplate) {
        this.uiPreconditions = uiPreconditions;
        this.restEndPoint = restEndPoint;
        this.restTemplate = restTemplate;
    }

    public void load() {
        uiPreconditions.checkBackgroundThread();
        model = restTemplate.getForObject(restEndPoint.getBaseUri() + "/localcopy/model", LocalCopyTransferModel.class);
    }

    public void save() {
        uiPreconditions.checkBackgroundThread();
        restTemplate.put(restEndPoint.getBaseUri() + "/localcopy/model", model);
    }

    /**
     * Returns null until load has run or a model has been set.
     */
    public LocalCopyTransferModel getModel() {
        return model;
    }

    public void setModel(LocalCopyTransferModel model) {
        this.model = model;
    }
}
