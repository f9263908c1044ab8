/*
 * Applies backup-set XML to the User layer of a selection model editor. configure parses the
 * content through BackupSetXmlLoader, then walks each volume element and, recursively, its filter,
 * folder and file children. Each element's select attribute becomes an include or exclude call on
 * a tree path built from the name attributes. Volume names are normalised: "/" becomes empty and
 * trailing backslashes are dropped. Filters are looked up by name in the FilterModel; unknown
 * names are ignored and only item-name filters are supported. A missing name or an unknown select
 * value throws.
 */
package com.jalvelio.agentservice.selectionmodel;

import com.jalvelio.common.issue.IssueHandler;
import com.jalvelio.common.TreePath;
import com.jalvelio.common.TreePathFactory;
import com.jalvelio.selection.Authority;
import com.jalvelio.selection.FilterVisitor;
import com.jalvelio.selection.ItemNameFilter;
import com.jalvelio.selection.ItemTimeFilter;
import com.jalvelio.selection.LayeredSelectionModelEditor;
import com.jalvelio.selection.NodeNameFilter;
import com.jalvelio.selection.StandardSelectionEditor;
import com.jalvelio.selection.configure.SelectionModelConfigurator;
import com.jalvelio.service.filters.model.FilterModel;
import com.jalvelio.service.filters.model.RegisteredFilter;
import com.google.common.base.Function;
import com.google.common.base.Preconditions;

import jakarta.annotation.Nullable;

import java.util.Optional;

import org.dom4j.Element;

class BackupSetSelectionModelConfigurator implements SelectionModelConfigurator {
    private final Optional<byte[]> backupSetXmlContent;
    private final FilterModel filterModel;
    private final TreePathFactory treePathFactory;

    BackupSetSelectionModelConfigurator(Optional<byte[]> backupSetXmlContent, FilterModel filterModel, TreePathFactory treePathFactory) {
        this.treePathFactory = treePathFactory;
        Preconditions.checkNotNull(backupSetXmlContent);
        Preconditions.checkNotNull(filterModel);

        this.backupSetXmlContent = backupSetXmlContent;
        this.filterModel = filterModel;
    }

    /**
     * When the content is empty or fails to parse, the loader returns null without calling the
     * function, so the editor is left unchanged. Exceptions thrown while walking the elements are
     * not caught by the loader and reach the caller.
     */
    public void configure(final LayeredSelectionModelEditor editor, IssueHandler issueHandler) {
        BackupSetXmlLoader<Void> loader = new BackupSetXmlLoader<>(this.backupSetXmlContent);
        loader.load(new Function<Element, Void>() {
            @Nullable
            public Void apply(@Nullable Element upgraded) {
                BackupSetSelectionModelConfigurator.this.configure(editor.getLayerEditor(Authority.User), upgraded);
                return null;
            }
        } , null);
    }

    private void configure(StandardSelectionEditor editor, Element rootElement) {
        // Only direct volume children are read, and the root element's own name is not checked.
        // The loader's empty selection has no volumes, so it configures nothing.
        for (Element volume : rootElement.elements("volume")) {
            configureVolume(editor, volume);
        }
    }

    private String trimTrailingBackslashesFromVolumeName(String name) {
        Preconditions.checkNotNull(name);
        // Recursion removes one backslash per call. C:\ becomes C:, and C:\\ also becomes C:.
        return name.endsWith("\\") ? this.trimTrailingBackslashesFromVolumeName(name.substring(0, name.length() - 1)) : name;
    }

    private String fixVolumeName(String name) {
        if (name.equals("/")) {
            return "";
        }
        return this.trimTrailingBackslashesFromVolumeName(name);
    }

    private void configureVolume(StandardSelectionEditor editor, Element volume) {
        // Unlike folder and file names, an empty volume name passes. Only a missing one fails,
        // with NullPointerException.
        String name = volume.attributeValue("name", null);
        Preconditions.checkNotNull(name, "missing volume name");
        String safeName = this.fixVolumeName(name);
        TreePath path = this.treePathFactory.create(new String[]{safeName});
        configureNodeContent(editor, volume, path);
    }

    private void configureNode(StandardSelectionEditor editor, TreePath parent, Element node) {
        String name = node.attributeValue("name", null);
        Preconditions.checkArgument(name != null && !name.isEmpty(), "missing node name");
        configureNodeContent(editor, node, parent.append(new String[]{name}));
    }

    private void configureNodeContent(StandardSelectionEditor editor, Element node, TreePath path) {
        // Matched in lower case, so Include works. A missing select adds no rule for this node,
        // but its children are still processed, in this order: own rule, filters, folders, files.
        String rule = node.attributeValue("select","");
        switch(rule.toLowerCase()) {
            case "":
                break;
            case "include":
                editor.includeNode(path);
                break;
            case "exclude":
                editor.excludeNode(path);
                break;
            default:
                throw new IllegalArgumentException("unknown select rule (" + rule + ") on " + node.getName());
        }

        for (Element filter : node.elements("filter")) {
            this.configureFilter(editor, path, filter);
        }

        // Recursion depth follows the nesting of folder elements.
        for (Element folder : node.elements("folder")) {
            configureNode(editor, path, folder);
        }

        for (Element item : node.elements("file")) {
            configureItem(editor, path, item);
        }

    }

    /**
     * File elements get only item rules; their children are never read.
     */
    private void configureItem(StandardSelectionEditor editor, TreePath parent, Element item) {
        String name = item.attributeValue("name", null);
        Preconditions.checkArgument(name != null && !name.isEmpty(), "missing item name");
        TreePath path = parent.append(new String[]{name});
        String rule = item.attributeValue("select","");

        switch(rule.toLowerCase()) {
            case "":
                break;
            case "include":
                editor.includeItem(path);
                break;
            case "exclude":
                editor.excludeItem(path);
                break;
            default:
                throw new IllegalArgumentException("unknown select rule (" + rule + ") on " + item.getName());
        }
    }

    private void configureFilter(final StandardSelectionEditor editor, final TreePath path, final Element filter) {
        String name = filter.attributeValue("name", "");
        // A missing name yields "" and fails here, reported as "missing item name" even though it
        // is a filter.
        Preconditions.checkArgument(name != null && !name.isEmpty(), "missing item name");
        Optional<RegisteredFilter> templateOptional = this.filterModel.getFilter(name);

        // A filter name the FilterModel does not know is skipped silently.
        if (templateOptional.isEmpty()) {
            return;
        }

        RegisteredFilter filterTemplate = templateOptional.get();
        filterTemplate.getItemFilter().accept(new FilterVisitor() {
            public void visit(ItemNameFilter itemNameFilter) {
                String rule = filter.attributeValue("select","");
                // Unlike node and file rules, included and excluded are also accepted here. The
                // rule is applied to this node's path, narrowed by the name filter.
                switch(rule.toLowerCase()) {
                    case "":
                        break;
                    case "included":
                    case "include":
                        editor.includeNode(path, itemNameFilter);
                        break;
                    case "excluded":
                    case "exclude":
                        editor.excludeNode(path, itemNameFilter);
                        break;
                    default:
                        throw new IllegalArgumentException("unknown select rule (" + rule + ") on " + filter.getName());
                }
            }

            // The parameter shadows the outer filter element. Templates with time or node-name
            // filters throw UnsupportedOperationException.
            public void visit(ItemTimeFilter filter) {
                throw new UnsupportedOperationException();
            }

            public void visit(NodeNameFilter filter) {
                throw new UnsupportedOperationException();
            }
        });
    }
}
