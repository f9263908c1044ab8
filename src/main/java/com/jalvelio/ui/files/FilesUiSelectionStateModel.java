/*
 * Adapts a TreeUiSelectionStateModel, built for one root path, to the files UI types. Each method
 * takes a container, node, item or table entry, pulls out its path (plus the parent's rule or a
 * selection item for state lookups) and forwards it to the tree model. It holds no state of its
 * own beyond that model and its editor, which are reached through getEditor and setEditor.
 */
package com.jalvelio.ui.files;

import com.jalvelio.common.TreePath;
import com.jalvelio.selection.ItemNameFilter;
import com.jalvelio.selection.basic.BasicLayeredSelectionModelEditor;
import com.jalvelio.ui.filters.FiltersUiModel;
import com.jalvelio.ui.model.FullSystemBackupModel;
import com.jalvelio.ui.model.TreeUiFilterState;
import com.jalvelio.ui.model.TreeUiRule;
import com.jalvelio.ui.model.TreeUiSelectionStateModel;

import java.util.List;

public class FilesUiSelectionStateModel {
	/**
	 * Package-private so other classes in this package can reach the tree model directly.
	 */
	final TreeUiSelectionStateModel stateModel;

	FilesUiSelectionStateModel(final FiltersUiModel filtersUiModel, final FullSystemBackupModel fullSystemBackupModel,
			TreePath rootPath) {
		stateModel = new TreeUiSelectionStateModel(filtersUiModel, fullSystemBackupModel, rootPath);
	}

	public BasicLayeredSelectionModelEditor getEditor() {
		return stateModel.getEditor();
	}

	public void setEditor(BasicLayeredSelectionModelEditor editor) {
		stateModel.setEditor(editor);
	}

	public void reset() {
		stateModel.reset();
	}

	TreeUiRule getContainerSelectionState(FilesUiContainer container) {
		return stateModel.getNodeRule(container.getPath());
	}

	TreeUiRule getNodeSelectionState(FilesUiNode node) {
		// A node's state is resolved against its parent's rule, so the parent's rule must be
		// current before this is called.
		return stateModel.getNodeRule(node.getParent().getRule(), node.getPath());
	}

	TreeUiRule getItemSelectionState(FilesUiItem item) {
		// Items are looked up through their selection-item form together with the parent's rule,
		// not by path alone.
		return stateModel.getItemRule(item.getParent().getRule(), item.toSelectionItem());
	}

	public void include(FilesUiContainer container) {
		stateModel.includeNode(container.getPath());
	}

	void removeRule(FilesUiContainer container) {
		stateModel.removeNodeRule(container.getPath());
	}

	public void clear(FilesUiContainer container) {
		stateModel.clearNode(container.getPath());
	}

	public void include(FilesUiNode node) {
		stateModel.includeNode(node.getPath());
	}

	public void include(FilesUiNode node, ItemNameFilter filter) {
		stateModel.includeNode(node.getPath(), filter);
	}

	public void exclude(FilesUiNode node) {
		stateModel.excludeNode(node.getPath());
	}

	public void exclude(FilesUiNode node, ItemNameFilter filter) {
		stateModel.excludeNode(node.getPath(), filter);
	}

	void removeRule(FilesUiNode node) {
		stateModel.removeNodeRule(node.getPath());
	}

	void removeRule(FilesUiNode node, ItemNameFilter filter) {
		stateModel.removeNodeRule(node.getPath(), filter);
	}

	public void clear(FilesUiNode node) {
		stateModel.clearNode(node.getPath());
	}

	public void include(FilesUiItem item) {
		stateModel.includeItem(item.getPath());
	}

	public void exclude(FilesUiItem item) {
		stateModel.excludeItem(item.getPath());
	}

	void removeRule(FilesUiItem item) {
		stateModel.removeItemRule(item.getPath());
	}

	/**
	 * For an item, "clear" removes only the item's own rule; for a node, it calls clearNode on the
	 * tree model.
	 */
	public void clear(FilesUiTableEntry entry) {
		entry.accept(new FilesUiTableEntryVisitor() {
			@Override
			public void visit(FilesUiItem item) {
				removeRule(item);
			}

			@Override
			public void visit(FilesUiNode node) {
				clear(node);
			}
		});
	}

	/**
	 * Returns the filter states recorded for this node's path by the tree model.
	 */
	List<TreeUiFilterState> getFilterStates(FilesUiNode node) {
		return stateModel.getNodeFilterStates(node.getPath());
	}
}
