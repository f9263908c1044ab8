package com.jalvelio.ui.filters;

import com.google.common.collect.ImmutableList;

import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Component;

/**
 * The name filters the service holds, in its order. Read by the selection models from any thread,
 * so every access is synchronized and readers get a copy.
 */
@Component
public class FiltersUiModel {

    private final List<FilterUiModel> filters = new ArrayList<>();

    public synchronized List<FilterUiModel> getFilters() {
        return ImmutableList.copyOf(filters);
    }

    public synchronized void setFilters(List<FilterUiModel> filters) {
        this.filters.clear();
        this.filters.addAll(filters);
    }

    /**
     * Replaces the filter with the same id, or adds it at the end.
     */
    public synchronized void put(FilterUiModel filter) {
        int index = filters.indexOf(filter);
        if (index >= 0) {
            filters.set(index, filter);
        } else {
            filters.add(filter);
        }
    }

    public synchronized void remove(FilterUiModel filter) {
        filters.remove(filter);
    }
}
