/*
 * Wraps the list of FilterTemplate objects for JSON transfer. Equality and hashing delegate to the
 * list, so two models are equal when they hold equal templates in the same order.
 */
package com.jalvelio.dto.filters;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.jalvelio.selection.schema.FilterTemplate;

import java.util.List;
import java.util.Objects;

/**
 * The registered filters as the web API sends them.
 */
public class FiltersModel {
    private final List<FilterTemplate> filters;

    @JsonCreator
    public FiltersModel(@JsonProperty("filters") List<FilterTemplate> filters) {
        // The list is kept by reference and may be null. Objects.equals and Objects.hash both
        // handle a null list.
        this.filters = filters;
    }

    public List<FilterTemplate> getFilters() {
        return filters;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        FiltersModel that = (FiltersModel) o;
        return Objects.equals(filters, that.filters);
    }

    @Override
    public int hashCode() {
        return Objects.hash(filters);
    }

    @Override
    public String toString() {
        return "FiltersModel{" +
                "filters=" + filters +
                '}';
    }
}
