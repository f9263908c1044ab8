/*
 * Answers selection questions by asking the layers from the last Authority to the first and
 * stopping at the first layer that decides. Items get Yes or No; nodes may also get Maybe when a
 * layer up to the deciding one may include something below. getSelectionState merges the per-layer
 * states into one, and listInclusionRoots gathers included paths from all layers, then drops those
 * below an included node.
 */
package com.jalvelio.selection.basic;

import com.jalvelio.common.TreePath;
import com.jalvelio.selection.Authority;
import com.jalvelio.selection.InclusionEntry;
import com.jalvelio.selection.InclusionItem;
import com.jalvelio.selection.InclusionNode;
import com.jalvelio.selection.InclusionResult;
import com.jalvelio.selection.ItemSelection;
import com.jalvelio.selection.NodeRuleType;
import com.jalvelio.selection.NodeSelection;
import com.jalvelio.selection.SelectionItem;
import com.jalvelio.selection.SelectionModel;
import com.jalvelio.selection.SelectionNode;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.Collections;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.TreeMap;

/**
 * The layers of a selection, each an {@link Authority}. For an entry the highest layer that has a
 * rule on it, or on a node above it, decides; where none does the entry is not selected.
 */
public final class BasicSelectionModel implements SelectionModel {
    /**
     * Built from a fresh editor, so every layer starts with no rules.
     */
    public static final BasicSelectionModel EMPTY = new BasicLayeredSelectionModelEditor().build();

    private final Map<Authority, BasicStandardSelection> layers;
    /**
     * Layers in reverse Authority order; each lookup walks this list, so a layer later in the enum
     * overrides an earlier one.
     */
    private final List<BasicStandardSelection> descending;

    BasicSelectionModel(Map<Authority, BasicStandardSelection> layers) {
        // Copied into an EnumMap so values come out in Authority declaration order, whatever kind
        // of map was passed.
        this.layers = Collections.unmodifiableMap(new EnumMap<>(layers));
        this.descending = Lists.reverse(ImmutableList.copyOf(this.layers.values()));
    }

    public BasicStandardSelection getLayer(Authority authority) {
        return layers.get(authority);
    }

    public BasicStandardSelection getUserSelection() {
        return getLayer(Authority.User);
    }

    @Override
    public InclusionResult isIncluded(SelectionItem item) {
        for (BasicStandardSelection layer : descending) {
            Optional<ItemSelection> decision = layer.decide(item);
            if (decision.isPresent()) {
                return decision.get().isIncluded();
            }
        }
        // No layer decides, so the item is not selected.
        return InclusionResult.No;
    }

    @Override
    public InclusionResult isIncluded(SelectionNode node) {
        boolean maybe = false;
        for (BasicStandardSelection layer : descending) {
            // Maybe is gathered before the decision check, so it covers the deciding layer and
            // those ahead of it, never layers below it.
            maybe |= layer.mayIncludeBelow(node);
            Optional<InclusionResult> decision = layer.decide(node);
            if (decision.isPresent()) {
                // Only Yes passes through; any other decision becomes Maybe if a layer checked so
                // far may include something below. E.g. the first layer reports mayIncludeBelow
                // without deciding, and the second decides No: the result is Maybe.
                return decision.get() == InclusionResult.Yes ? InclusionResult.Yes : maybe ? InclusionResult.Maybe : InclusionResult.No;
            }
        }
        // No layer decides: Maybe if any layer may include something below, else No.
        return maybe ? InclusionResult.Maybe : InclusionResult.No;
    }

    @Override
    public Optional<NodeSelection> getSelectionState(SelectionNode node) {
        // first is the first layer in descending order that reports a state; deciding is the first
        // that reports one and also decides the node. The authority and rule type come from
        // deciding, or from first if no layer decides.
        Optional<NodeSelection> first = Optional.empty();
        Optional<NodeSelection> deciding = Optional.empty();
        boolean filterInclusion = false, filterExclusion = false, childInclusion = false, childExclusion = false, global = false;
        for (BasicStandardSelection layer : descending) {
            Optional<NodeSelection> state = layer.getSelectionState(node);
            if (!state.isPresent()) {
                continue;
            }
            NodeSelection selection = state.get();
            first = first.isPresent() ? first : state;
            // Checked only on layers that report a state, so a layer that decides but reports none
            // is never picked.
            if (!deciding.isPresent() && layer.decide(node).isPresent()) {
                deciding = state;
            }
            // Flags are ORed over every layer that reports a state, not only the deciding one.
            filterInclusion |= selection.hasFilterInclusion();
            filterExclusion |= selection.hasFilterExclusion();
            childInclusion |= selection.hasChildInclusion();
            childExclusion |= selection.hasChildExclusion();
            global |= selection.isGlobal();
        }
        if (!first.isPresent()) {
            return Optional.empty();
        }
        NodeSelection main = deciding.orElse(first.get());
        // included is recomputed with isIncluded, so it carries the layered result rather than the
        // chosen layer's own value.
        return Optional.of(new NodeSelection(main.getAuthority(), isIncluded(node), main.getRuleType(), filterInclusion,
                filterExclusion, childInclusion, childExclusion, global));
    }

    @Override
    public Optional<ItemSelection> getSelectionState(SelectionItem item) {
        // Same walk as isIncluded for items, but returns the deciding layer's whole state.
        for (BasicStandardSelection layer : descending) {
            Optional<ItemSelection> decision = layer.decide(item);
            if (decision.isPresent()) {
                return decision;
            }
        }
        return Optional.empty();
    }

    @Override
    public boolean hasInclusionRoots() {
        // Builds the full root list just to test whether it is empty.
        return listInclusionRoots().iterator().hasNext();
    }

    /**
     * The paths where rules of any layer include something, less those below another such node.
     */
    @Override
    public Iterable<InclusionEntry> listInclusionRoots() {
        // Sorted by TreePath; the pruning below only drops an entry whose covering node comes
        // earlier in that order.
        TreeMap<TreePath, InclusionEntry> candidates = Maps.newTreeMap();
        for (BasicStandardSelection layer : descending) {
            layer.getNodeRules().forEach((path, rule) -> {
                // A node rule counts only if the whole model still gives the node Yes or Maybe, so
                // an inclusion overridden by a later layer drops out.
                if (rule == NodeRuleType.Inclusion && isIncluded(new SelectionNode(path)) != InclusionResult.No) {
                    candidates.put(path, new InclusionNode(path));
                }
            });
            // Nodes with inclusion filters count as nodes under the same test.
            for (TreePath path : layer.getInclusionFilters().keySet()) {
                if (isIncluded(new SelectionNode(path)) != InclusionResult.No) {
                    candidates.put(path, new InclusionNode(path));
                }
            }
            layer.getItemRules().forEach((path, rule) -> {
                // With Long.MAX_VALUE as the time, getLastModified() < cutoff is never true, so no
                // ItemTimeFilter matches this probe; the item must come out Yes, not Maybe.
                if (rule == NodeRuleType.Inclusion && isIncluded(new SelectionItem(path, Long.MAX_VALUE)) == InclusionResult.Yes) {
                    // putIfAbsent keeps a node already stored at this path, while node puts
                    // overwrite an item stored there.
                    candidates.putIfAbsent(path, new InclusionItem(path));
                }
            });
        }
        List<InclusionEntry> roots = Lists.newArrayList();
        for (InclusionEntry entry : candidates.values()) {
            // Only nodes cover other entries, and each candidate is checked only against the roots
            // kept so far.
            boolean covered = roots.stream().anyMatch(root -> root instanceof InclusionNode && root.getPath().isAncestorOf(entry.getPath()));
            if (!covered) {
                roots.add(entry);
            }
        }
        // Callers get a read-only list.
        return Collections.unmodifiableList(roots);
    }

    @Override
    public SelectionModel getRelativeSelectionModel(TreePath path) {
        // Wraps this model; paths are taken relative to path.
        return new RelativeSelectionModel(this, path);
    }

    @Override
    public String toString() {
        return "BasicSelectionModel" + layers;
    }
}
