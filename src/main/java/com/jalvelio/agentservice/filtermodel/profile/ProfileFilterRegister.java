/*
 * Holds the filters parsed from a profile: global time, item-name and node-name filters, path
 * lists for node and item exclusions and inclusions, and per-path item-name filters.
 * ProfileFilterRegisterLoader builds it once and the package reads it back through the getters.
 * The class keeps the exact references it is given and offers no way to change them, so any later
 * change to those collections shows through the getters.
 */
package com.jalvelio.agentservice.filtermodel.profile;

import com.jalvelio.common.TreePath;
import com.jalvelio.selection.ItemNameFilter;
import com.jalvelio.selection.ItemTimeFilter;
import com.jalvelio.selection.NodeNameFilter;
import com.google.common.base.Preconditions;

import java.util.Map;

public class ProfileFilterRegister {
    private final Iterable<ItemTimeFilter> globalItemTimeFilters;
    private final Iterable<ItemNameFilter> globalItemNameFilters;
    private final Iterable<NodeNameFilter> globalNodeNameFilters;
    /**
     * Node exclusions take every excluded path, while item exclusions take only paths with more
     * than one element, so a bare drive root appears here but not in the item list.
     */
    private final Iterable<TreePath> nodeExclusions;
    private final Iterable<TreePath> itemExclusions;
    private final Iterable<TreePath> nodeInclusions;
    private final Iterable<TreePath> itemInclusions;
    /**
     * Keyed by the path before the '=' in an inclusion entry; each value gathers every filter
     * named for that path.
     */
    private final Map<TreePath, ? extends Iterable<ItemNameFilter>> nodeItemNameFilterInclusions;

    /**
     * Package-private so that instances come from the loader; each argument must be non-null or
     * checkNotNull throws NullPointerException, while empty collections are accepted and mean no
     * filter of that kind.
     */
    ProfileFilterRegister(
        final Iterable<ItemTimeFilter> globalItemTimeFilters,
        final Iterable<ItemNameFilter> globalItemNameFilters,
        final Iterable<NodeNameFilter> globalNodeNameFilters,
        final Iterable<TreePath> nodeExclusions,
        final Iterable<TreePath> itemExclusions,
        final Iterable<TreePath> nodeInclusions,
        final Iterable<TreePath> itemInclusions,
        final Map<TreePath, ? extends Iterable<ItemNameFilter>> nodeItemNameFilterInclusions) {
        Preconditions.checkNotNull(globalItemTimeFilters);
        Preconditions.checkNotNull(globalItemNameFilters);
        Preconditions.checkNotNull(globalNodeNameFilters);
        Preconditions.checkNotNull(nodeExclusions);
        Preconditions.checkNotNull(itemExclusions);
        Preconditions.checkNotNull(nodeInclusions);
        Preconditions.checkNotNull(itemInclusions);
        Preconditions.checkNotNull(nodeItemNameFilterInclusions);
        this.globalItemTimeFilters = globalItemTimeFilters;
        this.globalItemNameFilters = globalItemNameFilters;
        this.globalNodeNameFilters = globalNodeNameFilters;
        this.nodeExclusions = nodeExclusions;
        this.itemExclusions = itemExclusions;
        this.nodeInclusions = nodeInclusions;
        this.itemInclusions = itemInclusions;
        this.nodeItemNameFilterInclusions = nodeItemNameFilterInclusions;
    }

    Iterable<ItemTimeFilter> getGlobalItemTimeFilters() {
        return globalItemTimeFilters;
    }

    Iterable<ItemNameFilter> getGlobalItemNameFilters() {
        return globalItemNameFilters;
    }

    Iterable<NodeNameFilter> getGlobalNodeNameFilters() {
        return globalNodeNameFilters;
    }

    Iterable<TreePath> getNodeExclusions() {
        return nodeExclusions;
    }

    Iterable<TreePath> getItemExclusions() {
        return itemExclusions;
    }

    Iterable<TreePath> getNodeInclusions() {
        return nodeInclusions;
    }

    Iterable<TreePath> getItemInclusions() {
        return itemInclusions;
    }

    Map<TreePath, ? extends Iterable<ItemNameFilter>> getNodeItemNameFilterInclusions() {
        return nodeItemNameFilterInclusions;
    }
}
