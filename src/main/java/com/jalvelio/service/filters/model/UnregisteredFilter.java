package com.jalvelio.service.filters.model;

import com.jalvelio.selection.ItemFilter;

/**
 * A filter not yet given an id, as sent by a client before it is added to the filter model.
 */
public class UnregisteredFilter {
    private final String name;
    private final ItemFilter itemFilter;

    public UnregisteredFilter(String name, ItemFilter itemFilter) {
        this.name = name;
        this.itemFilter = itemFilter;
    }

    public String getName() {
        return name;
    }

    public ItemFilter getItemFilter() {
        return itemFilter;
    }
}
