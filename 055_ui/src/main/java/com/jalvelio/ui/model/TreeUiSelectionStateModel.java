/*
 * Turns a layered selection model into per-node and per-item rule summaries for a selection tree,
 * and routes every user edit to the User layer. Edits go through the editor, and the built model
 * is cached until an edit or a new editor clears it. To describe a node or item, TreeUiRuleBuilder
 * reads each Authority layer and merges it into a per-Source SourceRule. It then combines those
 * with the parent's TreeUiRule into a new TreeUiRule. Call getRootRule (or getNodeRule with a
 * parent) first so that inherited exclusion, implicit inclusion and recursive filters are carried
 * down.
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
     * Owner of all layer edits; replaced wholesale by setEditor.
     */
    private BasicLayeredSelectionModelEditor editor;
    /**
     * Cache of editor.build(); null means stale. Each mutator clears it before editing, so the
     * next read rebuilds.
     */
    private BasicSelectionModel model;
    private final TreePath rootPath;
    /**
     * Defines the default selection written into the TertiaryFeature layer by reset.
     */
    private final IncludeAllStrategy includeAllStrategy;


    /**
     * Builds lazily: the first read after any change pays for editor.build(), and later reads
     * reuse the result.
     */
    private BasicSelectionModel getSelectionModel() {
        if (model == null) {
            model = editor.build();
        }
        return model;
    }

    public BasicLayeredSelectionModelEditor getEditor() {
        return editor;
    }

    /**
     * Clears the cached model so later reads reflect the new editor's layers.
     */
    public void setEditor(BasicLayeredSelectionModelEditor editor) {
        this.editor = editor;
        model = null;
    }

    public TreeUiSelectionStateModel(
            FiltersUiModel filtersUiModel,
            TreePath rootPath,
            IncludeAllStrategy includeAllStrategy) {
        this.filtersUiModel = filtersUiModel;
        this.rootPath = rootPath;
        this.includeAllStrategy = includeAllStrategy;

        this.editor = new BasicLayeredSelectionModelEditor();
    }


    /**
     * Re-applies the include-all strategy to the TertiaryFeature layer, which getRuleSource
     * reports as DEFAULT. The cache is then dropped.
     */
    public void reset() {
        includeAllStrategy.apply(editor.getLayerEditor(Authority.TertiaryFeature));
        model = null;
    }

    /**
     * Returns one entry per filter in filtersUiModel, in that order, from the user-selection rules
     * on this node. Filters whose getRuleId is empty are ignored. A filter id found in both sets
     * counts as INCLUDED, because inclusion is tested first; for example id 7 in both gives
     * INCLUDED.
     */
    public List<TreeUiFilterState> getNodeFilterStates(TreePath nodePath) {
        BasicSelectionModel selectionModel = getSelectionModel();

        List<TreeUiFilterState> list = Lists.newArrayList();

        BasicRuleSpecification nodeRuleSpecification = (BasicRuleSpecification) selectionModel.getUserSelection().getNodeRuleSpecification(nodePath);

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

        for (FilterUiModel filter : filtersUiModel.getFilters()) {
            TreeUiFilterState.State state;
            if (inclusionFilters.contains(filter.getId())) {
                state = TreeUiFilterState.State.INCLUDED;
            } else if (exclusionFilters.contains(filter.getId())) {
                state = TreeUiFilterState.State.EXCLUDED;
            } else {
                state = TreeUiFilterState.State.NONE;
            }
            list.add(new TreeUiFilterState(
                    filter.getFilter(),
                    UiText.literal(filter.getName()),
                    state));
        }

        return list;
    }

    /**
     * Root rule with TreeUiRule.EMPTY as parent, so nothing is inherited.
     */
    public TreeUiRule getRootRule() {
        return getNodeRule(TreeUiRule.EMPTY, rootPath);
    }

    /**
     * Uses the root rule as the parent, so only the root's inherited state applies, not that of
     * intermediate ancestors between the root and nodePath.
     */
    public TreeUiRule getNodeRule(TreePath nodePath) {
        return getNodeRule(getRootRule(), nodePath);
    }

    /**
     * Merges every Authority layer for the node into the builder, then builds a node rule. Only
     * recursive parent filters are inherited, and the filter source is reduced over PROFILE and
     * USER only.
     */
    public TreeUiRule getNodeRule(TreeUiRule parentRule, TreePath nodePath) {
        SelectionNode node = new SelectionNode(nodePath);
        TreeUiRuleBuilder builder = new TreeUiRuleBuilder();

        BasicSelectionModel selectionModel = getSelectionModel();

        for (Authority authority : Authority.values()) {
            TreeUiRule.Source source = getRuleSource(authority);
            StandardSelection layer = selectionModel.getLayer(authority);
            builder.add(source, node, layer);
        }
        return builder.build(
                false,
                parentRule,
                ItemFilter::isRecursive,
                builder::reduceNodeFilterRules);
    }

    /**
     * Maps layers to display sources. The three feature authorities other than TertiaryFeature all
     * collapse into FEATURE, so their flags are OR'ed into one SourceRule. TertiaryFeature shows
     * as DEFAULT.
     */
    private TreeUiRule.Source getRuleSource(Authority authority) {
        switch (authority) {
            case ShadowCopyFeature:
            case PrimaryFeature:
            case SecondaryFeature:
                return TreeUiRule.Source.FEATURE;
            case System:
                return TreeUiRule.Source.SYSTEM;
            case Profile:
                return TreeUiRule.Source.PROFILE;
            case User:
                return TreeUiRule.Source.USER;
            case TertiaryFeature:
                return TreeUiRule.Source.DEFAULT;
            default:
                return TreeUiRule.Source.NONE;
        }
    }

    /**
     * Same merge as for nodes, but with item rule specifications. Parent filters are kept only
     * when they match this item, and the item reducer considers every Source.
     */
    public TreeUiRule getItemRule(TreeUiRule parentRule, SelectionItem selectionItem) {
        TreeUiRuleBuilder builder = new TreeUiRuleBuilder();

        BasicSelectionModel selectionModel = getSelectionModel();

        for (Authority authority : Authority.values()) {
            TreeUiRule.Source source = getRuleSource(authority);
            StandardSelection layer = selectionModel.getLayer(authority);
            builder.add(source, selectionItem, layer);
        }

        return builder.build(
                true,
                parentRule,
                f -> f.match(selectionItem),
                builder::reduceItemFilterRules
        );
    }

    /**
     * Collects one SourceRule per Source and then folds them, together with a parent rule, into a
     * TreeUiRule. Each instance is for a single build.
     */
    private static class TreeUiRuleBuilder {

        /**
         * Filled with an entry for every Source in the constructor, so get in add and build never
         * returns null.
         */
        final Map<TreeUiRule.Source, SourceRule> builderMap = Maps.newHashMap();

        TreeUiRuleBuilder() {
            for (TreeUiRule.Source source : TreeUiRule.Source.values()) {
                builderMap.put(source, new SourceRule(source));
            }
        }

        /**
         * Node variant: records direct inclusion/exclusion, all filters on the node, child
         * inclusion/exclusion and global exclusion for this layer.
         */
        void add(TreeUiRule.Source source, SelectionNode node, StandardSelection layer) {
            SourceRule builder = builderMap.get(source);
            BasicRuleSpecification specification = (BasicRuleSpecification) layer.getNodeRuleSpecification(node.getPath());

            builder.inclusion(specification.hasInclusion());
            builder.exclusion(specification.hasExclusion());

            builder.filterInclusion(specification.getInclusionFilters());
            builder.filterExclusion(specification.getExclusionFilters());

            builder.childInclusion(layer.hasChildInclusion(node));
            builder.childExclusion(layer.hasChildExclusion(node));
            builder.globalExclusion(layer.isExcludedByGlobal(node));
        }

        /**
         * Item variant: child flags are not recorded, and only filters that match the item are
         * kept.
         */
        void add(TreeUiRule.Source source, SelectionItem item, StandardSelection layer) {
            SourceRule builder = builderMap.get(source);
            BasicRuleSpecification specification = (BasicRuleSpecification) layer.getItemRuleSpecification(item.getPath());

            builder.inclusion(specification.hasInclusion());
            builder.exclusion(specification.hasExclusion());

            builder.filterInclusion(selectMatchingFilters(item, specification.getInclusionFilters()));
            builder.filterExclusion(selectMatchingFilters(item, specification.getExclusionFilters()));

            builder.globalExclusion(layer.isExcludedByGlobal(item));
        }

        private Set<ItemFilter> selectMatchingFilters(SelectionItem item, Set<ItemFilter> filters) {
            return filters.stream()
                    .filter(f -> f.match(item))
                    .collect(Collectors.toSet());
        }

        /**
         * Keeps, for each source, only the filters passing the predicate; sources left with no
         * filters are dropped from the result map.
         */
        static Map<TreeUiRule.Source, Set<ItemFilter>> selectParentFilters(Map<TreeUiRule.Source, Set<ItemFilter>> filters, Predicate<ItemFilter> predicate) {
            Map<TreeUiRule.Source, Set<ItemFilter>> result = Maps.newHashMap();
            for (Map.Entry<TreeUiRule.Source, Set<ItemFilter>> entry: filters.entrySet()) {
                Set<ItemFilter> set = entry.getValue().stream().filter(predicate).collect(Collectors.toSet());
                if (set.isEmpty()) {
                    continue;
                }
                result.put(entry.getKey(), set);
            }
            return result;
        }



        /**
         * Returns the max, by Source.max, over PROFILE and USER among sources with a non-empty
         * filter set. It returns NONE if neither has one, even when FEATURE or SYSTEM filters
         * exist.
         */
        private TreeUiRule.Source reduceNodeFilterRules(Map<TreeUiRule.Source, Set<ItemFilter>> filters) {
            TreeUiRule.Source result = TreeUiRule.Source.NONE;
            List<TreeUiRule.Source> sourcesToConsiderForNodes = Arrays.asList(
                    TreeUiRule.Source.PROFILE,
                    TreeUiRule.Source.USER);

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
         * Considers every Source present as a key; the result is the max of them under Source.max,
         * starting from NONE.
         */
        private TreeUiRule.Source reduceItemFilterRules(Map<TreeUiRule.Source, Set<ItemFilter>> filters) {
            TreeUiRule.Source result = TreeUiRule.Source.NONE;
            for (TreeUiRule.Source source : TreeUiRule.Source.values()) {
                if (filters.containsKey(source)) {
                    if (!filters.isEmpty()) {
                        result = result.max(source);
                    }
                }
            }
            return result;
        }

        /**
         * Implicit inclusion, exclusion and global exclusion start from the parent's values.
         * Explicit inclusion and child flags start at NONE, so they describe this node or item
         * alone. Each flagged SourceRule raises the matching value through Source.max. Filter maps
         * start from the parent's kept filters and gain each source's own filters. The last four
         * arguments report only what the USER layer itself sets.
         */
        public TreeUiRule build(
                boolean item,
                TreeUiRule parentRule,
                Predicate<ItemFilter> pickParentFilterRules,
                Function<Map<TreeUiRule.Source, Set<ItemFilter>>, TreeUiRule.Source> reduceFilterRules) {

            TreeUiRule.Source explicitInclusion = TreeUiRule.Source.NONE;
            TreeUiRule.Source implicitInclusion = parentRule.implicitInclusion;
            TreeUiRule.Source exclusion = parentRule.exclusion;
            Map<TreeUiRule.Source, Set<ItemFilter>> filterInclusionRules = selectParentFilters(parentRule.filterInclusionRules, pickParentFilterRules);
            Map<TreeUiRule.Source, Set<ItemFilter>> filterExclusionRules = selectParentFilters(parentRule.filterExclusionRules, pickParentFilterRules);
            TreeUiRule.Source childInclusion = TreeUiRule.Source.NONE;
            TreeUiRule.Source childExclusion = TreeUiRule.Source.NONE;
            TreeUiRule.Source globalExclusion = parentRule.globalExclusion;

            for (SourceRule rule : builderMap.values()) {
                if (rule.inclusion) {
                    explicitInclusion = explicitInclusion.max(rule.source);
                }
                if (rule.inclusion) {
                    implicitInclusion = implicitInclusion.max(rule.source);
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
                if (rule.childExclusion) {
                    // Child exclusions coming from SYSTEM are left out of childExclusion; SYSTEM
                    // still counts for the other flags.
                    if (rule.source != TreeUiRule.Source.SYSTEM) {
                        childExclusion = childExclusion.max(rule.source);
                    }
                }
                if (rule.globalExclusion) {
                    globalExclusion = globalExclusion.max(rule.source);
                }
            }

            SourceRule userRules = builderMap.get(TreeUiRule.Source.USER);

            return new TreeUiRule(item,
                    explicitInclusion,
                    implicitInclusion,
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

        /**
         * Per-source accumulator. Each setter ORs or unions, so several authorities mapped to one
         * Source add up rather than overwrite.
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
    }

    /**
     * Like every mutator below, drops the cached model first and then edits only the User layer.
     */
    public void clearLocal() {
        model = null;
        editor.getLayerEditor(Authority.User).clearLocal();
    }

    public void includeNode(TreePath nodePath) {
        model = null;
        editor.getLayerEditor(Authority.User).includeNode(nodePath);
    }

    public void includeNode(TreePath nodePath, ItemNameFilter filter) {
        model = null;
        editor.getLayerEditor(Authority.User).includeNode(nodePath, filter);
    }

    public void excludeNode(TreePath nodePath) {
        model = null;
        editor.getLayerEditor(Authority.User).excludeNode(nodePath);
    }

    public void excludeNode(TreePath nodePath, ItemNameFilter filter) {
        model = null;
        editor.getLayerEditor(Authority.User).excludeNode(nodePath, filter);
    }

    public void removeNodeRule(TreePath nodePath) {
        model = null;
        editor.getLayerEditor(Authority.User).removeNode(nodePath);
    }

    public void removeNodeRule(TreePath nodePath, ItemNameFilter filter) {
        model = null;
        editor.getLayerEditor(Authority.User).removeNode(nodePath, filter);
    }

    public void clearNode(TreePath nodePath) {
        model = null;
        editor.getLayerEditor(Authority.User).clearNode(nodePath);
    }

    public void includeItem(TreePath itemPath) {
        model = null;
        editor.getLayerEditor(Authority.User).includeItem(itemPath);
    }

    public void excludeItem(TreePath itemPath) {
        model = null;
        editor.getLayerEditor(Authority.User).excludeItem(itemPath);
    }

    public void removeItemRule(TreePath itemPath) {
        model = null;
        editor.getLayerEditor(Authority.User).removeItem(itemPath);
    }




}
