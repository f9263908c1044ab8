/*
 * An abstract tree entry that holds a lazily loaded list of child entries and a cached selection
 * rule. loading() marks the entry LOADING and fires a state change. loaded() swaps in the new
 * children, clears the cached state, marks the entry LOADED and fires a structure change. include,
 * remove and clear drop the cached rule before they delegate to the shared state model, so the
 * next getRule call asks the model again. forget and insert edit the child list in place and fire
 * per-child events instead of a structure change.
 */
package com.jalvelio.ui.files;

import com.jalvelio.common.TreePath;
import com.jalvelio.ui.UiText;
import com.jalvelio.ui.model.TreeUiRule;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;
import java.util.OptionalInt;
import java.util.stream.Collectors;

public abstract class FilesUiContainer extends FilesUiBaseTreeEntry implements FilesUiTreeEntry {

    private final TreePath path;
    private final FilesUiSelectionStateModel stateModel;

    private final FilesUiImages images;

    private final FilesUiFilesRequester requester;

    /**
     * The same list object is returned by getChildren and getTreeChildren and is changed in place
     * by forget and insert. insert's binary search assumes the list is kept in path order.
     */
    private List<FilesUiTreeEntry> children;

    // Selection state may change upon data load.
    private TreeUiRule selectionState;

    /**
     * An entry counts as a leaf only once it is LOADED with no children. An UNLOADED or LOADING
     * container therefore still shows as expandable.
     */
    private LoadState loadState;

    FilesUiContainer(TreePath path, FilesUiSelectionStateModel stateModel, FilesUiImages images, FilesUiFilesRequester requester) {
        this.path = path;
        this.stateModel = stateModel;
        this.images = images;
        this.requester = requester;

        children = Lists.newArrayList();
        loadState = LoadState.UNLOADED;
    }

    FilesUiFilesRequester getRequester() {
        return requester;
    }

    abstract void accept(FilesUiContainerVisitor visitor);

    boolean isReadOnly() {
        return requester.isReadOnly();
    }

    @Override
    public OptionalInt getId() {
        return OptionalInt.empty();
    }

    @Override
    public TreePath getPath() {
        return path;
    }

    @Override
    public FilesUiSelectionStateModel getStateModel() {
        return stateModel;
    }

    FilesUiImages getImageModel() {
        return images;
    }

    @Override
    public TreeUiRule getRule() {
        // The rule is computed on first use. It is null again after resetStateLocal, so the next
        // call recomputes it from the state model.
        if (selectionState == null) {
            selectionState = stateModel.getContainerSelectionState(this);
        }
        return selectionState;
    }

    @Override
    public List<FilesUiTreeEntry> getChildren() {
        return children;
    }

    @Override
    public boolean isLeaf() {
        return loadState == LoadState.LOADED && children.isEmpty();
    }

    @Override
    boolean isForegroundGrayedOut() {
        return false;
    }

    @Override
    Optional<UiText> getErrorMessage() {
        return Optional.empty();
    }

    @Override
    public void loading() {
        loadState = LoadState.LOADING;
        fireStateChanged();
    }

    @Override
    public void loaded(List<FilesUiTableEntry> nodes) {
        // The old children are detached before the list is replaced. Every incoming entry must be
        // a FilesUiNode, or the cast throws ClassCastException.
        treeChildrenDetach(children);
        children = nodes.stream().
                map(FilesUiNode.class::cast).
                collect(Collectors.toList());
        treeChildrenAttach(children);
        // Clears the cached state so the selection rule is recomputed against the new children.
        resetState();

        loadState = LoadState.LOADED;
        fireStructureChanged();
    }

    @Override
    public void unload() {
        // Nothing to do.
    }

    @Override
    public List<FilesUiTableEntry> getTableChildren() {
        List<FilesUiTableEntry> entries = Lists.newArrayListWithExpectedSize(children.size());
        for (FilesUiTreeEntry child: children) {
            if (child instanceof FilesUiTableEntry) {
                entries.add((FilesUiTableEntry) child);
            }
        }
        // When no child is a table entry, the method returns the immutable shared empty list, so
        // callers must not add to the result.
        return entries.isEmpty() ? Collections.emptyList() : entries;
    }

    @Override
    public List<FilesUiTreeEntry> getTreeChildren() {
        return children;
    }

    public void include() {
        // The cache is cleared before the model changes, so a stale rule is never returned after
        // this call.
        resetState();
        stateModel.include(this);
        fireStateChanged();
    }

    public void remove() {
        resetState();
        stateModel.removeRule(this);
        fireStateChanged();
    }

    public void clear() {
        resetState();
        stateModel.clear(this);
        fireStateChanged();
    }

    @Override
    void resetStateLocal() {
        selectionState = null;
    }

    /**
     * Removes the child node and clears its selection state.
     *
     * @param child node to remove.
     */
    @Override
    public void forget(FilesUiTableEntry child) {
        // A child that is not a FilesUiNode throws IllegalStateException before any change is
        // made.
        Preconditions.checkState(child instanceof FilesUiNode, "only nodes allowed");

        // indexOf matches by equals. A child that is not in the list is silently ignored, and no
        // state is cleared and no event is fired.
        int index = children.indexOf(child);
        if (index >= 0) {
            // Only this container's cached rule is cleared. The removed child's selection is
            // cleared in the state model.
            resetStateLocal();
            stateModel.clear(child);
            children.remove(index);
            fireChildRemoved();
            fireTreeChildRemoved(index, child);
        }
    }

    /**
     * Inserts the node in path order, unless already present.
     *
     * @param node to insert.
     */
    void insert(FilesUiNode node) {
        // The search requires children to be sorted by path. A non-negative index means a child
        // with an equal path already exists, and nothing changes.
        int index = Collections.binarySearch(children, node, Comparator.comparing(FilesUiTreeEntry::getPath));
        if (index < 0) {
            // Converts the search result to an insertion point. For children [a, c] and node b,
            // the search returns -2, so the insertion point is 1.
            int insert = -(index + 1);
            resetStateLocal();
            treeChildrenAttach(Collections.singletonList(node));
            children.add(insert, node);
            fireChildInserted(insert, node);
        }
    }
}
