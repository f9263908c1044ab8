/*
 * Builds the Hyper-V model container from an optional VSS tree when the feature is non-null and
 * either matches a writer in the tree or is enabled. Unlike the Exchange and SQL helpers, a
 * failure while building the model is caught. The failure is logged with a message naming the
 * feature and returned as an ERROR container carrying that message, so the Optional is still
 * present.
 */
package com.jalvelio.agentservice.services.utils;

import com.jalvelio.common.StringResource;
import com.jalvelio.dto.features.ModelContainer;
import com.jalvelio.dto.hyperv.HyperVTransferModel;
import com.jalvelio.service.hyperv.HyperVFeature;
import com.jalvelio.vss.model.VssTreeModel;

import java.util.Collection;
import java.util.Optional;
import java.util.UUID;
import java.util.function.Function;
import java.util.function.Predicate;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HyperVServiceUtils {

    private final Logger LOGGER = LoggerFactory.getLogger(HyperVServiceUtils.class);

    private final HyperVFeature hyperVFeature;
    private final StringResource strRes;
    private final Optional<VssTreeModel> vssTreeModel;

    public HyperVServiceUtils(HyperVFeature hyperVFeature, StringResource strRes, Optional<VssTreeModel> vssTreeModel) {
        this.hyperVFeature = hyperVFeature;
        this.strRes = strRes;
        this.vssTreeModel = vssTreeModel;
    }

    public Optional<ModelContainer.Builder<HyperVTransferModel>> getHyperVTransferModel() {
        Predicate<Collection<UUID>> writerCheck = FeatureServiceUtils.isAnyWriterPresentCheck(vssTreeModel);
        // The result is empty only when the feature is null or fails the filter; a build failure
        // still yields a present ERROR container.
        return Optional.ofNullable(hyperVFeature)
                .filter(service -> writerCheck.test(service.getWriterClassIds()) || service.isEnabled())
                .map(this::getHyperVTransferModelModelContainer);
    }

    private ModelContainer.Builder<HyperVTransferModel> getHyperVTransferModelModelContainer(HyperVFeature service) {
        // Exceptions thrown by updateModel, getModel or createTransferModel inside the model
        // function land in this catch.
        try {
            return FeatureServiceUtils.buildVssModel(vssTreeModel, modelProvider(service));
        } catch (Exception ex) {
            String error = strRes.format("could.not.load.feature.0", service.getInternalName());
            LOGGER.error(error, ex);
            // The caller gets the same formatted message that was logged, with no model attached.
            return ModelContainer.<HyperVTransferModel>container(ModelContainer.Status.ERROR).withError(error);
        }
    }

    private Function<VssTreeModel, HyperVTransferModel> modelProvider(HyperVFeature featureService) {
        // updateModel runs before getModel so the transfer model reflects the tree just applied.
        return treeModel -> {
            featureService.updateModel(treeModel);
            return featureService.createTransferModel(featureService.getModel());
        };
    }

}
