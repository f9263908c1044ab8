/*
 * Saves a layered selection model as a transfer tree, and loads such a tree back through an
 * editor. Saving walks each chosen layer with a visitor that keeps a stack of transfer nodes: a
 * node visit creates the node, attaches it to the top of the stack and pushes it, item visits add
 * to the node on top, and leaveNode pops. Each filter becomes a template, and every template with
 * a rule id is also listed once in the model's shared filter list. Loading replays global filters,
 * then node rules, node filters, item rules and child nodes, recursing down the tree.
 */
package com.jalvelio.selection;

import com.jalvelio.common.TreePath;
import com.jalvelio.selection.basic.BasicSelectionModel;
import com.jalvelio.selection.schema.FilterTemplate;
import com.jalvelio.selection.schema.FilterTemplateVisitor;
import com.jalvelio.selection.schema.NameFilterTemplate;
import com.jalvelio.selection.schema.StandardSelectionModel;
import com.jalvelio.selection.schema.TimeFilterTemplate;
import com.google.common.collect.Lists;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;

/**
 * Converts selection models to and from their transfer form.
 */
public final class SelectionIO {
    /**
     * Rule strings in the transfer tree; load compares against them.
     */
    private static final String INCLUSION = "inclusion";
    private static final String EXCLUSION = "exclusion";

    private SelectionIO() {
    }

    public static com.jalvelio.selection.schema.SelectionModel save(BasicSelectionModel model) {
        // Saves every layer, in Authority declaration order.
        return save(model, Authority.values());
    }

    /**
     * Saves the given layers; rule ids of the filters used go into the model's filter list.
     */
    public static com.jalvelio.selection.schema.SelectionModel save(BasicSelectionModel model, Authority... authorities) {
        com.jalvelio.selection.schema.SelectionModel result = new com.jalvelio.selection.schema.SelectionModel();
        // Layers are written in the order given; an authority named twice is written twice.
        for (Authority authority : authorities) {
            StandardSelectionModel layer = new StandardSelectionModel();
            // The enum name is what load turns back into an Authority with valueOf.
            layer.setId(authority.name());
            model.getLayer(authority).traverse(new StandardSelectionVisitor() {
                // Seeded with the layer so the stack is never empty; the root visit pushes the
                // layer a second time and its leaveNode pops only that copy.
                private final List<com.jalvelio.selection.schema.SelectionNode> stack = Lists.newArrayList(layer);

                @Override
                public void visitGlobal(Filter filter) {
                    layer.getGlobal().add(toTemplate(filter, result));
                }

                @Override
                public void visit(TreePath path, Optional<ItemRuleType> ruleType) {
                    // Only items that carry a rule are written; every type other than Inclusion,
                    // the filter kinds among them, is saved as exclusion.
                    ruleType.ifPresent(type -> nodeFor(path).getItems().put(path.getName(),
                            type == ItemRuleType.Inclusion ? INCLUSION : EXCLUSION));
                }

                @Override
                public void visit(TreePath path, Optional<NodeRuleType> ruleType, Iterable<ItemNameFilter> exclusionFilters,
                                  Iterable<ItemNameFilter> inclusionFilters) {
                    com.jalvelio.selection.schema.SelectionNode node;
                    // The empty path is the layer itself, so its rules go on the layer node
                    // instead of a new child.
                    if (path.isEmpty()) {
                        node = layer;
                    } else {
                        node = new com.jalvelio.selection.schema.SelectionNode();
                        node.setName(path.getName());
                        // Under the visitor's depth-first order the top of the stack is this
                        // node's parent.
                        last().getNodes().add(node);
                    }
                    // Pushed for the root as well, so each node visit pairs with one leaveNode
                    // pop.
                    stack.add(node);
                    ruleType.ifPresent(type -> node.setRule(type == NodeRuleType.Inclusion ? INCLUSION : EXCLUSION));
                    // Filters go through toTemplate, which also registers any rule id in the
                    // model's filter list.
                    exclusionFilters.forEach(f -> node.getExclusionFilters().add(toTemplate(f, result)));
                    inclusionFilters.forEach(f -> node.getInclusionFilters().add(toTemplate(f, result)));
                }

                @Override
                public void leaveNode() {
                    stack.remove(stack.size() - 1);
                }

                private com.jalvelio.selection.schema.SelectionNode last() {
                    return stack.get(stack.size() - 1);
                }

                private com.jalvelio.selection.schema.SelectionNode nodeFor(TreePath item) {
                    return item.isRoot() ? layer : last();
                }
            });
            // The layer is added to the result only after its traversal has filled it.
            result.getLayers().add(layer);
        }
        return result;
    }

    public static void load(com.jalvelio.selection.schema.SelectionModel model, TreePath root,
                            LayeredSelectionModelEditor editor, Authority... authorities) {
        load(model, root, editor, Function.identity(), authorities);
    }

    /**
     * Loads the saved layers named in authorities (all where none are named) into the editor, with
     * each path put below root and then passed through rename.
     */
    public static void load(com.jalvelio.selection.schema.SelectionModel model, TreePath root,
                            LayeredSelectionModelEditor editor, Function<TreePath, TreePath> rename,
                            Authority... authorities) {
        // An empty authorities array means every layer, so load(model, root, editor) loads every
        // layer that is saved.
        List<Authority> wanted = Arrays.asList(authorities.length == 0 ? Authority.values() : authorities);
        for (StandardSelectionModel layer : model.getLayers()) {
            // valueOf throws IllegalArgumentException for an id that is no Authority name, which
            // ends the load with earlier layers already applied.
            Authority authority = Authority.valueOf(layer.getId());
            if (!wanted.contains(authority)) {
                continue;
            }
            StandardSelectionEditor layerEditor = editor.getLayerEditor(authority);
            // Global filters are applied to the layer before any node rule.
            for (FilterTemplate global : layer.getGlobal()) {
                layerEditor.excludeGlobal(toFilter(global));
            }
            // Recursion starts at the layer node, with root as its path.
            load(layer, root, layerEditor, rename);
        }
    }

    private static void load(com.jalvelio.selection.schema.SelectionNode node, TreePath path, StandardSelectionEditor editor,
                             Function<TreePath, TreePath> rename) {
        // Only this node's path is renamed; children are built from the path before renaming, so
        // rename is applied once per path and not stacked down the tree.
        TreePath renamed = rename.apply(path);
        // A rule that is missing or matches neither string sets no node rule.
        if (INCLUSION.equals(node.getRule())) {
            editor.includeNode(renamed);
        } else if (EXCLUSION.equals(node.getRule())) {
            editor.excludeNode(renamed);
        }
        // Node filters must rebuild as item filters; a template marked as a node filter fails this
        // cast with ClassCastException.
        node.getInclusionFilters().forEach(f -> editor.includeNode(renamed, (ItemFilter) toFilter(f)));
        node.getExclusionFilters().forEach(f -> editor.excludeNode(renamed, (ItemFilter) toFilter(f)));
        for (Map.Entry<String, String> item : node.getItems().entrySet()) {
            // The item path is built from the path before renaming, then renamed as a whole.
            TreePath itemPath = rename.apply(path.append(item.getKey()));
            if (INCLUSION.equals(item.getValue())) {
                editor.includeItem(itemPath);
            } else {
                editor.excludeItem(itemPath);
            }
        }
        for (com.jalvelio.selection.schema.SelectionNode child : node.getNodes()) {
            load(child, path.append(child.getName()), editor, rename);
        }
    }

    /**
     * Builds the transfer template for one filter and lists it in the model when its rule id is
     * new; the anonymous visitor writes through a one-element array because it cannot assign a
     * local variable.
     */
    private static FilterTemplate toTemplate(Filter filter, com.jalvelio.selection.schema.SelectionModel model) {
        PatternConverter patternConverter = new PatternConverter();
        FilterTemplate[] template = new FilterTemplate[1];
        filter.accept(new FilterVisitor() {
            @Override
            public void visit(ItemNameFilter filter) {
                NameFilterTemplate name = new NameFilterTemplate();
                // accept leaves the converted pattern in the shared converter, and getPattern
                // reads and clears it.
                filter.getPattern().accept(patternConverter);
                name.setPattern(patternConverter.getPattern());
                template[0] = name;
            }

            @Override
            public void visit(ItemTimeFilter filter) {
                TimeFilterTemplate time = new TimeFilterTemplate();
                time.setTime(filter.getLastModified());
                template[0] = time;
            }

            @Override
            public void visit(NodeNameFilter filter) {
                NameFilterTemplate name = new NameFilterTemplate();
                filter.getPattern().accept(patternConverter);
                name.setPattern(patternConverter.getPattern());
                // The node flag is what toFilter uses to rebuild a NodeNameFilter rather than an
                // ItemNameFilter.
                name.setNode(true);
                template[0] = name;
            }
        });
        // Rule id and recursion belong to every filter kind, so they are set once after the
        // kind-specific part.
        template[0].setRuleId(filter.getRuleId());
        template[0].setRecursive(filter.isRecursive());
        // Only the first template per rule id is listed, so a filter with rule id 7 used on two
        // nodes adds one entry; filters without a rule id are never listed.
        if (filter.getRuleId().isPresent()
                && model.getFilters().stream().noneMatch(f -> f.getRuleId().equals(filter.getRuleId()))) {
            model.getFilters().add(template[0]);
        }
        return template[0];
    }

    /**
     * Mirrors toTemplate: name templates become node or item name filters by their node flag, time
     * templates become time filters, each keeping rule id and recursion.
     */
    private static Filter toFilter(FilterTemplate template) {
        Filter[] filter = new Filter[1];
        template.accept(new FilterTemplateVisitor() {
            @Override
            public void visit(NameFilterTemplate name) {
                // The converter rejects inverted and regex patterns with IllegalArgumentException,
                // so only wildcard name templates load.
                SchemaPatternConverter converter = new SchemaPatternConverter();
                name.getPattern().accept(converter);
                filter[0] = name.isNode()
                        ? new NodeNameFilter(name.getRuleId(), converter.getPattern(), name.isRecursive())
                        : new ItemNameFilter(name.getRuleId(), converter.getPattern(), name.isRecursive());
            }

            @Override
            public void visit(TimeFilterTemplate time) {
                filter[0] = new ItemTimeFilter(time.getRuleId(), time.getTime(), time.isRecursive());
            }
        });
        return filter[0];
    }
}
