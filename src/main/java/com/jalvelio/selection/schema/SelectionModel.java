package com.jalvelio.selection.schema;

import com.google.common.collect.Lists;

import java.util.List;

/**
 * The transfer form of a layered selection model: the registered filters it uses and one entry
 * per saved layer.
 */
public class SelectionModel {
    private List<FilterTemplate> filters = Lists.newArrayList();
    private List<StandardSelectionModel> layers = Lists.newArrayList();

    public List<FilterTemplate> getFilters() {
        return filters;
    }

    public void setFilters(List<FilterTemplate> filters) {
        this.filters = filters;
    }

    public List<StandardSelectionModel> getLayers() {
        return layers;
    }

    public void setLayers(List<StandardSelectionModel> layers) {
        this.layers = layers;
    }
}
