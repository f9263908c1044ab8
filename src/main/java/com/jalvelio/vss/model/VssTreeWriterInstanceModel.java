/*
 * Immutable per-instance node of the writer tree, holding the writer path, the metadata and the
 * root component models; the class, instance and writer ids all come from the metadata.
 * filterOnSelection, filterOnBackupSucceeded and associate never change this object and return new
 * instances instead. Both filters return empty when no component survives, so the instance can be
 * dropped.
 */
package com.jalvelio.vss.model;

import com.jalvelio.common.TreePath;
import com.jalvelio.selection.SelectionModel;
import com.jalvelio.vss.VssWriterComponent;
import com.jalvelio.vss.VssWriterComponentId;
import com.jalvelio.vss.VssWriterComponents;
import com.jalvelio.vss.VssWriterId;
import com.jalvelio.vss.VssWriterMetadata;
import com.jalvelio.vss.VssWriterMetadataComponent;
import com.jalvelio.vss.selection.ComponentPathSupport;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * One instance of a writer: its metadata and its component tree, whose root components sit
 * directly under the writer path (the class id).
 */
public class VssTreeWriterInstanceModel {
    private final TreePath path;
    private final VssWriterMetadata metadata;
    private final Collection<VssTreeComponentModel> components;

    public VssTreeWriterInstanceModel(TreePath path, VssWriterMetadata metadata, Collection<VssTreeComponentModel> components) {
        this.path = Preconditions.checkNotNull(path, "path");
        this.metadata = Preconditions.checkNotNull(metadata, "metadata");
        this.components = Preconditions.checkNotNull(components, "components");
    }

    public TreePath getPath() {
        return path;
    }

    public VssWriterMetadata getMetadata() {
        return metadata;
    }

    public UUID getClassId() {
        return metadata.getClassId();
    }

    public UUID getInstanceId() {
        return metadata.getInstanceId();
    }

    public VssWriterId getWriterId() {
        // Builds a new VssWriterId on each call; the ids are equal by value, so they still work as
        // map keys.
        return new VssWriterId(getClassId(), getInstanceId());
    }

    public Collection<VssTreeComponentModel> getComponents() {
        return components;
    }

    /**
     * Every component of the tree, parents before their children.
     */
    public List<VssTreeComponentModel> getAllComponents() {
        // Each root is flattened on its own and the results are concatenated, so the roots appear
        // in the order of components.
        return components.stream().flatMap(VssTreeWriterInstanceModel::flatten).collect(Collectors.toList());
    }

    public List<TreePath> getAllComponentPaths() {
        return getAllComponents().stream().map(VssTreeComponentModel::getPath).collect(Collectors.toList());
    }

    private static Stream<VssTreeComponentModel> flatten(VssTreeComponentModel component) {
        ImmutableList.Builder<VssTreeComponentModel> builder = ImmutableList.builder();
        // The adapter ignores writer and instance visits; every component visit that the root's
        // accept makes is collected in visit order.
        component.accept(new VssTreeEntryVisitorAdapter() {
            @Override
            public void visit(VssTreeComponentModel componentModel) {
                builder.add(componentModel);
            }
        });
        return builder.build().stream();
    }

    public Optional<VssTreeComponentModel> findComponentByPath(TreePath componentPath) {
        for (VssTreeComponentModel component : components) {
            // Only roots whose path is a prefix of the target are searched. If a matching root's
            // findByPath finds nothing, the loop goes on to the next root instead of giving up.
            if (componentPath.startsWith(component.getPath())) {
                Optional<VssTreeComponentModel> found = component.findByPath(componentPath);
                if (found.isPresent()) {
                    return found;
                }
            }
        }
        return Optional.empty();
    }

    public VssTreeComponentModel getComponentByPath(TreePath componentPath) {
        Optional<VssTreeComponentModel> component = findComponentByPath(componentPath);
        // Throws IllegalStateException naming both the component path and the writer path; callers
        // that expect the component may be missing should use findComponentByPath.
        Preconditions.checkState(component.isPresent(), "component %s not found in writer %s", componentPath, path);
        return component.get();
    }

    Optional<VssTreeWriterInstanceModel> filterOnSelection(SelectionModel selectionModel, Predicate<VssWriterMetadataComponent> selectable) {
        ImmutableList.Builder<VssTreeComponentModel> builder = ImmutableList.builder();
        for (VssTreeComponentModel component : components) {
            // Each root is filtered with both flags false. A root can yield a collection of
            // components, hence addAll.
            builder.addAll(component.filterOnSelection(false, false, selectionModel, selectable));
        }
        return withComponents(builder.build());
    }

    /**
     * Keeps the components whose backup reported success, under their nearest kept ancestor.
     */
    Optional<VssTreeWriterInstanceModel> filterOnBackupSucceeded() {
        ImmutableList.Builder<VssTreeComponentModel> builder = ImmutableList.builder();
        for (VssTreeComponentModel component : components) {
            // A component with no backup-document component, or with no reported outcome, counts
            // as not succeeded.
            builder.addAll(component.all(c -> c.getBackupComponent()
                                               .flatMap(VssWriterComponent::getBackupSucceeded)
                                               .orElse(false)));
        }
        return withComponents(builder.build());
    }

    private Optional<VssTreeWriterInstanceModel> withComponents(List<VssTreeComponentModel> filtered) {
        // Returns empty, not an instance with an empty component list.
        return filtered.isEmpty() ? Optional.empty() : Optional.of(new VssTreeWriterInstanceModel(path, metadata, filtered));
    }

    void accept(VssTreeEntryVisitor visitor) {
        visitor.visit(this);
        // The instance is visited before its components, and the roots in their stored order.
        components.forEach(c -> c.accept(visitor));
    }

    public List<VssWriterComponentId> getExplicitlyIncludedComponentsForBackup() {
        VssWriterId writerId = getWriterId();
        ImmutableList.Builder<VssWriterComponentId> builder = ImmutableList.builder();
        for (VssTreeComponentModel component : components) {
            // Each root reports its explicit components; each is turned into an id under this
            // instance's writer id, keeping root order.
            component.getExplicitlyIncludedComponentsForBackup()
                     .forEach(c -> builder.add(new VssWriterComponentId(writerId, c.getMetadata())));
        }
        return builder.build();
    }

    /**
     * Attaches the components of the backup document to the tree nodes of the same path.
     */
    VssTreeWriterInstanceModel associate(List<VssWriterComponents> backupDocumentComponents) {
        Map<TreePath, VssWriterComponent> byPath = new HashMap<>();
        for (VssWriterComponents writerComponents : backupDocumentComponents) {
            for (VssWriterComponent component : writerComponents.getComponents()) {
                // Unnamed backup components are skipped. Named ones are keyed by the path built
                // from this writer path, their logical path and name, so they can meet tree nodes
                // of the same path; if two share a path, HashMap.put keeps the later one.
                component.getComponentName().ifPresent(name -> byPath.put(
                        ComponentPathSupport.getComponentPath(path, component.getLogicalPath(), name), component));
            }
        }
        return new VssTreeWriterInstanceModel(path, metadata,
                                              components.stream().map(c -> c.associate(byPath)).collect(Collectors.toList()));
    }
}
