package com.jalvelio.service.filters.model;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.List;
import java.util.Map;
import java.util.Optional;

/**
 * Model containing (persistent) filters.
 * Filters are added, removed and accessible by id.
 */
public class FilterModel {

    public static final String MODEL_NAME = "FilterModel.json";

    /**
     * Keyed by filter id. Iteration order is not defined.
     */
    private final Map<Long, RegisteredFilter> filters = Maps.newHashMap();

    /** add new filter */
    public void addFilter(RegisteredFilter filter) {
        // An id that is already present is left unchanged. To replace a filter, remove it first.
        filters.putIfAbsent(filter.getId(), filter);
    }

    /** remove existing filter */
    void removeFilter(long id) {
        filters.remove(id);
    }

    /**
     * Get all filters
     * @return list of filters
     */
    public List<RegisteredFilter> getFilters() {
        // Returns a copy, so changing the list does not change the model.
        return Lists.newArrayList(filters.values());
    }

    /**
     * Get filter with specific ruleId
     * @param id ruleId
     * @return Optional of filter if present
     */
    public Optional<RegisteredFilter> getFilter(long id) {
        return Optional.ofNullable(filters.getOrDefault(id, null));
    }

    /** Get filter with specific name */
    public Optional<RegisteredFilter> getFilter(String name) {
        // Matches case-insensitively. If several names match, which one is returned depends on
        // hash order.
        return getFilters().stream().filter(f -> f.getName().equalsIgnoreCase(name)).findFirst();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        FilterModel that = (FilterModel) o;
        // Equality depends only on the filters map, so it relies on RegisteredFilter.equals.
        return filters.equals(that.filters);
    }

    @Override
    public int hashCode() {
        return filters.hashCode();
    }

    @Override
    public String toString() {
        List<RegisteredFilter> filters = getFilters();
        String result = filters.stream()
            .map(RegisteredFilter::toString)
            .reduce((s1, s2) -> s1 + ",\n " + s2)
            .orElse(null);
        // An empty model prints as "FilterModel{EMPTY}".
        return "FilterModel{" + (result == null ? "EMPTY" : ("filters=\n" + result)) + '}';
    }
}
