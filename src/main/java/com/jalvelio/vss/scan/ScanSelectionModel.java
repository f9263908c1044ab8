/*
 * Immutable holder for three things: a selection model, a set for which the unchanged optimization
 * is disabled, and offline inclusion models. Shorter constructors default to
 * BasicSelectionModel.EMPTY and no offline models. offlineSelectionModel returns a new instance
 * with extra offline models appended. getOfflineInclusionModel merges all offline models into one,
 * whose inclusion is the strongest result any of them gives.
 */
package com.jalvelio.vss.scan;

import com.jalvelio.selection.InclusionModel;
import com.jalvelio.selection.InclusionResult;
import com.jalvelio.selection.SelectionItem;
import com.jalvelio.selection.SelectionModel;
import com.jalvelio.selection.SelectionNode;
import com.jalvelio.selection.basic.BasicSelectionModel;
import com.google.common.collect.Iterables;

import java.util.Collections;

public class ScanSelectionModel
{
	private final SelectionModel selectionModel;
	private final SelectionModel disabledUnchangedOptimizationSet;
	private final Iterable<InclusionModel> offlineInclusionModels;

	public ScanSelectionModel()
	{
		this(BasicSelectionModel.EMPTY, BasicSelectionModel.EMPTY);
	}

	public ScanSelectionModel(SelectionModel selectionModel)
	{
		this(selectionModel, BasicSelectionModel.EMPTY);
	}

	public ScanSelectionModel(SelectionModel selectionModel,
							  SelectionModel disabledUnchangedOptimizationSet)
	{
		this(selectionModel, disabledUnchangedOptimizationSet, Collections.emptyList());
	}

	public ScanSelectionModel(SelectionModel selectionModel,
							  SelectionModel disabledUnchangedOptimizationSet,
							  Iterable<InclusionModel> offlineInclusionModels)
	{
		this.selectionModel = selectionModel;
		this.disabledUnchangedOptimizationSet = disabledUnchangedOptimizationSet;
		this.offlineInclusionModels = offlineInclusionModels;
	}

	public SelectionModel getSelectionModel()
	{
		return selectionModel;
	}

	public SelectionModel getDisabledUnchangedOptimizationSet()
	{
		return disabledUnchangedOptimizationSet;
	}

	/**
	 * A new wrapper each call; it iterates the offline models lazily when queried.
	 */
	public InclusionModel getOfflineInclusionModel() {
		return new OfflineOrInclusionModel(offlineInclusionModels);
	}

	public ScanSelectionModel offlineSelectionModel(Iterable<InclusionModel> models) {
		// Iterables.concat is a lazy view, so this instance is unchanged and the new one shares
		// its iterables.
		return new ScanSelectionModel(selectionModel, disabledUnchangedOptimizationSet, Iterables.concat(offlineInclusionModels, models));
	}

	/**
	 * Combines models as an OR: it has roots if any model has roots, and it includes an item as
	 * far as the InclusionResult.max of all answers.
	 */
	private static class OfflineOrInclusionModel implements InclusionModel {
		private final Iterable<InclusionModel> models;

		public OfflineOrInclusionModel(final Iterable<InclusionModel> models) {
			this.models = models;
		}

		@Override
		public boolean hasInclusionRoots() {
			for (InclusionModel offlineSelectionModel : models) {
				if (offlineSelectionModel.hasInclusionRoots()) {
					return true;
				}
			}
			return false;
		}

		@Override
		public InclusionResult isIncluded(SelectionItem item) {
			// Starts from No, so with no models the result is No.
			InclusionResult result = InclusionResult.No;
			for (InclusionModel offlineSelectionModel : models) {
				result = InclusionResult.max(result, offlineSelectionModel.isIncluded(item));
			}
			return result;
		}

		@Override
		public InclusionResult isIncluded(SelectionNode node) {
			InclusionResult result = InclusionResult.No;
			for (InclusionModel offlineSelectionModel : models) {
				result = InclusionResult.max(result, offlineSelectionModel.isIncluded(node));
			}
			return result;
		}
	}
}
