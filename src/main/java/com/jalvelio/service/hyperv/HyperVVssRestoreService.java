package com.jalvelio.service.hyperv;

import com.jalvelio.dto.hyperv.HyperVTransferModel;
import com.jalvelio.service.features.VssWriterSelectionRestoreService;
import com.jalvelio.service.generic.GenericVssRestoreScenarioConfigurationFactory;

/**
 * Restores the Hyper-V virtual machines selected from a backup that holds the Hyper-V writer.
 */
public class HyperVVssRestoreService extends VssWriterSelectionRestoreService<HyperVTransferModel>
        implements HyperVRestoreService {

    public HyperVVssRestoreService(HyperVFeatureService feature,
            GenericVssRestoreScenarioConfigurationFactory scenarioConfigurationFactory) {
        super(feature, scenarioConfigurationFactory);
    }
}
