/*
 * Holds global user filter settings as a fixed bundle: an optional item-name filter, an optional
 * item-time filter and a sequence of node-name filters. Only code in this package can build it or
 * read the values, and the node-name iterable is kept as given.
 */
package com.jalvelio.agentservice.filtermodel.user;

import com.jalvelio.selection.ItemNameFilter;
import com.jalvelio.selection.ItemTimeFilter;
import com.jalvelio.selection.NodeNameFilter;

import java.util.Optional;

/**
 * POJO to hold global user filter settings.
 */
public class UserGlobalFilterRegister {
    private final Optional<ItemNameFilter> itemNameFilter;
    private final Optional<ItemTimeFilter> itemTimeFilter;
    private final Iterable<NodeNameFilter> nodeNameFilters;

    UserGlobalFilterRegister(Optional<ItemNameFilter> itemNameFilter, Optional<ItemTimeFilter> itemTimeFilter, Iterable<NodeNameFilter> nodeNameFilters) {
        this.itemNameFilter = itemNameFilter;
        this.itemTimeFilter = itemTimeFilter;
        this.nodeNameFilters = nodeNameFilters;
    }

    Optional<ItemNameFilter> getItemNameFilter() {
        return itemNameFilter;
    }

    Optional<ItemTimeFilter> getItemTimeFilter() {
        return itemTimeFilter;
    }

    Iterable<NodeNameFilter> getNodeNameFilters() {
        return nodeNameFilters;
    }
}
