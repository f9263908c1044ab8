package com.jalvelio.ui.options.models;

import com.jalvelio.ui.options.pages.FeatureStatusService;

import org.springframework.stereotype.Component;

/**
 * State of the options dialog's advanced page: the platform's snapshot support, loaded from the
 * service before the page is built.
 */
@Component
public class AdvancedPageUiModel {
    private final FeatureStatusService featureStatusService;
    private FeatureStatusService.FeatureStatus featureStatus;

    public AdvancedPageUiModel(FeatureStatusService featureStatusService) {
        this.featureStatusService = featureStatusService;
    }

    /**
     * Call off the event dispatch thread.
     */
    public void load() {
        featureStatus = featureStatusService.getFeatureStatus();
    }

    public FeatureStatusService.FeatureStatus getFeatureStatus() {
        if (featureStatus == null) {
            throw new IllegalStateException("The advanced page model is not loaded");
        }
        return featureStatus;
    }
}
