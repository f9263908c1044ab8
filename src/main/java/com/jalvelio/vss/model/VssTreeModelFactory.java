/*
 * Groups the reported metadata by class id and then by instance id, and builds one instance's
 * component tree as it first appears. createInstance gets each component's tree path from
 * ComponentPathSupport, sorts the components by depth, and attaches each one under the deepest
 * already placed node whose path is a proper prefix of its own. build then turns the mutable Node
 * tree into immutable component models. The linked maps keep writers and instances in the order of
 * the input list.
 */
package com.jalvelio.vss.model;

import com.jalvelio.common.TreePath;
import com.jalvelio.vss.VssWriterMetadata;
import com.jalvelio.vss.VssWriterMetadataComponent;
import com.jalvelio.vss.selection.ComponentPathSupport;
import com.google.common.collect.ImmutableList;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

/**
 * Builds the writer tree from the metadata the writers reported: writers by class id, their
 * instances by instance id, and each instance's components nested by logical path, a component
 * being the child of the nearest component whose path is a prefix of its own.
 */
public class VssTreeModelFactory {
    private final ComponentPathSupport componentPathSupport;

    public VssTreeModelFactory(ComponentPathSupport componentPathSupport) {
        this.componentPathSupport = componentPathSupport;
    }

    public VssTreeModel create(List<VssWriterMetadata> writerMetadataList) {
        // Outer key class id, inner key instance id; both maps are LinkedHashMaps, so the
        // first-reported order is kept.
        Map<UUID, Map<UUID, VssTreeWriterInstanceModel>> writers = new LinkedHashMap<>();
        for (VssWriterMetadata metadata : writerMetadataList) {
            // An instance reported twice keeps its first metadata.
            writers.computeIfAbsent(metadata.getClassId(), id -> new LinkedHashMap<>())
                   .putIfAbsent(metadata.getInstanceId(), createInstance(metadata));
        }
        Map<UUID, VssTreeWriterModel> writerModels = new LinkedHashMap<>();
        // Each writer model receives the whole instance map of its class.
        writers.forEach((classId, instances) -> writerModels.put(classId, new VssTreeWriterModel(classId, instances)));
        return new VssTreeModel(writerModels);
    }

    private VssTreeWriterInstanceModel createInstance(VssWriterMetadata metadata) {
        TreePath writerPath = componentPathSupport.getWriterPath(metadata);
        List<Node> nodes = new ArrayList<>();
        for (int i = 0; i < metadata.getComponentCount(); i++) {
            VssWriterMetadataComponent component = metadata.getComponent(i);
            nodes.add(new Node(componentPathSupport.getComponentPath(writerPath, component), component));
        }
        // Shorter paths first, so every parent is placed before its children.
        nodes.sort(Comparator.comparingInt(node -> node.path.getElementCount()));
        List<Node> roots = new ArrayList<>();
        for (Node node : nodes) {
            Optional<Node> parent = findParent(roots, node.path);
            if (parent.isPresent()) {
                parent.get().children.add(node);
            } else {
                roots.add(node);
            }
        }
        return new VssTreeWriterInstanceModel(writerPath, metadata, build(roots));
    }

    private static Optional<Node> findParent(List<Node> candidates, TreePath path) {
        for (Node candidate : candidates) {
            // The equality test keeps two components with the same path as siblings, not parent
            // and child. The search recurses into the matching candidate's children so the deepest
            // prefix wins, and it stops at the first matching candidate on each level.
            if (!candidate.path.equals(path) && path.startsWith(candidate.path)) {
                Optional<Node> deeper = findParent(candidate.children, path);
                return deeper.isPresent() ? deeper : Optional.of(candidate);
            }
        }
        return Optional.empty();
    }

    private static List<VssTreeComponentModel> build(List<Node> nodes) {
        ImmutableList.Builder<VssTreeComponentModel> builder = ImmutableList.builder();
        for (Node node : nodes) {
            // No backup-document component is attached at build time, hence Optional.empty;
            // children are built recursively in their placement order.
            builder.add(new VssTreeComponentModel(node.path, node.component, Optional.empty(), build(node.children)));
        }
        return builder.build();
    }

    /**
     * Mutable holder used only while the tree is built: children grows as nodes are placed and is
     * read once by build.
     */
    private static final class Node {
        private final TreePath path;
        private final VssWriterMetadataComponent component;
        private final List<Node> children = new ArrayList<>();

        private Node(TreePath path, VssWriterMetadataComponent component) {
            this.path = path;
            this.component = component;
        }
    }
}
