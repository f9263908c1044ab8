package com.jalvelio.service.filters.model;

/**
 * Supplies the current filter model.
 */
public interface FilterModelProvider {

    FilterModel getFilterModel();
}
