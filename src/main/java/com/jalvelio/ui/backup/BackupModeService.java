/*
 * Thin pass-through to FeaturesUiService: both package-private methods forward their call
 * unchanged, and BackupModeUiController is the caller that hands them to its AsyncRequestService.
 */
package com.jalvelio.ui.backup;

import com.jalvelio.dto.features.FeaturesModel;
import com.jalvelio.dto.fsr.FsrTransferModel;
import com.jalvelio.ui.features.FeaturesUiService;

public class BackupModeService {

    private final FeaturesUiService featuresUiService;

    public BackupModeService(FeaturesUiService featuresUiService) {
        this.featuresUiService = featuresUiService;
    }

    FeaturesModel getFeatures() {
        return featuresUiService.getFeatures();
    }

    void setFsrModel(FsrTransferModel fsrModel) {
        featuresUiService.setFsrModel(fsrModel);
    }
}
