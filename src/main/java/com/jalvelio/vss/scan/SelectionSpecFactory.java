package com.jalvelio.vss.scan;

import com.jalvelio.selection.InclusionModel;
import com.jalvelio.selection.SelectionModel;
import com.jalvelio.selection.SelectionSpec;

/**
 * Builds the selection spec a scan runs with from its file selection, the set for which the
 * unchanged optimization is disabled, the mandatory patching model and the offline inclusions.
 */
@FunctionalInterface
public interface SelectionSpecFactory {

    SelectionSpec create(SelectionModel selectionModel,
                         SelectionModel disabledUnchangedOptimizationSet,
                         SelectionModel mandatoryPatchingModel,
                         InclusionModel offlineInclusionModel);
}
