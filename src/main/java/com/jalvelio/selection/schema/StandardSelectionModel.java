package com.jalvelio.selection.schema;

import com.google.common.collect.Lists;

import java.util.List;

/**
 * One layer, as the root of its rule tree: its id is the authority's name and global holds its
 * global exclusion filters; the rules it carries itself are those on the root path.
 */
public class StandardSelectionModel extends SelectionNode {
    private String id;
    private List<FilterTemplate> global = Lists.newArrayList();

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public List<FilterTemplate> getGlobal() {
        return global;
    }

    public void setGlobal(List<FilterTemplate> global) {
        this.global = global;
    }
}
