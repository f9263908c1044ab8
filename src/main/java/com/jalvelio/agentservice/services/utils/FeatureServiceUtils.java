/*
 * Shared helpers for the per-feature utils classes. One is a predicate testing whether any given
 * writer id is in the optional VSS tree. The other feeds the tree, or an empty one, to a model
 * function and wraps the result in an OFFLINE container builder.
 */
package com.jalvelio.agentservice.services.utils;

import com.jalvelio.dto.features.ModelContainer;
import com.jalvelio.vss.model.VssTreeModel;

import java.util.Collection;
import java.util.Optional;
import java.util.UUID;
import java.util.function.Function;
import java.util.function.Predicate;

class FeatureServiceUtils {

    static Predicate<Collection<UUID>> isAnyWriterPresentCheck(Optional<VssTreeModel> vssTreeModel) {
        // Evaluated each time the predicate is tested. It is false when the tree is absent or the
        // id collection is empty.
        return ids -> vssTreeModel.isPresent() && isAnyWriterPresent(vssTreeModel.get(), ids);
    }

    static <T> ModelContainer.Builder<T> buildVssModel(Optional<VssTreeModel> vssTreeModel, Function<VssTreeModel, T> modelProvider) {
        // Exceptions from modelProvider propagate to the caller; the status set below is always
        // OFFLINE.
        T model = modelProvider.apply(vssTreeModel.orElseGet(VssTreeModel::empty));
        return ModelContainer.container(ModelContainer.Status.OFFLINE).withModel(model);
    }

    private static boolean isAnyWriterPresent(VssTreeModel treeModel, Collection<UUID> writerIds) {
        for (UUID writerId : writerIds) {
            if (treeModel.getWriterClassIds().contains(writerId)) {
                return true;
            }
        }
        return false;
    }

}
