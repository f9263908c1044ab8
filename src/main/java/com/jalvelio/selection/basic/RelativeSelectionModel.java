/*
 * Presents a selection model as if its tree began at base. Each query prepends base to the given
 * relative path and delegates to the wrapped model, and listInclusionRoots maps the wrapped
 * model's roots back into relative form. A nested relative view is built directly on the wrapped
 * model with a longer base, not stacked on top of this view.
 */
package com.jalvelio.selection.basic;

import com.jalvelio.common.TreePath;
import com.jalvelio.selection.InclusionEntry;
import com.jalvelio.selection.InclusionItem;
import com.jalvelio.selection.InclusionNode;
import com.jalvelio.selection.InclusionResult;
import com.jalvelio.selection.ItemSelection;
import com.jalvelio.selection.NodeSelection;
import com.jalvelio.selection.SelectionItem;
import com.jalvelio.selection.SelectionModel;
import com.jalvelio.selection.SelectionNode;
import com.google.common.collect.ImmutableList;

import java.util.Optional;

/**
 * A selection model seen from below base: its paths are relative to base.
 */
final class RelativeSelectionModel implements SelectionModel {
    private final SelectionModel model;
    private final TreePath base;

    RelativeSelectionModel(SelectionModel model, TreePath base) {
        this.model = model;
        this.base = base;
    }

    @Override
    public boolean hasInclusionRoots() {
        // Builds the full root list only to test whether it has a first element.
        return listInclusionRoots().iterator().hasNext();
    }

    @Override
    public InclusionResult isIncluded(SelectionItem item) {
        // The item's last-modified value is passed through unchanged.
        return model.isIncluded(new SelectionItem(base.append(item.getPath()), item.getLastModified()));
    }

    @Override
    public InclusionResult isIncluded(SelectionNode node) {
        return model.isIncluded(new SelectionNode(base.append(node.getPath())));
    }

    @Override
    public Iterable<InclusionEntry> listInclusionRoots() {
        ImmutableList.Builder<InclusionEntry> roots = ImmutableList.builder();
        for (InclusionEntry root : model.listInclusionRoots()) {
            TreePath path = root.getPath();
            // A node root at or above base covers the whole relative tree: unless the wrapped
            // model says No for base, a single empty-path root replaces all roots gathered so far.
            // Example: base a/b with node root a yields one root at the empty path.
            if (root instanceof InclusionNode && base.startsWith(path)) {
                if (model.isIncluded(new SelectionNode(base)) != InclusionResult.No) {
                    return ImmutableList.of(new InclusionNode(base.empty()));
                }
            } else if (base.isAncestorOf(path)) {
                TreePath relative = path.skip(base.getElementCount());
                roots.add(root instanceof InclusionNode ? new InclusionNode(relative) : new InclusionItem(relative));
            }
        }
        return roots.build();
    }

    @Override
    public SelectionModel getRelativeSelectionModel(TreePath path) {
        return new RelativeSelectionModel(model, base.append(path));
    }

    @Override
    public Optional<NodeSelection> getSelectionState(SelectionNode node) {
        return model.getSelectionState(new SelectionNode(base.append(node.getPath())));
    }

    @Override
    public Optional<ItemSelection> getSelectionState(SelectionItem item) {
        return model.getSelectionState(new SelectionItem(base.append(item.getPath()), item.getLastModified()));
    }
}
