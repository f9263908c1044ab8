/*
 * Builds an OFFLINE container holding a generic VSS transfer model. It does so only when the beta
 * switch fixed at construction is true and the feature is non-null and supported. The model
 * function asks the feature for a model of the tree and serializes it with a new
 * GenericVssModelIO.
 */
package com.jalvelio.agentservice.services.utils;

import com.jalvelio.dto.features.ModelContainer;
import com.jalvelio.dto.vss.generic.GenericVssTransferModel;
import com.jalvelio.service.generic.GenericVssFeature;
import com.jalvelio.service.generic.GenericVssModel;
import com.jalvelio.service.generic.GenericVssModelIO;
import com.jalvelio.vss.model.VssTreeModel;

import java.util.Optional;
import java.util.function.Function;
import java.util.function.Predicate;

public class GenericVssServiceUtils {

    private final GenericVssFeature genericVssFeature;
    private final boolean beta;
    private final Optional<VssTreeModel> vssTreeModel;

    public GenericVssServiceUtils(GenericVssFeature genericVssFeature, boolean beta, Optional<VssTreeModel> vssTreeModel) {
        this.genericVssFeature = genericVssFeature;
        this.beta = beta;
        this.vssTreeModel = vssTreeModel;
    }

    public Optional<ModelContainer.Builder> getGenericModel() {
        // With beta false, the result is empty whatever the feature is, and the feature's
        // isSupported is never called because the && short-circuits.
        return Optional.ofNullable(genericVssFeature)
                .filter(isSupported())
                .map(this::modelFunction)
                .map(modelProvider -> FeatureServiceUtils.buildVssModel(vssTreeModel, modelProvider));
    }

    private Function<VssTreeModel, GenericVssTransferModel> modelFunction(GenericVssFeature service) {
        return treeModel -> {
            GenericVssModel model = service.getModel(treeModel);
            // A new GenericVssModelIO is created on each call, and save turns the feature model
            // into the transfer form.
            return new GenericVssModelIO().save(model);
        };
    }

    public Predicate<GenericVssFeature> isSupported() {
        // The predicate captures the beta value fixed at construction, so repeated calls give the
        // same gate.
        return service -> beta && service.isSupported();
    }

}
