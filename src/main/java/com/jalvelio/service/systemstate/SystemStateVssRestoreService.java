/*
 * Ties the writer-selection restore base class to the system state feature and the generic VSS
 * scenario configuration factory, adding no behaviour of its own.
 */
package com.jalvelio.service.systemstate;

import com.jalvelio.dto.systemstate.SystemStateTransferModel;
import com.jalvelio.service.features.VssWriterSelectionRestoreService;
import com.jalvelio.service.generic.GenericVssRestoreScenarioConfigurationFactory;

/**
 * Restores the system state writers selected from a backup that holds them.
 */
public class SystemStateVssRestoreService extends VssWriterSelectionRestoreService<SystemStateTransferModel>
        implements SystemStateRestoreService {

    /**
     * Takes the concrete SystemStateFeatureService, not the SystemStateFeature interface, so the
     * Unsupported variant cannot be passed in.
     */
    public SystemStateVssRestoreService(SystemStateFeatureService feature,
            GenericVssRestoreScenarioConfigurationFactory scenarioConfigurationFactory) {
        super(feature, scenarioConfigurationFactory);
    }
}
