/*
 * Builds an OFFLINE model container for the Exchange feature from an optional VSS tree. The
 * feature is used only when it is non-null and either one of its writer class ids appears in the
 * tree or it reports itself enabled; otherwise the result is empty. The model comes from updating
 * the feature with the tree and then converting the feature's model into a transfer model.
 */
package com.jalvelio.agentservice.services.utils;

import com.jalvelio.dto.exchange.ExchangeTransferModel;
import com.jalvelio.dto.features.ModelContainer;
import com.jalvelio.service.exchange.ExchangeFeatureService;
import com.jalvelio.vss.model.VssTreeModel;

import java.util.Collection;
import java.util.Optional;
import java.util.UUID;
import java.util.function.Function;
import java.util.function.Predicate;

public class ExchangeServiceUtils {

    private final ExchangeFeatureService exchangeFeatureService;
    private final Optional<VssTreeModel> vssTreeModel;

    public ExchangeServiceUtils(ExchangeFeatureService exchangeFeatureService, Optional<VssTreeModel> vssTreeModel) {
        this.exchangeFeatureService = exchangeFeatureService;
        this.vssTreeModel = vssTreeModel;
    }

    public Optional<ModelContainer.Builder<ExchangeTransferModel>> getExchangeTransferModel() {
        Predicate<Collection<UUID>> writerCheck = FeatureServiceUtils.isAnyWriterPresentCheck(vssTreeModel);
        // Example: with no tree present, writerCheck is false, so isEnabled() alone decides; if it
        // is true, the model is built against VssTreeModel.empty().
        return Optional.ofNullable(exchangeFeatureService)
                .filter(service -> writerCheck.test(service.getWriterClassIds()) || service.isEnabled())
                .map(this::modelProvider)
                .map(modelProvider -> FeatureServiceUtils.buildVssModel(vssTreeModel, modelProvider));
    }

    /**
     * updateModel must run before getModel, because the transfer model is made from the feature's
     * model after the tree has been applied to it.
     */
    private Function<VssTreeModel, ExchangeTransferModel> modelProvider(ExchangeFeatureService featureService) {
        return treeModel -> {
            featureService.updateModel(treeModel);
            return featureService.createTransferModel(featureService.getModel());
        };
    }

}
