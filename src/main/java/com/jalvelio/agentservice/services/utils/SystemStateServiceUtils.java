/*
 * Builds an OFFLINE model container for the system state feature when it reports itself supported,
 * and returns empty otherwise. The model is whatever updateModel returns for the tree, or for an
 * empty tree when none is present, converted into a transfer model.
 */
package com.jalvelio.agentservice.services.utils;

import com.jalvelio.dto.features.ModelContainer;
import com.jalvelio.dto.systemstate.SystemStateTransferModel;
import com.jalvelio.service.systemstate.SystemStateFeature;
import com.jalvelio.service.systemstate.SystemStateModel;
import com.jalvelio.vss.model.VssTreeModel;

import java.util.Optional;
import java.util.function.Function;

public class SystemStateServiceUtils {

    private final SystemStateFeature systemStateFeature;
    private final Optional<VssTreeModel> vssTreeModel;

    public SystemStateServiceUtils(SystemStateFeature systemStateFeature, Optional<VssTreeModel> vssTreeModel) {
        this.systemStateFeature = systemStateFeature;
        this.vssTreeModel = vssTreeModel;
    }

    public Optional<ModelContainer.Builder<SystemStateTransferModel>> getSystemStateTransferModel() {
        // The feature must be non-null: Optional.of throws NullPointerException on null, unlike
        // the ofNullable used by the other helpers.
        return Optional.of(systemStateFeature)
                .filter(SystemStateFeature::isSupported)
                .map(this::systemStateProvider)
                .map(modelProvider -> FeatureServiceUtils.buildVssModel(vssTreeModel, modelProvider));
    }

    private Function<VssTreeModel, SystemStateTransferModel> systemStateProvider(SystemStateFeature service) {
        return treeModel -> {
            // The result of updateModel is converted directly, not read back with getModel. Here
            // updateModel is called on the field and createTransferModel on the argument, which
            // are the same object for the one caller above.
            SystemStateModel model = systemStateFeature.updateModel((treeModel));
            return service.createTransferModel(model);
        };
    }

}
