/*
 * Builds an OFFLINE model container for the FSR feature when the feature reports itself supported,
 * and returns empty otherwise. Unlike the VSS-driven helpers, it reads its model from the setting
 * store and ignores the tree handed to the model function. The tree therefore matters only in that
 * an empty one is substituted when it is absent.
 */
package com.jalvelio.agentservice.services.utils;

import com.jalvelio.dto.features.ModelContainer;
import com.jalvelio.dto.fsr.FsrTransferModel;
import com.jalvelio.service.fsr.common.FsrFeature;
import com.jalvelio.settings.SettingStore;
import com.jalvelio.vss.model.VssTreeModel;

import java.util.Optional;
import java.util.function.Function;

public class FsrServiceUtils {

    private final FsrFeature fsrFeatureService;
    private final SettingStore settingStore;
    private final Optional<VssTreeModel> vssTreeModel;

    public FsrServiceUtils(FsrFeature fsrFeatureService, SettingStore settingStore, Optional<VssTreeModel> vssTreeModel) {
        this.fsrFeatureService = fsrFeatureService;
        this.settingStore = settingStore;
        this.vssTreeModel = vssTreeModel;
    }

    public Optional<ModelContainer.Builder<FsrTransferModel>> getFsrTransferModel() {
        // fsrFeatureService must be non-null, because isSupported is called on it directly.
        return fsrFeatureService.isSupported()
                ? Optional.of(FeatureServiceUtils.buildVssModel(vssTreeModel, modelProvider(fsrFeatureService)))
                : Optional.empty();
    }

    private Function<VssTreeModel, FsrTransferModel> modelProvider(FsrFeature featureService) {
        // The treeModel argument is not used; the model depends only on the setting store.
        return treeModel -> featureService.createTransferModel(featureService.getModel(settingStore));
    }

}
