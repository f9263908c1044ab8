/*
 * Follows restore events to work out which VSS writer components the restore has started and which
 * have failed. Each component is matched through its file selection model: a restored item or item
 * link that the model includes with Yes marks the component started, and a failed item, item link,
 * node or node link that the model includes marks it both started and failed. Two independent
 * copies of the per-component list are kept, one shrinking as components start and one as they
 * fail, so each component appears at most once in the failures.
 */
package com.jalvelio.restore;

import com.jalvelio.common.Pair;
import com.jalvelio.common.TreePath;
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

public class RestoreWriterComponentStatusTracker implements RestoreExecutionTracker {
    /**
     * Components not yet seen started; each is removed on its first included item, so later items
     * no longer test it.
     */
    private final Iterable<Pair<VssWriterComponentId, BasicSelectionModel>> pendingComponentFileSelectionModels;
    private final Set<VssWriterComponentId> started = Sets.newHashSet();

    /**
     * Components not yet seen failing; removing one on its first failure keeps the failures list
     * free of duplicates.
     */
    private final Iterable<Pair<VssWriterComponentId, BasicSelectionModel>> workingComponentFileSelectionModels;
    private final List<VssWriterComponentId> failures = Lists.newArrayList();

    public RestoreWriterComponentStatusTracker(
            final Iterable<Pair<VssWriterComponentId, BasicSelectionModel>> perComponentFileSelectionModels
    ) {
        // The input is copied twice, so removals from one list affect neither the other nor the
        // caller's iterable.
        this.pendingComponentFileSelectionModels = Lists.newArrayList(perComponentFileSelectionModels);
        this.workingComponentFileSelectionModels = Lists.newArrayList(perComponentFileSelectionModels);
    }

    /**
     * Returns the live set, not a copy, so it keeps changing as later events arrive.
     */
    public Set<VssWriterComponentId> getStarted() {
        return started;
    }

    public List<VssWriterComponentId> getFailures() {
        return failures;
    }

    @Override
    public void item(final TreePath path) {
        startedItem(path);
    }

    /**
     * Successful nodes and node links never mark a component started; only items and item links
     * do.
     */
    @Override
    public void node(final TreePath path) {
        // do not care
    }

    @Override
    public void itemLink(final TreePath path) {
        startedItem(path);
    }

    @Override
    public void nodeLink(final TreePath path) {
        // do nothing
    }

    @Override
    public void itemError(final TreePath path) {
        failedItem(path);
    }

    @Override
    public void nodeError(final TreePath path) {
        failedNode(path);
    }

    @Override
    public void itemLinkError(final TreePath path) {
        failedItem(path);
    }

    @Override
    public void nodeLinkError(final TreePath path) {
        failedNode(path);
    }

    /**
     * No modification time is known for the path, so the item is probed with Long.MAX_VALUE; a
     * component counts only on a Yes answer, and one item can mark several components.
     */
    @SuppressWarnings("SuspiciousMethodCalls")
    private void startedItem(final TreePath itemPath) {
        // convert the path to a selection item
        final SelectionItem selectionItem = new SelectionItem(itemPath, Long.MAX_VALUE);

        // this is used so we can remove pending model's while iterating through the pending components below
        for ( final Iterator<Pair<VssWriterComponentId, BasicSelectionModel>> iterator = pendingComponentFileSelectionModels.iterator(); iterator.hasNext(); ) {
            final Pair<VssWriterComponentId, BasicSelectionModel> pair = iterator.next();
            final SelectionModel selectionModel = pair.getRight();
            if ( selectionModel.isIncluded(selectionItem) == InclusionResult.Yes ) {
                started.add(pair.getLeft());
                iterator.remove(); // remove from the pending models
            }
        }
    }

    @SuppressWarnings("SuspiciousMethodCalls")
    private void failedItem(final TreePath itemPath) {
        // convert the path to a selection item
        final SelectionItem selectionItem = new SelectionItem(itemPath, Long.MAX_VALUE);

        // this is used so we can remove working model's while iterating through the working components below
        for ( final Iterator<Pair<VssWriterComponentId, BasicSelectionModel>> iterator = workingComponentFileSelectionModels.iterator(); iterator.hasNext(); ) {
            final Pair<VssWriterComponentId, BasicSelectionModel> pair = iterator.next();
            final SelectionModel selectionModel = pair.getRight();
            if ( selectionModel.isIncluded(selectionItem) == InclusionResult.Yes ) {
                // A failure also marks the component started but leaves it in the pending list, so
                // a later restored item may add it to started again, which the set ignores.
                started.add(pair.getLeft());
                failures.add(pair.getLeft());
                iterator.remove(); // remove from the working models
            }
        }
    }

    /**
     * Unlike items, a node matches whenever the model's answer is anything but No, so a failed
     * node counts against every working component whose model does not exclude it outright.
     */
    @SuppressWarnings("SuspiciousMethodCalls")
    private void failedNode(final TreePath nodePath) {
        // convert the path to a selection node
        final SelectionNode selectionNode = new SelectionNode(nodePath);
        // this is used so we can remove working model's while iterating through the working components below
        for ( final Iterator<Pair<VssWriterComponentId, BasicSelectionModel>> iterator = workingComponentFileSelectionModels.iterator(); iterator.hasNext(); ) {
            final Pair<VssWriterComponentId, BasicSelectionModel> pair = iterator.next();
            final SelectionModel selectionModel = pair.getRight();
            if ( selectionModel.isIncluded(selectionNode) != InclusionResult.No ) {
                started.add(pair.getLeft());
                failures.add(pair.getLeft());
                iterator.remove(); // remove from the working models
            }
        }
    }
}
