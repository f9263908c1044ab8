package com.jalvelio.ui.filters;

import com.jalvelio.selection.ItemNameFilter;

/**
 * A name filter as the editor shows it: the service's rule id, the name, the patterns one per
 * line, and the filter the selection model applies. Two models with the same rule id are equal.
 */
public class FilterUiModel {

    private final long id;
    private final String name;
    private final String spec;
    private final ItemNameFilter filter;

    public FilterUiModel(long id, String name, String spec, ItemNameFilter filter) {
        this.id = id;
        this.name = name;
        this.spec = spec;
        this.filter = filter;
    }

    public long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getSpec() {
        return spec;
    }

    public ItemNameFilter getFilter() {
        return filter;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof FilterUiModel && ((FilterUiModel) o).id == id;
    }

    @Override
    public int hashCode() {
        return Long.hashCode(id);
    }

    /**
     * The filter list shows the name.
     */
    @Override
    public String toString() {
        return name;
    }
}
