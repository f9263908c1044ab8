/*
 * Runs BackupModeService calls through AsyncRequestService and returns their results through
 * callbacks. initialise passes service::getFeatures, with a handler for the features model and one
 * for a Throwable, to doRequestForObject. setFsrModel wraps the FSR update as a command whose
 * Boolean result goes to resultHandler.
 */
package com.jalvelio.ui.backup;

import com.jalvelio.dto.features.FeaturesModel;
import com.jalvelio.dto.fsr.FsrTransferModel;
import com.jalvelio.ui.AsyncRequestService;

import java.util.function.Consumer;

public class BackupModeUiController {
    private final BackupModeService service;
    private final AsyncRequestService asyncRequestService;

    public BackupModeUiController(
            BackupModeService service,
            AsyncRequestService asyncRequestService) {
        this.service = service;
        this.asyncRequestService = asyncRequestService;
    }

    void initialise(Consumer<FeaturesModel> successHandler, Consumer<Throwable> failureHandler) {
        asyncRequestService.doRequestForObject(service::getFeatures, successHandler, failureHandler);
    }

    void setFsrModel(FsrTransferModel fsrModel, Consumer<Boolean> resultHandler) {
        asyncRequestService.doCommand(() -> service.setFsrModel(fsrModel), resultHandler);
    }
}
