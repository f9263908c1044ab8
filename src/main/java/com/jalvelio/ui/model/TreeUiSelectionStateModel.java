/*
 * Derives selection rules for each tree node and item from a layered selection editor, and applies
 * tree-view edits to the editor's user layer. A BasicSelectionModel is built from the editor on
 * first read and cached together with the root's rule. Every edit and every reset clears both, so
 * the next read rebuilds them. A rule is computed by folding each authority layer's rule
 * specification into one accumulator per rule source. Those accumulators are then merged with a
 * parent rule, which is either supplied by the caller or is the cached root rule. Filter states
 * for the UI's filter list are read from the user selection only.
 */
package com.jalvelio.ui.model;

import com.jalvelio.common.TreePath;
import com.jalvelio.selection.Authority;
import com.jalvelio.selection.Filter;
import com.jalvelio.selection.ItemFilter;
import com.jalvelio.selection.ItemNameFilter;
import com.jalvelio.selection.SelectionItem;
import com.jalvelio.selection.SelectionNode;
import com.jalvelio.selection.StandardSelection;
import com.jalvelio.selection.basic.BasicLayeredSelectionModelEditor;
import com.jalvelio.selection.basic.BasicRuleSpecification;
import com.jalvelio.selection.basic.BasicSelectionModel;
import com.jalvelio.ui.UiText;
import com.jalvelio.ui.filters.FilterUiModel;
import com.jalvelio.ui.filters.FiltersUiModel;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.OptionalLong;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;

public class TreeUiSelectionStateModel {
    private final FiltersUiModel filtersUiModel;
    /**
     * Consulted only by reset, to decide whether the tertiary feature layer covers the root.
     */
    private final FullSystemBackupModel fullSystemBackupModel;
    /**
     * The root's rule is the parent used by getNodeRule(TreePath), and reset includes this path in
     * the tertiary feature layer.
     */
    private final TreePath rootPath;

    /**
     * Replaced by setEditor. The constructor's fresh editor gets no reset, so its tertiary feature
     * layer stays as created until reset or setEditor runs.
     */
    private BasicLayeredSelectionModelEditor editor;
    /**
     * Cached build of the editor; null means stale, and getSelectionModel rebuilds it on the next
     * read.
     */
    private BasicSelectionModel model;
    /**
     * Cached rule of rootPath. It is computed from the cached model, so it is cleared together
     * with it.
     */
    private TreeUiRule rootRule;

    public TreeUiSelectionStateModel(FiltersUiModel filtersUiModel, FullSystemBackupModel fullSystemBackupModel, TreePath rootPath) {
        this.filtersUiModel = filtersUiModel;
        this.fullSystemBackupModel = fullSystemBackupModel;
        this.rootPath = rootPath;
        this.editor = new BasicLayeredSelectionModelEditor();
    }

    /**
     * This is the live editor. Changes made through it are not seen by the cached model until a
     * method here calls invalidate.
     */
    public BasicLayeredSelectionModelEditor getEditor() {
        return editor;
    }

    public void setEditor(BasicLayeredSelectionModelEditor editor) {
        this.editor = editor;
        // Re-applies the root default to the new editor and drops caches built from the old one.
        reset();
    }

    public void reset() {
        // With the feature on, the root is included in the tertiary feature layer, which
        // getRuleSource reports as the DEFAULT source; otherwise that layer's local rules are
        // cleared.
        if (fullSystemBackupModel.isFeatureIncluded()) {
            editor.getLayerEditor(Authority.TertiaryFeature).includeNode(rootPath);
        } else {
            editor.getLayerEditor(Authority.TertiaryFeature).clearLocal();
        }

        // Needed because the layer just changed and the cached model and root rule reflect the old
        // state.
        invalidate();
    }

    private void invalidate() {
        model = null;
        rootRule = null;
    }

    private TreeUiRule getRootRule() {
        if (rootRule == null) {
            // Computed against TreeUiRule.EMPTY, so the root inherits nothing; this also builds
            // the model if it is stale.
            rootRule = getNodeRule(TreeUiRule.EMPTY, rootPath);
        }
        return rootRule;
    }

    private BasicSelectionModel getSelectionModel() {
        if (model == null) {
            model = editor.build();
        }
        return model;
    }

    public List<TreeUiFilterState> getNodeFilterStates(TreePath nodePath) {
        BasicSelectionModel selectionModel = getSelectionModel();
        // Only the user selection is read, so filters set by other layers do not show in these
        // states.
        BasicRuleSpecification nodeRuleSpecification = selectionModel.getUserSelection().getNodeRuleSpecification(nodePath);

        // Filters without a rule id are dropped, since only ids can be matched against the UI
        // filter list.
        Set<Long> exclusionFilters = nodeRuleSpecification.getExclusionFilters().stream()
                .map(Filter::getRuleId)
                .filter(OptionalLong::isPresent)
                .mapToLong(OptionalLong::getAsLong)
                .boxed()
                .collect(Collectors.toSet());
        Set<Long> inclusionFilters = nodeRuleSpecification.getInclusionFilters().stream()
                .map(Filter::getRuleId)
                .filter(OptionalLong::isPresent)
                .mapToLong(OptionalLong::getAsLong)
                .boxed()
                .collect(Collectors.toSet());

        List<TreeUiFilterState> list = Lists.newArrayList();
        // One state per UI filter, in the UI model's order; a filter with no rule on this node
        // gets NONE.
        for (FilterUiModel filter : filtersUiModel.getFilters()) {
            TreeUiFilterState.State state;

            // Inclusion is checked first, so a filter id present in both sets, say 7, is reported
            // as INCLUDED.
            if (inclusionFilters.contains(filter.getId())) {
                state = TreeUiFilterState.State.INCLUDED;
            } else if (exclusionFilters.contains(filter.getId())) {
                state = TreeUiFilterState.State.EXCLUDED;
            } else {
                state = TreeUiFilterState.State.NONE;
            }

            list.add(new TreeUiFilterState(filter.getFilter(), UiText.literal(filter.getName()), state));
        }
        return list;
    }

    public TreeUiRule getNodeRule(TreePath nodePath) {
        // The cached root rule is the parent however deep nodePath is, so only what the root
        // passes down is inherited. The two-argument form takes the real parent's rule.
        return getNodeRule(getRootRule(), nodePath);
    }

    public TreeUiRule getNodeRule(TreeUiRule parentRule, TreePath nodePath) {
        SelectionNode node = new SelectionNode(nodePath);
        TreeUiRuleBuilder builder = new TreeUiRuleBuilder();

        BasicSelectionModel selectionModel = getSelectionModel();
        // Every authority is visited. Several map to the same source, and their flags and filters
        // merge into that source's single accumulator.
        for (Authority authority : Authority.values()) {
            TreeUiRule.Source source = getRuleSource(authority);
            StandardSelection layer = selectionModel.getLayer(authority);
            builder.add(source, node, layer);
        }

        // With item=false, only recursive filters are inherited from the parent, and only the
        // PROFILE and USER filter sources decide the reported filter source.
        return builder.build(false, parentRule, ItemFilter::isRecursive, builder::reduceNodeFilterRules);
    }

    /**
     * Each getNodeRule or getItemRule call uses a fresh builder: one add per authority, then a
     * single build.
     */
    private static class TreeUiRuleBuilder {
        /**
         * Holds everything that the layers mapped to one source say about the target. The setters
         * only OR flags or union sets, so a true flag or a filter from any authority sharing the
         * source is never lost.
         */
        private static class SourceRule {
            private TreeUiRule.Source source;

            private boolean inclusion;
            private boolean exclusion;

            private Set<ItemFilter> filterInclusion = Sets.newHashSet();
            private Set<ItemFilter> filterExclusion = Sets.newHashSet();

            private boolean childInclusion;
            private boolean childExclusion;
            private boolean globalExclusion;

            SourceRule(TreeUiRule.Source source) {
                this.source = source;
            }

            void inclusion(boolean inclusion) {
                this.inclusion |= inclusion;
            }

            void exclusion(boolean exclusion) {
                this.exclusion |= exclusion;
            }

            void filterInclusion(Set<ItemFilter> filterInclusion) {
                this.filterInclusion.addAll(filterInclusion);
            }

            void filterExclusion(Set<ItemFilter> filterExclusion) {
                this.filterExclusion.addAll(filterExclusion);
            }

            void childInclusion(boolean childInclusion) {
                this.childInclusion |= childInclusion;
            }

            void childExclusion(boolean childExclusion) {
                this.childExclusion |= childExclusion;
            }

            void globalExclusion(boolean globalExclusion) {
                this.globalExclusion |= globalExclusion;
            }
        }

        /**
         * Keyed by every Source value, so the lookups in add and build never return null.
         */
        final Map<TreeUiRule.Source, SourceRule> builderMap = Maps.newHashMap();

        TreeUiRuleBuilder() {
            for (TreeUiRule.Source source : TreeUiRule.Source.values()) {
                builderMap.put(source, new SourceRule(source));
            }
        }

        /**
         * Records the node's own inclusion, exclusion and filters. It also records whether the
         * layer has rules below the node and whether a global exclusion hits it.
         */
        void add(TreeUiRule.Source source, SelectionNode node, StandardSelection layer) {
            SourceRule builder = builderMap.get(source);

            BasicRuleSpecification specification = layer.getNodeRuleSpecification(node.getPath());
            builder.inclusion(specification.hasInclusion());
            builder.exclusion(specification.hasExclusion());

            builder.filterInclusion(specification.getInclusionFilters());
            builder.filterExclusion(specification.getExclusionFilters());

            builder.childInclusion(layer.hasChildInclusion(node));
            builder.childExclusion(layer.hasChildExclusion(node));
            builder.globalExclusion(layer.isExcludedByGlobal(node));
        }

        /**
         * Sets no child flags. Only filters that match this item are kept, so a filter on the
         * specification that does not match the item adds nothing.
         */
        void add(TreeUiRule.Source source, SelectionItem item, StandardSelection layer) {
            SourceRule builder = builderMap.get(source);

            BasicRuleSpecification specification = layer.getItemRuleSpecification(item.getPath());
            builder.inclusion(specification.hasInclusion());
            builder.exclusion(specification.hasExclusion());

            builder.filterInclusion(selectMatchingFilters(item, specification.getInclusionFilters()));
            builder.filterExclusion(selectMatchingFilters(item, specification.getExclusionFilters()));
            builder.globalExclusion(layer.isExcludedByGlobal(item));
        }

        private Set<ItemFilter> selectMatchingFilters(SelectionItem item, Set<ItemFilter> filters) {
            return filters.stream().filter(f -> f.match(item)).collect(Collectors.toSet());
        }

        /**
         * Copies the parent's filters into new sets, keeping those that pass the predicate and
         * dropping any source left with none. Because build adds to this copy, the parent rule's
         * maps are not changed.
         */
        static Map<TreeUiRule.Source, Set<ItemFilter>> selectParentFilters(
            Map<TreeUiRule.Source, Set<ItemFilter>> filters,
            Predicate<ItemFilter> predicate
        ) {
            Map<TreeUiRule.Source, Set<ItemFilter>> result = Maps.newHashMap();

            for (Map.Entry<TreeUiRule.Source, Set<ItemFilter>> entry : filters.entrySet()) {
                Set<ItemFilter> set = entry.getValue().stream().filter(predicate).collect(Collectors.toSet());
                if (set.isEmpty()) {
                    continue;
                } else {
                    result.put(entry.getKey(), set);
                }
            }

            return result;
        }

        /**
         * Only PROFILE and USER count for nodes. The result is whichever of those that has at
         * least one filter ranks higher by Source.max, or NONE; for example, filters held only
         * under FEATURE give NONE.
         */
        private TreeUiRule.Source reduceNodeFilterRules(Map<TreeUiRule.Source, Set<ItemFilter>> filters) {
            TreeUiRule.Source result = TreeUiRule.Source.NONE;

            List<TreeUiRule.Source> sourcesToConsiderForNodes = Arrays.asList(
                TreeUiRule.Source.PROFILE,
                TreeUiRule.Source.USER
            );

            for (TreeUiRule.Source source : sourcesToConsiderForNodes) {
                if (!filters.containsKey(source)) {
                    continue;
                }

                if (filters.get(source).isEmpty()) {
                    continue;
                }

                result = result.max(source);
            }

            return result;
        }

        /**
         * For items, every source with an entry counts. Build never leaves an entry with an empty
         * set, because it adds only non-empty sets and selectParentFilters drops empty ones.
         */
        private TreeUiRule.Source reduceItemFilterRules(Map<TreeUiRule.Source, Set<ItemFilter>> filters) {
            TreeUiRule.Source result = TreeUiRule.Source.NONE;

            for (TreeUiRule.Source source : TreeUiRule.Source.values()) {
                if (!filters.containsKey(source) || filters.isEmpty()) {
                    continue;
                }

                result = result.max(source);
            }

            return result;
        }

        public TreeUiRule build(
            boolean item,
            TreeUiRule parentRule,
            Predicate<ItemFilter> pickParentFilterRules,
            Function<Map<TreeUiRule.Source, Set<ItemFilter>>, TreeUiRule.Source> reduceFilterRules
        ) {
            // Inclusion, exclusion and global exclusion start from the parent and can only be
            // raised by max. Child flags start at NONE because they come from this target's own
            // layers.
            TreeUiRule.Source inclusion = parentRule.inclusion;
            TreeUiRule.Source exclusion = parentRule.exclusion;
            Map<TreeUiRule.Source, Set<ItemFilter>> filterInclusionRules = selectParentFilters(parentRule.filterInclusionRules, pickParentFilterRules);
            Map<TreeUiRule.Source, Set<ItemFilter>> filterExclusionRules = selectParentFilters(parentRule.filterExclusionRules, pickParentFilterRules);
            TreeUiRule.Source childInclusion = TreeUiRule.Source.NONE;
            TreeUiRule.Source childExclusion = TreeUiRule.Source.NONE;
            TreeUiRule.Source globalExclusion = parentRule.globalExclusion;

            for (SourceRule rule : builderMap.values()) {
                if (rule.inclusion) {
                    inclusion = inclusion.max(rule.source);
                }

                if (rule.exclusion) {
                    exclusion = exclusion.max(rule.source);
                }

                if (!rule.filterInclusion.isEmpty()) {
                    if (!filterInclusionRules.containsKey(rule.source)) {
                        filterInclusionRules.put(rule.source, Sets.newHashSet());
                    }

                    filterInclusionRules.get(rule.source).addAll(rule.filterInclusion);
                }

                if (!rule.filterExclusion.isEmpty()) {
                    if (!filterExclusionRules.containsKey(rule.source)) {
                        filterExclusionRules.put(rule.source, Sets.newHashSet());
                    }

                    filterExclusionRules.get(rule.source).addAll(rule.filterExclusion);
                }

                if (rule.childInclusion) {
                    childInclusion = childInclusion.max(rule.source);
                }

                // A child exclusion from SYSTEM is ignored, so only the other sources can mark
                // child exclusion.
                if (rule.childExclusion && rule.source != TreeUiRule.Source.SYSTEM) {
                    childExclusion = childExclusion.max(rule.source);
                }

                if (rule.globalExclusion) {
                    globalExclusion = globalExclusion.max(rule.source);
                }
            }

            // The user flags come only from the user layer's accumulator and ignore the parent.
            // They tell whether the user layer's own specification for this target has rules.
            SourceRule userRules = builderMap.get(TreeUiRule.Source.USER);
            return new TreeUiRule(
                item,
                inclusion,
                exclusion,
                reduceFilterRules.apply(filterInclusionRules),
                filterInclusionRules,
                reduceFilterRules.apply(filterExclusionRules),
                filterExclusionRules,
                childInclusion,
                childExclusion,
                globalExclusion,
                userRules.inclusion,
                userRules.exclusion,
                !userRules.filterInclusion.isEmpty(),
                !userRules.filterExclusion.isEmpty()
            );
        }
    }

    private TreeUiRule.Source getRuleSource(Authority authority) {
        // PrimaryFeature, SecondaryFeature and ShadowCopyFeature collapse into FEATURE, and
        // TertiaryFeature, which reset writes, is reported as DEFAULT. Any other authority lands
        // in NONE's accumulator, which build still merges like any other source.
        switch (authority) {
            case User:
                return TreeUiRule.Source.USER;
            case Profile:
                return TreeUiRule.Source.PROFILE;
            case System:
                return TreeUiRule.Source.SYSTEM;
            case PrimaryFeature:
            case SecondaryFeature:
            case ShadowCopyFeature:
                return TreeUiRule.Source.FEATURE;
            case TertiaryFeature:
                return TreeUiRule.Source.DEFAULT;
            default:
                return TreeUiRule.Source.NONE;
        }
    }

    public TreeUiRule getItemRule(TreeUiRule parentRule, SelectionItem selectionItem) {
        TreeUiRuleBuilder builder = new TreeUiRuleBuilder();

        BasicSelectionModel selectionModel = getSelectionModel();
        for (Authority authority : Authority.values()) {
            TreeUiRule.Source source = getRuleSource(authority);
            StandardSelection layer = selectionModel.getLayer(authority);
            builder.add(source, selectionItem, layer);
        }

        // With item=true, parent filters are inherited only when they match this item, and every
        // source counts when filter rules are reduced.
        return builder.build(true, parentRule, f -> f.match(selectionItem), builder::reduceItemFilterRules);
    }

    /**
     * Every mutator edits only the user layer and discards the built model and root rule.
     */
    public void clearLocal() {
        // Caches are cleared before the edit, and the model is never patched in place; the next
        // read rebuilds it from the edited editor.
        invalidate();
        editor.getLayerEditor(Authority.User).clearLocal();
    }

    public void includeNode(TreePath nodePath) {
        invalidate();
        editor.getLayerEditor(Authority.User).includeNode(nodePath);
    }

    public void includeNode(TreePath nodePath, ItemNameFilter filter) {
        invalidate();
        editor.getLayerEditor(Authority.User).includeNode(nodePath, filter);
    }

    public void excludeNode(TreePath nodePath) {
        invalidate();
        editor.getLayerEditor(Authority.User).excludeNode(nodePath);
    }

    public void excludeNode(TreePath nodePath, ItemNameFilter filter) {
        invalidate();
        editor.getLayerEditor(Authority.User).excludeNode(nodePath, filter);
    }

    public void removeNodeRule(TreePath nodePath) {
        invalidate();
        editor.getLayerEditor(Authority.User).removeNode(nodePath);
    }

    public void removeNodeRule(TreePath nodePath, ItemNameFilter filter) {
        invalidate();
        editor.getLayerEditor(Authority.User).removeNode(nodePath, filter);
    }

    public void clearNode(TreePath nodePath) {
        invalidate();
        editor.getLayerEditor(Authority.User).clearNode(nodePath);
    }

    /**
     * Item edits go to the same user layer as node edits and clear the same caches, so node and
     * item rules are rebuilt together.
     */
    public void includeItem(TreePath itemPath) {
        invalidate();
        editor.getLayerEditor(Authority.User).includeItem(itemPath);
    }

    public void excludeItem(TreePath itemPath) {
        invalidate();
        editor.getLayerEditor(Authority.User).excludeItem(itemPath);
    }

    public void removeItemRule(TreePath itemPath) {
        invalidate();
        editor.getLayerEditor(Authority.User).removeItem(itemPath);
    }
}
