/*
 * Holds a filter's id, name and ItemFilter, set once in the constructor, and compares filters by
 * all three.
 */
package com.jalvelio.service.filters.model;

import com.jalvelio.selection.ItemFilter;

import java.util.Objects;

/**
 * A filter kept in the filter model under its id.
 */
public class RegisteredFilter {
    private final long id;
    private final String name;
    private final ItemFilter itemFilter;

    public RegisteredFilter(long id, String name, ItemFilter itemFilter) {
        this.id = id;
        this.name = name;
        this.itemFilter = itemFilter;
    }

    public long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public ItemFilter getItemFilter() {
        return itemFilter;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof RegisteredFilter)) {
            return false;
        }
        RegisteredFilter other = (RegisteredFilter) o;
        // Filters with the same id but a different name or item filter are not equal, and
        // Objects.equals lets a null name or item filter match only another null.
        return id == other.id && Objects.equals(name, other.name) && Objects.equals(itemFilter, other.itemFilter);
    }

    @Override
    public int hashCode() {
        // Hashes the same three fields that equals compares, so equal filters hash alike in sets
        // and maps.
        return Objects.hash(id, name, itemFilter);
    }

    @Override
    public String toString() {
        return "RegisteredFilter{id=" + id + ", name='" + name + "', itemFilter=" + itemFilter + '}';
    }
}
