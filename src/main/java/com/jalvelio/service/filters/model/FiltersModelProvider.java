package com.jalvelio.service.filters.model;

import com.jalvelio.dto.filters.FiltersModel;

/**
 * Supplies a filter model in its transfer form.
 */
public interface FiltersModelProvider {

    FiltersModel getFiltersModel();
}
