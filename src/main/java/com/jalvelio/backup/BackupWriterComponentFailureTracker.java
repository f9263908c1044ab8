/*
 * Works out which VSS writer components are hit by scan or process errors, by testing each failing
 * path against a per-component selection model. A component is moved from the pending list into
 * the failures set on its first match and is never tested again, so the set holds each failed
 * component once.
 */
package com.jalvelio.backup;

import com.jalvelio.common.Pair;
import com.jalvelio.common.TreePath;
import com.jalvelio.scan.ScanError;
import com.jalvelio.selection.InclusionResult;
import com.jalvelio.selection.SelectionItem;
import com.jalvelio.selection.SelectionModel;
import com.jalvelio.selection.SelectionNode;
import com.jalvelio.selection.basic.BasicSelectionModel;
import com.jalvelio.vss.VssWriterComponentId;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class BackupWriterComponentFailureTracker {

	private final List<Pair<VssWriterComponentId, BasicSelectionModel>> perComponentFileSelectionModelsForFailureTracking;
	private final Set<VssWriterComponentId> failures = Sets.newHashSet();

	public BackupWriterComponentFailureTracker(Iterable<Pair<VssWriterComponentId, BasicSelectionModel>> perComponentFileSelectionModels) {
		// Copied into a list of its own so matched entries can be removed during iteration without
		// touching the caller's iterable.
		perComponentFileSelectionModelsForFailureTracking = Lists.newArrayList(perComponentFileSelectionModels);
	}

	public Set<VssWriterComponentId> getFailures() {
		// Returns the live set, which keeps growing as further errors are reported.
		return failures;
	}

	public void scanError(ScanError error) {
		TreePath path = error.getPath();
		// The root path is tested only as a node; any other path is tested both as an item and as
		// a node, since the failing entry may be either.
		if (path.isRoot()) {
			nodeError(path);
		} else {
			itemError(path);
			nodeError(path);
		}
	}

	public void processError(ProcessError error) {
		itemError(error.getPath());
	}

	private void itemError(TreePath itemPath) {
		// Long.MAX_VALUE fills the second SelectionItem argument, the slot that
		// BackupWriterComponentSummaryTracker fills with the item's last-modified time.
		SelectionItem selectionItem = new SelectionItem(itemPath, Long.MAX_VALUE);
		Iterator<Pair<VssWriterComponentId, BasicSelectionModel>> iterator = perComponentFileSelectionModelsForFailureTracking.iterator();
		while (iterator.hasNext()) {
			Pair<VssWriterComponentId, BasicSelectionModel> pair = iterator.next();
			SelectionModel selectionModel = pair.getRight();
			// An item counts only on a definite Yes, whereas nodeError below also counts partial
			// inclusion, meaning anything other than No.
			if (selectionModel.isIncluded(selectionItem) == InclusionResult.Yes) {
				failures.add(pair.getLeft());
				iterator.remove();
			}
		}
	}

	private void nodeError(TreePath nodePath) {
		SelectionNode selectionNode = new SelectionNode(nodePath);
		Iterator<Pair<VssWriterComponentId, BasicSelectionModel>> iterator = perComponentFileSelectionModelsForFailureTracking.iterator();
		while (iterator.hasNext()) {
			Pair<VssWriterComponentId, BasicSelectionModel> pair = iterator.next();
			SelectionModel selectionModel = pair.getRight();
			if (selectionModel.isIncluded(selectionNode) != InclusionResult.No) {
				failures.add(pair.getLeft());
				iterator.remove();
			}
		}
	}
}
