/*
 * Holds one authority's layer of node rules, item rules, per-path inclusion and exclusion item
 * filters and global filters, frozen at construction, and answers how this layer alone judges a
 * node or item. decide(node) and decide(item) walk from the entry up through its ancestors to find
 * the deciding rule, while hasChildInclusion, hasChildExclusion and mayIncludeBelow look beneath a
 * node; getSelectionState combines both. traverse replays the layer to a visitor: global filters
 * first, then nodes depth first in TreeSet order, with each level's item rules before its
 * subnodes.
 */
package com.jalvelio.selection.basic;

import com.jalvelio.common.TreePath;
import com.jalvelio.selection.Authority;
import com.jalvelio.selection.Filter;
import com.jalvelio.selection.InclusionResult;
import com.jalvelio.selection.ItemFilter;
import com.jalvelio.selection.ItemNameFilter;
import com.jalvelio.selection.ItemRuleSource;
import com.jalvelio.selection.ItemRuleType;
import com.jalvelio.selection.ItemSelection;
import com.jalvelio.selection.NodeNameFilter;
import com.jalvelio.selection.NodeRuleType;
import com.jalvelio.selection.NodeSelection;
import com.jalvelio.selection.SelectionItem;
import com.jalvelio.selection.SelectionNode;
import com.jalvelio.selection.StandardSelection;
import com.jalvelio.selection.StandardSelectionVisitor;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.ImmutableSetMultimap;
import com.google.common.collect.Iterables;
import com.google.common.collect.SetMultimap;
import com.google.common.collect.Sets;

import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeSet;

/**
 * An immutable layer of rules. Within the layer the nearest rule above an entry decides, except
 * that a matching exclusion filter anywhere above an item always excludes it.
 */
public final class BasicStandardSelection implements StandardSelection {
    private final Authority authority;
    private final Map<TreePath, NodeRuleType> nodeRules;
    private final Map<TreePath, NodeRuleType> itemRules;
    private final SetMultimap<TreePath, ItemFilter> inclusionFilters;
    private final SetMultimap<TreePath, ItemFilter> exclusionFilters;
    private final Set<Filter> globalFilters;

    /**
     * Copies each collection into a Guava immutable one, which keeps the caller's iteration order
     * and detaches the layer from later edits to the source maps; a null key or value makes copyOf
     * throw.
     */
    BasicStandardSelection(Authority authority, Map<TreePath, NodeRuleType> nodeRules, Map<TreePath, NodeRuleType> itemRules,
                           SetMultimap<TreePath, ItemFilter> inclusionFilters, SetMultimap<TreePath, ItemFilter> exclusionFilters,
                           Set<Filter> globalFilters) {
        this.authority = authority;
        this.nodeRules = ImmutableMap.copyOf(nodeRules);
        this.itemRules = ImmutableMap.copyOf(itemRules);
        this.inclusionFilters = ImmutableSetMultimap.copyOf(inclusionFilters);
        this.exclusionFilters = ImmutableSetMultimap.copyOf(exclusionFilters);
        this.globalFilters = ImmutableSet.copyOf(globalFilters);
    }

    public Authority getAuthority() {
        return authority;
    }

    Map<TreePath, NodeRuleType> getNodeRules() {
        return nodeRules;
    }

    Map<TreePath, NodeRuleType> getItemRules() {
        return itemRules;
    }

    SetMultimap<TreePath, ItemFilter> getInclusionFilters() {
        return inclusionFilters;
    }

    SetMultimap<TreePath, ItemFilter> getExclusionFilters() {
        return exclusionFilters;
    }

    Set<Filter> getGlobalFilters() {
        return globalFilters;
    }

    /**
     * Authority is not considered, so a layer with no rules or filters of any kind counts as empty
     * whatever its authority.
     */
    boolean isEmpty() {
        return nodeRules.isEmpty() && itemRules.isEmpty() && inclusionFilters.isEmpty() && exclusionFilters.isEmpty()
                && globalFilters.isEmpty();
    }

    /**
     * A path without a node rule yields both flags false; the filter sets are only those keyed at
     * exactly this path, not ones inherited from ancestors.
     */
    @Override
    public BasicRuleSpecification getNodeRuleSpecification(TreePath path) {
        NodeRuleType rule = nodeRules.get(path);
        return new BasicRuleSpecification(rule == NodeRuleType.Inclusion, rule == NodeRuleType.Exclusion,
                inclusionFilters.get(path), exclusionFilters.get(path));
    }

    /**
     * Item rules never carry filters, so both filter sets are always empty here.
     */
    @Override
    public BasicRuleSpecification getItemRuleSpecification(TreePath path) {
        NodeRuleType rule = itemRules.get(path);
        return new BasicRuleSpecification(rule == NodeRuleType.Inclusion, rule == NodeRuleType.Exclusion,
                ImmutableSet.of(), ImmutableSet.of());
    }

    @Override
    public boolean hasChildInclusion(SelectionNode node) {
        return hasChildRule(node.getPath(), NodeRuleType.Inclusion, inclusionFilters);
    }

    @Override
    public boolean hasChildExclusion(SelectionNode node) {
        return hasChildRule(node.getPath(), NodeRuleType.Exclusion, exclusionFilters);
    }

    /**
     * True when some node or item rule of the given type is keyed below path, or when a filter of
     * the matching kind is keyed below it; every rule is scanned on each call.
     */
    private boolean hasChildRule(TreePath path, NodeRuleType type, SetMultimap<TreePath, ItemFilter> filters) {
        for (Map.Entry<TreePath, NodeRuleType> rule : Iterables.concat(nodeRules.entrySet(), itemRules.entrySet())) {
            if (rule.getValue() == type && path.isAncestorOf(rule.getKey())) {
                return true;
            }
        }
        return filters.keySet().stream().anyMatch(path::isAncestorOf);
    }

    /**
     * Only NodeNameFilter entries count here, and each is tried against the node and every
     * ancestor down to the one-element path, so a filter matching folder a also excludes a/b/c;
     * the empty path at count 0 is never tested.
     */
    @Override
    public boolean isExcludedByGlobal(SelectionNode node) {
        TreePath path = node.getPath();
        for (Filter filter : globalFilters) {
            if (filter instanceof NodeNameFilter) {
                for (int count = path.getElementCount(); count > 0; count--) {
                    if (((NodeNameFilter) filter).match(new SelectionNode(path.elementAt(count)))) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * An item is excluded when a global ItemFilter matches it, or when it has a parent folder
     * (more than one path element) that the node check above excludes; a one-element item is
     * tested only against item filters.
     */
    @Override
    public boolean isExcludedByGlobal(SelectionItem item) {
        for (Filter filter : globalFilters) {
            if (filter instanceof ItemFilter && ((ItemFilter) filter).match(item)) {
                return true;
            }
        }
        return item.getPath().getElementCount() > 1
                && isExcludedByGlobal(new SelectionNode(item.getPath().elementAt(item.getPath().getElementCount() - 1)));
    }

    /**
     * The rule on the node or, failing that, on its nearest ancestor; No for a global exclusion.
     */
    Optional<InclusionResult> decide(SelectionNode node) {
        // A global exclusion wins over any node rule, even an inclusion set on the node itself.
        if (isExcludedByGlobal(node)) {
            return Optional.of(InclusionResult.No);
        }
        TreePath path = node.getPath();
        // Walks from the node itself (count equal to its element count) up to the empty path at
        // count 0, so the nearest rule decides. Example: with a excluded and a/b included, node
        // a/b/c finds nothing at count 3, then finds a/b's inclusion at count 2 and yields Yes.
        for (int count = path.getElementCount(); count >= 0; count--) {
            NodeRuleType rule = nodeRules.get(path.elementAt(count));
            if (rule != null) {
                return Optional.of(rule == NodeRuleType.Inclusion ? InclusionResult.Yes : InclusionResult.No);
            }
        }
        return Optional.empty();
    }

    /**
     * True where some entry below the node may be selected by this layer: an inclusion rule below
     * it, or an inclusion filter that reaches its items.
     */
    boolean mayIncludeBelow(SelectionNode node) {
        TreePath path = node.getPath();
        // Inclusion rules or filters below the node, or inclusion filters on the node itself,
        // which reach its own items.
        if (hasChildInclusion(node) || inclusionFilters.containsKey(path)) {
            return true;
        }
        // Starting one level above the node, only recursive inclusion filters on an ancestor, the
        // empty path included, reach down past their direct children into this node's items.
        for (int count = path.getElementCount() - 1; count >= 0; count--) {
            if (inclusionFilters.get(path.elementAt(count)).stream().anyMatch(ItemFilter::isRecursive)) {
                return true;
            }
        }
        return false;
    }

    Optional<ItemSelection> decide(SelectionItem item) {
        TreePath path = item.getPath();
        // An item rule on the item itself decides before anything else, even a global exclusion.
        NodeRuleType own = itemRules.get(path);
        if (own != null) {
            return Optional.of(new ItemSelection(authority,
                    own == NodeRuleType.Inclusion ? ItemRuleType.Inclusion : ItemRuleType.Exclusion, ItemRuleSource.Self));
        }
        if (isExcludedByGlobal(item)) {
            return Optional.of(new ItemSelection(authority, ItemRuleType.FilterExclusion, ItemRuleSource.Global));
        }
        // The exclusion pass runs all the way to the top before any inclusion is looked at, so a
        // matching exclusion filter on any ancestor beats a nearer inclusion filter or node rule.
        // Filters on the direct parent always apply; on higher ancestors only recursive ones do.
        int parentCount = path.getElementCount() - 1;
        for (int count = parentCount; count >= 0; count--) {
            if (matches(exclusionFilters.get(path.elementAt(count)), item, count == parentCount)) {
                return Optional.of(new ItemSelection(authority, ItemRuleType.FilterExclusion, ItemRuleSource.Parent));
            }
        }
        // Nearest ancestor first, and at each level the inclusion filter is tried before that
        // level's node rule. Example: item a/b/f with a excluded and a non-recursive inclusion
        // filter on a matching f: count 2 finds nothing at a/b, count 1 skips the filter because a
        // is not the parent, and a's rule gives Exclusion from Parent.
        for (int count = parentCount; count >= 0; count--) {
            TreePath ancestor = path.elementAt(count);
            if (matches(inclusionFilters.get(ancestor), item, count == parentCount)) {
                return Optional.of(new ItemSelection(authority, ItemRuleType.FilterInclusion, ItemRuleSource.Parent));
            }
            NodeRuleType rule = nodeRules.get(ancestor);
            if (rule != null) {
                return Optional.of(new ItemSelection(authority,
                        rule == NodeRuleType.Inclusion ? ItemRuleType.Inclusion : ItemRuleType.Exclusion, ItemRuleSource.Parent));
            }
        }
        return Optional.empty();
    }

    /**
     * parent marks filters keyed on the item's direct parent, where non-recursive filters apply as
     * well.
     */
    private static boolean matches(Set<ItemFilter> filters, SelectionItem item, boolean parent) {
        for (ItemFilter filter : filters) {
            if ((parent || filter.isRecursive()) && filter.match(item)) {
                return true;
            }
        }
        return false;
    }

    /**
     * This layer's view of the node alone, or empty where no rule of the layer bears on it.
     */
    public Optional<NodeSelection> getSelectionState(SelectionNode node) {
        Optional<InclusionResult> decision = decide(node);
        TreePath path = node.getPath();
        boolean childInclusion = hasChildInclusion(node);
        boolean childExclusion = hasChildExclusion(node);
        boolean filterInclusion = inclusionFilters.containsKey(path);
        boolean filterExclusion = exclusionFilters.containsKey(path);
        // Empty only when nothing in this layer bears on the node: no own or inherited node rule,
        // no global exclusion, no rules or filters below it and no filters on it.
        if (!decision.isPresent() && !childInclusion && !childExclusion && !filterInclusion && !filterExclusion) {
            return Optional.empty();
        }
        // Without an own or inherited rule the node counts as No; a No is raised to Maybe when
        // something below may still be included, e.g. an excluded folder with an inclusion rule on
        // one subfolder.
        InclusionResult result = decision.orElse(InclusionResult.No);
        if (result != InclusionResult.Yes && mayIncludeBelow(node)) {
            result = InclusionResult.Maybe;
        }
        // nodeRules.get(path) reports only the node's own rule, whereas result may come from an
        // ancestor.
        return Optional.of(new NodeSelection(authority, result, Optional.ofNullable(nodeRules.get(path)), filterInclusion,
                filterExclusion, childInclusion, childExclusion, isExcludedByGlobal(node)));
    }

    public Optional<ItemSelection> getSelectionState(SelectionItem item) {
        // decide returns empty when no item rule, global exclusion, filter or ancestor node rule
        // applies.
        return decide(item);
    }

    @Override
    public void traverse(StandardSelectionVisitor visitor) {
        // Global filters are visited first, outside any node.
        globalFilters.forEach(visitor::visitGlobal);
        // TreeSet orders the collected nodes by TreePath's natural ordering, which fixes the order
        // in which siblings are visited.
        Set<TreePath> nodes = new TreeSet<>();
        for (TreePath path : Sets.union(Sets.union(nodeRules.keySet(), inclusionFilters.keySet()), exclusionFilters.keySet())) {
            // Each path with a node rule or filter, and each of its ancestors down to one element,
            // becomes a node to visit, so intermediate folders without rules still appear.
            for (int count = path.getElementCount(); count > 0; count--) {
                nodes.add(path.elementAt(count));
            }
        }
        for (TreePath path : itemRules.keySet()) {
            // Count starts one below the element count, so the item itself is not treated as a
            // node; only its ancestor folders are added.
            for (int count = path.getElementCount() - 1; count > 0; count--) {
                nodes.add(path.elementAt(count));
            }
        }
        // The empty path is derived from whichever key comes first; with no rules or filters at
        // all the traversal stops after the global filters.
        Optional<TreePath> empty = Iterables.tryFind(Iterables.concat(nodeRules.keySet(), itemRules.keySet(),
                inclusionFilters.keySet(), exclusionFilters.keySet()), p -> true).toJavaUtil().map(TreePath::empty);
        if (!empty.isPresent()) {
            return;
        }
        // The empty path gets visitNode and leaveNode only when it carries its own node rule or
        // filter, and the same flag guards both calls so they stay paired.
        boolean emptyHasRules = nodeRules.containsKey(empty.get()) || inclusionFilters.containsKey(empty.get())
                || exclusionFilters.containsKey(empty.get());
        if (emptyHasRules) {
            visitNode(visitor, empty.get());
        }
        traverseChildren(visitor, empty.get(), nodes);
        if (emptyHasRules) {
            visitor.leaveNode();
        }
    }

    private void traverseChildren(StandardSelectionVisitor visitor, TreePath parent, Set<TreePath> nodes) {
        for (Map.Entry<TreePath, NodeRuleType> item : itemRules.entrySet()) {
            // Item rules directly under parent are visited before its child nodes; when parent is
            // the empty path, root items are matched with isRoot instead.
            if (parent.isParentOf(item.getKey()) || (parent.isEmpty() && item.getKey().isRoot())) {
                visitor.visit(item.getKey(), Optional.of(item.getValue() == NodeRuleType.Inclusion
                        ? ItemRuleType.Inclusion : ItemRuleType.Exclusion));
            }
        }
        for (TreePath node : nodes) {
            // Only nodes exactly one element deeper than parent are taken; each is visited,
            // recursed into and then left, giving a depth-first walk.
            if (node.getElementCount() == parent.getElementCount() + 1 && (parent.isEmpty() || parent.isParentOf(node))) {
                visitNode(visitor, node);
                traverseChildren(visitor, node, nodes);
                visitor.leaveNode();
            }
        }
    }

    private void visitNode(StandardSelectionVisitor visitor, TreePath path) {
        // Exclusion filters are passed before inclusion filters, and only the ItemNameFilter
        // instances among them reach the visitor.
        visitor.visit(path, Optional.ofNullable(nodeRules.get(path)), nameFilters(exclusionFilters.get(path)),
                nameFilters(inclusionFilters.get(path)));
    }

    private static Iterable<ItemNameFilter> nameFilters(Set<ItemFilter> filters) {
        // Iterables.filter returns a lazy view that keeps only ItemNameFilter instances.
        return Iterables.filter(filters, ItemNameFilter.class);
    }
}
