/*
 * Holds one writer class id with its instances keyed by instance id, and builds new narrowed or
 * enriched writer models instead of changing this one. Selection filtering, backup-success
 * filtering, association of backup document components, collection of explicitly included
 * components, component lookup by path and visitor traversal all delegate to the instance models
 * and combine what they return. The constructor rejects an empty instance map, so the filters
 * return an empty Optional rather than build a writer with no instances, which lets a parent drop
 * the writer.
 */
package com.jalvelio.vss.model;

import com.jalvelio.common.TreePath;
import com.jalvelio.selection.SelectionModel;
import com.jalvelio.vss.VssWriterComponentId;
import com.jalvelio.vss.VssWriterComponents;
import com.jalvelio.vss.VssWriterMetadataComponent;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.function.Predicate;

/** Represents a vss writer (classId) and contained instances. */
public class VssTreeWriterModel {

    private final UUID classId;
    /**
     * Keyed by instance id and never empty. The map is stored as given, without copying, and
     * nothing in this class modifies it.
     */
    private final Map<UUID, VssTreeWriterInstanceModel> instances;

    public VssTreeWriterModel(UUID classId, Map<UUID, VssTreeWriterInstanceModel> instances) {
        Preconditions.checkNotNull(classId, "classId");
        Preconditions.checkNotNull(instances, "instances");
        // An empty map fails with IllegalArgumentException, which is why both filter methods check
        // the built map for emptiness before constructing.
        Preconditions.checkArgument(!instances.isEmpty(), "instances empty");

        this.classId = classId;
        this.instances = instances;
    }

    public UUID getClassId() {
        return classId;
    }

    public Set<UUID> getInstanceIds() {
        return instances.keySet();
    }

    public Collection<VssTreeWriterInstanceModel> getInstances() {
        return instances.values();
    }

    public VssTreeWriterInstanceModel getInstanceById(UUID instanceId) {
        // An unknown id throws IllegalStateException instead of returning null, so callers that
        // may pass an absent id should check getInstanceIds first.
        Preconditions.checkState(instances.containsKey(instanceId), "writer %s with instance id %s not found", classId, instanceId);
        return instances.get(instanceId);
    }

    /**
     * Keeps only the instances whose own filter returns a model, keyed by the filtered model's
     * instance id. If none survive, the result is empty so the caller can drop this writer.
     * ImmutableMap's build throws IllegalArgumentException if two results report the same instance
     * id.
     */
    Optional<VssTreeWriterModel> filterOnSelection(
            SelectionModel selectionModel,
            Predicate<VssWriterMetadataComponent> selectable) {

        ImmutableMap.Builder<UUID, VssTreeWriterInstanceModel> builder = ImmutableMap.builder();
        for (VssTreeWriterInstanceModel instanceModel : instances.values()) {
            instanceModel.filterOnSelection(selectionModel, selectable)
                    .ifPresent(m -> builder.put(m.getInstanceId(), m));
        }

        ImmutableMap<UUID, VssTreeWriterInstanceModel> map = builder.build();
        return map.isEmpty()
                ? Optional.empty()
                : Optional.of(new VssTreeWriterModel(classId, map));
    }

    /**
     * Uses the same keep-or-drop pattern as filterOnSelection, deciding per instance by backup
     * success and returning empty when no instance passes.
     */
    Optional<VssTreeWriterModel> filterOnBackupSucceeded() {
        ImmutableMap.Builder<UUID, VssTreeWriterInstanceModel> builder = ImmutableMap.builder();
        for (VssTreeWriterInstanceModel instanceModel : instances.values()) {
            instanceModel.filterOnBackupSucceeded().ifPresent(m -> builder.put(m.getInstanceId(), m));
        }

        ImmutableMap<UUID, VssTreeWriterInstanceModel> map = builder.build();
        return map.isEmpty() ? Optional.empty() : Optional.of(new VssTreeWriterModel(classId, map));
    }

    /**
     * Visits this writer first, then passes the same visitor to each instance in map iteration
     * order.
     */
    void accept(VssTreeEntryVisitor visitor) {
        visitor.visit(this);

        for (VssTreeWriterInstanceModel instanceModel : instances.values()) {
            instanceModel.accept(visitor);
        }
    }

    /**
     * Concatenates each instance's list in map iteration order and keeps duplicates.
     */
    List<VssWriterComponentId> getExplicitlyIncludedComponentsForBackup() {
        ImmutableList.Builder<VssWriterComponentId> builder = ImmutableList.builder();
        for (VssTreeWriterInstanceModel instanceModel : instances.values()) {
            builder.addAll(instanceModel.getExplicitlyIncludedComponentsForBackup());
        }

        return builder.build();
    }

    /**
     * Gives each instance only the backup components whose writer id carries its instance id.
     * Instances without a group are copied unchanged, and groups for ids not present here are
     * ignored. The result keeps the same instance ids. Example: components for instances A, A and
     * B, with instances A and C, give A two components, keep C as is and drop B.
     */
    VssTreeWriterModel associate(List<VssWriterComponents> backupDocumentComponents) {
        Map<UUID, List<VssWriterComponents>> groups = groupBackupComponentsByWriterInstanceId(backupDocumentComponents);

        ImmutableMap.Builder<UUID, VssTreeWriterInstanceModel> builder = ImmutableMap.builder();
        for (Map.Entry<UUID, VssTreeWriterInstanceModel> entry : instances.entrySet()) {
            final UUID instanceId = entry.getKey();
            VssTreeWriterInstanceModel writerModel = entry.getValue();

            if (groups.containsKey(instanceId)) {
                List<VssWriterComponents> components = groups.get(instanceId);
                builder.put(instanceId, writerModel.associate(components));
            } else {
                builder.put(instanceId, writerModel);
            }
        }

        return new VssTreeWriterModel(classId, builder.build());
    }

    /**
     * Buckets components by the instance id inside their writer id and keeps input order within
     * each bucket.
     */
    private Map<UUID, List<VssWriterComponents>> groupBackupComponentsByWriterInstanceId(
            Iterable<VssWriterComponents> backupDocumentComponents) {

        Map<UUID, List<VssWriterComponents>> groups = Maps.newHashMap();
        for (VssWriterComponents writerComponents : backupDocumentComponents) {
            final UUID instanceId = writerComponents.getWriterId().getInstanceId();
            // compute creates the list the first time an id appears and appends to it afterwards.
            groups.compute(instanceId, (id, writerComponentsList) -> {
                if (writerComponentsList == null) {
                    writerComponentsList = Lists.newArrayList();
                }

                writerComponentsList.add(writerComponents);
                return writerComponentsList;
            });
        }

        return groups;
    }

    /**
     * Returns the first match in instance iteration order, or empty when no instance holds the
     * path.
     */
    public Optional<VssTreeComponentModel> findComponentByPath(TreePath componentPath) {
        for (VssTreeWriterInstanceModel instanceModel : instances.values()) {
            Optional<VssTreeComponentModel> componentModel = instanceModel.findComponentByPath(componentPath);
            if (componentModel.isPresent()) {
                return componentModel;
            }
        }

        return Optional.empty();
    }

}
