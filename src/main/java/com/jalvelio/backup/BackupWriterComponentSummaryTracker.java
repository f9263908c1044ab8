/*
 * Accumulates, per VSS writer component, the scanned items its selection model includes. One
 * accumulator is made per pair, in the given order, and addItem passes each item's size to every
 * accumulator whose model answers Yes for the item's path and last-modified time, so an item under
 * several components counts toward each of them.
 */
package com.jalvelio.backup;

import com.jalvelio.common.Pair;
import com.jalvelio.scan.ScanItem;
import com.jalvelio.selection.InclusionResult;
import com.jalvelio.selection.SelectionItem;
import com.jalvelio.selection.basic.BasicSelectionModel;
import com.jalvelio.vss.VssWriterComponentId;
import com.google.common.collect.Lists;

import java.util.List;

public class BackupWriterComponentSummaryTracker {

	private final List<ComponentAccumulator> components;

	public BackupWriterComponentSummaryTracker(Iterable<Pair<VssWriterComponentId, BasicSelectionModel>> perComponentFileSelectionModels) {
		components = Lists.newArrayList();
		for (Pair<VssWriterComponentId, BasicSelectionModel> perComponentFileSelectionModel : perComponentFileSelectionModels) {
			components.add(new ComponentAccumulator(perComponentFileSelectionModel.getLeft(), perComponentFileSelectionModel.getRight()));
		}
	}

	public Iterable<ComponentAccumulator> getComponents() {
		return components;
	}

	public void addItem(ScanItem item) {
		components.stream().filter(tracker ->
				tracker.getSelectionModel().isIncluded(new SelectionItem(item.getPath(), item.getLastModified())) == InclusionResult.Yes).forEach(tracker -> {
			tracker.addItem(item.getSize());
		});
	}
}
