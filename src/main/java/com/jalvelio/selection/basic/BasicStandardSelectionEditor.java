/*
 * Collects one authority's layer of rules in mutable linked maps and sets and turns them into an
 * immutable BasicStandardSelection through build. Callers either start empty with an authority or
 * copy an existing selection, then add, replace or remove node rules, item rules, per-path item
 * filters and global filters. Each build takes a snapshot, so later edits do not reach selections
 * already built, and the linked collections keep insertion order, which the built selection
 * carries over.
 */
package com.jalvelio.selection.basic;

import com.jalvelio.common.TreePath;
import com.jalvelio.selection.Authority;
import com.jalvelio.selection.Filter;
import com.jalvelio.selection.ItemFilter;
import com.jalvelio.selection.NodeRuleType;
import com.jalvelio.selection.StandardSelectionEditor;
import com.google.common.base.Preconditions;
import com.google.common.collect.LinkedHashMultimap;
import com.google.common.collect.Maps;
import com.google.common.collect.SetMultimap;
import com.google.common.collect.Sets;

import java.util.Map;
import java.util.Set;

public class BasicStandardSelectionEditor implements StandardSelectionEditor {
    private final Authority authority;
    private final Map<TreePath, NodeRuleType> nodeRules = Maps.newLinkedHashMap();
    private final Map<TreePath, NodeRuleType> itemRules = Maps.newLinkedHashMap();
    private final SetMultimap<TreePath, ItemFilter> inclusionFilters = LinkedHashMultimap.create();
    private final SetMultimap<TreePath, ItemFilter> exclusionFilters = LinkedHashMultimap.create();
    private final Set<Filter> globalFilters = Sets.newLinkedHashSet();

    public BasicStandardSelectionEditor(Authority authority) {
        this.authority = Preconditions.checkNotNull(authority, "authority");
    }

    BasicStandardSelectionEditor(BasicStandardSelection selection) {
        // The copy takes the selection's authority and then all of its rules and filters.
        this(selection.getAuthority());
        merge(selection);
    }

    /**
     * Adds the rules of selection to this editor; where both set a rule on one path, selection's
     * rule is kept.
     */
    void merge(BasicStandardSelection selection) {
        nodeRules.putAll(selection.getNodeRules());
        itemRules.putAll(selection.getItemRules());
        // Filters are added to the existing sets rather than replacing them, and unlike
        // includeNode with a filter, a merged filter is not removed from the opposite side.
        inclusionFilters.putAll(selection.getInclusionFilters());
        exclusionFilters.putAll(selection.getExclusionFilters());
        globalFilters.addAll(selection.getGlobalFilters());
    }

    @Override
    public void includeNode(TreePath path) {
        // put replaces any earlier rule on the path, so a node holds at most one rule.
        nodeRules.put(path, NodeRuleType.Inclusion);
    }

    @Override
    public void excludeNode(TreePath path) {
        nodeRules.put(path, NodeRuleType.Exclusion);
    }

    @Override
    public void removeNode(TreePath path) {
        nodeRules.remove(path);
    }

    @Override
    public void includeNode(TreePath path, ItemFilter filter) {
        // Removing the filter from the exclusion side first keeps it on at most one side for a
        // given path.
        exclusionFilters.remove(path, filter);
        inclusionFilters.put(path, filter);
    }

    @Override
    public void excludeNode(TreePath path, ItemFilter filter) {
        inclusionFilters.remove(path, filter);
        exclusionFilters.put(path, filter);
    }

    @Override
    public void removeNode(TreePath path, ItemFilter filter) {
        inclusionFilters.remove(path, filter);
        exclusionFilters.remove(path, filter);
    }

    @Override
    public void clearNode(TreePath path) {
        // Removes every rule and filter keyed at path or beneath it, as judged by startsWith;
        // removing a multimap key drops all filters on that path, and global filters are kept.
        nodeRules.keySet().removeIf(p -> p.startsWith(path));
        itemRules.keySet().removeIf(p -> p.startsWith(path));
        inclusionFilters.keySet().removeIf(p -> p.startsWith(path));
        exclusionFilters.keySet().removeIf(p -> p.startsWith(path));
    }

    @Override
    public void includeItem(TreePath path) {
        itemRules.put(path, NodeRuleType.Inclusion);
    }

    @Override
    public void excludeItem(TreePath path) {
        itemRules.put(path, NodeRuleType.Exclusion);
    }

    @Override
    public void removeItem(TreePath path) {
        itemRules.remove(path);
    }

    @Override
    public void excludeGlobal(Filter filter) {
        // Global filters are only ever added in this editor; clearLocal and clearNode leave them
        // in place.
        globalFilters.add(filter);
    }

    @Override
    public void clearLocal() {
        nodeRules.clear();
        itemRules.clear();
        inclusionFilters.clear();
        exclusionFilters.clear();
    }

    public BasicStandardSelection build() {
        // Each call returns a fresh independent copy, so the editor can keep being changed and
        // built again.
        return new BasicStandardSelection(authority, nodeRules, itemRules, inclusionFilters, exclusionFilters, globalFilters);
    }
}
