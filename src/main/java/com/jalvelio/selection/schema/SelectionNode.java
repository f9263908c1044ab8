package com.jalvelio.selection.schema;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.List;
import java.util.Map;

/**
 * One folder of a layer's rule tree. rule is "inclusion", "exclusion" or absent; items maps item
 * names to their rule.
 */
public class SelectionNode {
    /** Always written: the root of a Unix volume is named "", which the service's mapper would leave out. */
    @JsonInclude(JsonInclude.Include.ALWAYS)
    private String name;
    private String rule;
    private List<FilterTemplate> inclusionFilters = Lists.newArrayList();
    private List<FilterTemplate> exclusionFilters = Lists.newArrayList();
    private Map<String, String> items = Maps.newLinkedHashMap();
    private List<SelectionNode> nodes = Lists.newArrayList();

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getRule() {
        return rule;
    }

    public void setRule(String rule) {
        this.rule = rule;
    }

    public List<FilterTemplate> getInclusionFilters() {
        return inclusionFilters;
    }

    public void setInclusionFilters(List<FilterTemplate> inclusionFilters) {
        this.inclusionFilters = inclusionFilters;
    }

    public List<FilterTemplate> getExclusionFilters() {
        return exclusionFilters;
    }

    public void setExclusionFilters(List<FilterTemplate> exclusionFilters) {
        this.exclusionFilters = exclusionFilters;
    }

    public Map<String, String> getItems() {
        return items;
    }

    public void setItems(Map<String, String> items) {
        this.items = items;
    }

    public List<SelectionNode> getNodes() {
        return nodes;
    }

    public void setNodes(List<SelectionNode> nodes) {
        this.nodes = nodes;
    }
}
