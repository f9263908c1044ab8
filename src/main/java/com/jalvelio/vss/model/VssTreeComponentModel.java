/*
 * Represents one node of a VSS component tree: its TreePath, the writer metadata for the
 * component, an optional matching component from the backup document, and its child nodes. The
 * methods that derive trees (predicate filtering, selection filtering, associating backup
 * components) do not mutate nodes. Instead they build new nodes that reuse path, metadata and
 * backup component, so callers must use the returned values. Lookup by path descends through
 * children whose path is a prefix, and visitors see nodes in pre-order. Backup inclusion separates
 * components listed explicitly from those covered implicitly beneath a selectable component.
 */
package com.jalvelio.vss.model;

import com.jalvelio.common.TreePath;
import com.jalvelio.selection.InclusionResult;
import com.jalvelio.selection.SelectionModel;
import com.jalvelio.selection.SelectionNode;
import com.jalvelio.vss.VssWriterComponent;
import com.jalvelio.vss.VssWriterMetadataComponent;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Predicate;

public class VssTreeComponentModel {

    private final TreePath path;
    private final VssWriterMetadataComponent metadata;
    private final Optional<VssWriterComponent> backupComponent;
    private final Collection<VssTreeComponentModel> children;

    public VssTreeComponentModel(TreePath path, VssWriterMetadataComponent metadata, Optional<VssWriterComponent> backupComponent, Collection<VssTreeComponentModel> children) {
        Preconditions.checkNotNull(path, "path");
        Preconditions.checkNotNull(metadata, "metadata");
        Preconditions.checkNotNull(backupComponent, "backupComponent");
        Preconditions.checkNotNull(children, "children");
        this.path = path;
        this.metadata = metadata;
        this.backupComponent = backupComponent;
        this.children = children;
    }

    public TreePath getPath() {
        return path;
    }

    public VssWriterMetadataComponent getMetadata() {
        return metadata;
    }

    public Optional<VssWriterComponent> getBackupComponent() {
        return backupComponent;
    }


    /**
     * Descends only into the first child whose path is a prefix of componentPath. If that subtree
     * lacks the path, the remaining siblings are not tried and the result is empty.
     */
    public Optional<VssTreeComponentModel> findByPath(TreePath componentPath){
        if ( path.equals( componentPath)){
            return Optional.of(this);
        }

        for (VssTreeComponentModel child : children){
            if (componentPath.startsWith( child.getPath())){
                return child.findByPath( componentPath);
            }
        }

        return Optional.empty();
    }

    /**
     * A matching node is rebuilt with only its matching descendants as children. A non-matching
     * node is replaced by its matching descendants, which move up to its parent's level. For
     * example, A(match) → B(no) → C(match) yields A with the single child C.
     */
    List<VssTreeComponentModel> all(Predicate<VssTreeComponentModel> predicate){
        List<VssTreeComponentModel> children = allChildren(predicate);

        if (predicate.test( this)){
            return Collections.singletonList( new VssTreeComponentModel(path, metadata, backupComponent, children));
        }

        return children;
    }

    private List<VssTreeComponentModel> allChildren( Predicate<VssTreeComponentModel> predicate){
        ImmutableList.Builder<VssTreeComponentModel> builder = new ImmutableList.Builder<>();

        for (VssTreeComponentModel child : children){
            child.all( predicate).forEach( builder::add);
        }

        return builder.build();
    }

    /**
     * Walks down carrying two flags: whether a selectable ancestor was met, and whether that
     * ancestor was selected. For a selectable node the selection model decides. No drops the node
     * and its whole subtree. Maybe drops the node but keeps its filtered children, with
     * ancestorSelected false. Yes keeps the node and marks its descendants as lying under a
     * selected ancestor.
     */
    List<VssTreeComponentModel> filterOnSelection(boolean selectableAncestorFound, boolean ancestorSelected, SelectionModel selectionModel, Predicate<VssWriterMetadataComponent> selectable){
        if ( selectable.test( metadata)){
            InclusionResult result = selectionModel.isIncluded( new SelectionNode(path));
            switch ( result){
                case No:
                    return Collections.emptyList();

                case Maybe:
                    return filterChildrenOnSelection( true, false, selectionModel, selectable);

                case Yes:
                    return Collections.singletonList( new VssTreeComponentModel(path, metadata, backupComponent, filterChildrenOnSelection(true, true, selectionModel, selectable)));
            }
        }

        // A non-selectable node under a selectable ancestor is kept only if that ancestor was
        // selected. Otherwise it is dissolved into its filtered children.
        if ( selectableAncestorFound){
            if (ancestorSelected){
                return Collections.singletonList( new VssTreeComponentModel(path, metadata, backupComponent, filterChildrenOnSelection(true, true, selectionModel, selectable)));
            }

            return filterChildrenOnSelection(true, false, selectionModel, selectable);
        }

        // A non-selectable node with no selectable ancestor is always kept, even with no remaining
        // children, so the structure leading to selectable components survives filtering.
        return Collections.singletonList( new VssTreeComponentModel(path, metadata, backupComponent, filterChildrenOnSelection(false, ancestorSelected, selectionModel, selectable)));
    }

    List<VssTreeComponentModel> filterChildrenOnSelection(boolean selectableAncestorFound, boolean ancestorSelected, SelectionModel selectionModel, Predicate<VssWriterMetadataComponent> selectable){
        ImmutableList.Builder<VssTreeComponentModel> builder = ImmutableList.builder();

        for (VssTreeComponentModel child : children){
            child.filterOnSelection( selectableAncestorFound, ancestorSelected, selectionModel, selectable).forEach( builder::add);
        }

        return builder.build();
    }

    public void accept(VssTreeEntryVisitor visitor) {
        visitor.visit( this);
        children.forEach( c -> c.accept( visitor));
    }

    List<VssTreeComponentModel> getExplicitlyIncludedComponentsForBackup() {
        // a selectable component stands for its whole subtree; otherwise this
        // component and the explicit components of its children are collected
        if ( metadata.isSelectableForBackup()){
            return Collections.singletonList( this);
        }

        ImmutableList.Builder<VssTreeComponentModel> builder = ImmutableList.builder();

        // The non-selectable node is listed ahead of its descendants. A chain of non-selectable
        // nodes ending in a selectable S therefore yields every chain node plus S, but none of S's
        // descendants.
        builder.add(this);

        for (VssTreeComponentModel child : children){
            child.getExplicitlyIncludedComponentsForBackup().forEach( builder::add);
        }

        return builder.build();
    }

    public Iterable<VssTreeComponentModel> getImplicitlyIncludedComponentsForBackup() {
        // all descendants of a selectable component are included implicitly
        if ( metadata.isSelectableForBackup()){
            ImmutableList.Builder<VssTreeComponentModel> builder = ImmutableList.builder();

            VssTreeEntryVisitorAdapter collector = new VssTreeEntryVisitorAdapter() {
                @Override
                public void visit(VssTreeComponentModel componentModel) {
                    builder.add( componentModel);
                }
            };

            // Visiting the children rather than this node leaves out the selectable component
            // itself, which getExplicitlyIncludedComponentsForBackup lists instead. Each child's
            // accept walks its whole subtree, so descendants at any depth are collected.
            children.forEach( c -> c.accept( collector));

            return builder.build();
        }

        return Collections.emptyList();
    }

    /**
     * Rebuilds the subtree bottom-up, looking up each node's own path in the map. A node with no
     * entry gets an empty backup component, which replaces any earlier association.
     */
    VssTreeComponentModel associate(Map<TreePath, VssWriterComponent> backupComponents){

        ImmutableList.Builder<VssTreeComponentModel> builder = new ImmutableList.Builder<>();
        for (VssTreeComponentModel child : children){
            builder.add(child.associate(backupComponents));
        }

        Optional<VssWriterComponent> backupComponent = Optional.ofNullable( backupComponents.get( path));

        return new VssTreeComponentModel( path, metadata, backupComponent, builder.build());
    }

}
