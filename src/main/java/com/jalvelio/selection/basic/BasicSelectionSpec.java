/*
 * Bundles the four models a selection run reads: the main selection model, a
 * disabledUnchangedOptimizationSet, a mandatory patching model and an offline inclusion model. The
 * shorter constructors fill each model they omit with BasicSelectionModel.EMPTY and chain to the
 * four-argument one. As a result every field is set once, is non-null after construction and is
 * never replaced, and each getter just hands back the stored reference.
 */
package com.jalvelio.selection.basic;

import com.jalvelio.selection.InclusionModel;
import com.jalvelio.selection.SelectionModel;
import com.jalvelio.selection.SelectionSpec;
import com.google.common.base.Preconditions;

public class BasicSelectionSpec implements SelectionSpec {
    private final SelectionModel selectionModel;
    private final SelectionModel disabledUnchangedOptimizationSet;
    private final SelectionModel mandatoryPatchingModel;
    private final InclusionModel offlineInclusionModel;

    public BasicSelectionSpec(SelectionModel selectionModel) {
        this(selectionModel, BasicSelectionModel.EMPTY);
    }

    public BasicSelectionSpec(SelectionModel selectionModel, SelectionModel disabledUnchangedOptimizationSet) {
        this(selectionModel, disabledUnchangedOptimizationSet, BasicSelectionModel.EMPTY, BasicSelectionModel.EMPTY);
    }

    public BasicSelectionSpec(SelectionModel selectionModel, SelectionModel disabledUnchangedOptimizationSet,
                              SelectionModel mandatoryPatchingModel, InclusionModel offlineInclusionModel) {
        // Every argument is checked for null, even one that a shorter constructor would default,
        // so a caller passing null gets a NullPointerException here rather than during a later
        // query; only the selectionModel check names the argument.
        this.selectionModel = Preconditions.checkNotNull(selectionModel, "selectionModel");
        this.disabledUnchangedOptimizationSet = Preconditions.checkNotNull(disabledUnchangedOptimizationSet);
        this.mandatoryPatchingModel = Preconditions.checkNotNull(mandatoryPatchingModel);
        this.offlineInclusionModel = Preconditions.checkNotNull(offlineInclusionModel);
    }

    @Override
    public SelectionModel getSelectionModel() {
        return selectionModel;
    }

    @Override
    public InclusionModel getOfflineInclusionModel() {
        return offlineInclusionModel;
    }

    @Override
    public SelectionModel getMandatoryPatchingModel() {
        return mandatoryPatchingModel;
    }

    @Override
    public SelectionModel getDisabledUnchangedOptimizationSet() {
        return disabledUnchangedOptimizationSet;
    }
}
