/*
 * Holds the top of a VSS tree: a map from writer class id to writer model, where each writer holds
 * instances and each instance holds component trees. Lookups go from class id to writer, then
 * instance id, then component path. getWriterById throws for an unknown class id, while
 * findWriterById returns empty. Filtering, association and backup-success filtering each build a
 * new model from the per-writer results, and the existing writer map is left unchanged.
 */
package com.jalvelio.vss.model;

import com.jalvelio.common.TreePath;
import com.jalvelio.selection.SelectionModel;
import com.jalvelio.vss.VssWriterComponentId;
import com.jalvelio.vss.VssWriterComponents;
import com.jalvelio.vss.VssWriterId;
import com.jalvelio.vss.VssWriterMetadataComponent;
import com.jalvelio.vss.selection.ComponentPathSupport;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.function.Predicate;
import java.util.stream.Collectors;

public class VssTreeModel {
    /**
     * The constructor stores the given map as is, so getWriterClassIds and getWriters return views
     * backed by it.
     */
    private final Map<UUID, VssTreeWriterModel> writers;

    public VssTreeModel(Map<UUID, VssTreeWriterModel> writers){
        this.writers = writers;
    }

    /**
     * LocalVssMetaInputStorageService uses these ids to limit its restore initialization to the
     * writers present in the model.
     */
    public Set<UUID> getWriterClassIds(){
        return writers.keySet();
    }

    public boolean isEmpty(){
        return writers.isEmpty();
    }

    public Collection<VssTreeWriterModel> getWriters(){
        return writers.values();
    }

    public VssTreeWriterModel getWriterById( UUID classId){
        // An unknown class id throws IllegalStateException rather than returning null.
        Preconditions.checkState( writers.containsKey( classId), "writer with class id %s not found", classId);
        return writers.get( classId);
    }

    public Optional<VssTreeWriterModel> findWriterById( UUID classId){
        return Optional.ofNullable( writers.get( classId));
    }

    public Collection<VssTreeWriterInstanceModel> getInstances(){
        return writers.values().stream()
                .flatMap( w -> w.getInstances().stream())
                .collect( Collectors.toList());
    }

    public VssTreeWriterInstanceModel getInstanceById(VssWriterId id){
        return getWriterById( id.getClassId()).getInstanceById( id.getInstanceId());
    }

    /**
     * The component path is built from the instance path, the logical path and the component name,
     * then resolved within that instance. An unknown writer id fails in getWriterById.
     */
    public VssTreeComponentModel getComponentById( VssWriterComponentId componentId){
        VssTreeWriterInstanceModel instance = getInstanceById( componentId.getWriterId());
        TreePath componentPath = ComponentPathSupport.getComponentPath( instance.getPath(), componentId.getLogicalPath(), componentId.getName());

        return instance.getComponentByPath( componentPath);
    }

    /**
     *
     * @param detectorFactory implements functionality to detect not supported for backup features
     * @return issue count
     */
    public int checkForUnsupportedFeatures( VssUnsupportedFeatureDetector.Factory detectorFactory){
        // The detector visits every writer through accept, and the count it holds after that walk
        // is returned.
        VssUnsupportedFeatureDetector detector = detectorFactory.create();

        accept( detector);

        return detector.getNumberOfIssuesDetected();
    }

    private VssTreeModel filterOnSelection( SelectionModel selectionModel, Predicate<VssWriterMetadataComponent> selectable){
        ImmutableMap.Builder<UUID, VssTreeWriterModel> builder = ImmutableMap.builder();

        // Writers whose filter result is empty are left out, so the filtered model can have fewer
        // writers. Each key is taken from the filtered writer's own class id.
        for ( VssTreeWriterModel writerModel : writers.values()){
            writerModel.filterOnSelection( selectionModel, selectable).ifPresent(w -> builder.put( w.getClassId(), w));
        }

        return new VssTreeModel( builder.build());
    }

    public VssTreeModel filterOnBackupSelection( SelectionModel selectionModel){
        return filterOnSelection(selectionModel, VssWriterMetadataComponent::isSelectableForBackup);
    }

    public VssTreeModel associateBackupComponents(Iterable<VssWriterComponents> backupDocumentComponents) {
        // Components are grouped by writer class id first. Writers with no group are kept
        // unchanged, and groups whose class id has no writer in the model are ignored. For
        // example, components for writers A, A and B, against a model with writers A and C, give A
        // associated with two entries, C unchanged, and B dropped.
        Map<UUID, List<VssWriterComponents>> groups = groupBackupComponentsByWriterClassId(backupDocumentComponents);
        ImmutableMap.Builder<UUID, VssTreeWriterModel> builder = ImmutableMap.builder();

        for ( Map.Entry<UUID, VssTreeWriterModel> entry : writers.entrySet()){
            UUID classId = entry.getKey();
            VssTreeWriterModel writerModel = entry.getValue();

            if ( groups.containsKey( classId)){
                List<VssWriterComponents> components = groups.get( classId);
                builder.put(classId, writerModel.associate( components));
            } else {
                builder.put( classId, writerModel);
            }
        }

        return new VssTreeModel( builder.build());
    }

    private Map<UUID, List<VssWriterComponents>> groupBackupComponentsByWriterClassId(Iterable<VssWriterComponents> backupDocumentComponents){
        Map<UUID, List<VssWriterComponents>> groups = Maps.newHashMap();

        for (VssWriterComponents writerComponents : backupDocumentComponents){
            UUID classId = writerComponents.getWriterId().getClassId();

                    // compute creates the list on a class id's first occurrence and then appends,
                    // so each writer's entries keep their input order.
                    groups.compute(classId, (id, writerComponentsList) -> {
                        if ( writerComponentsList == null){
                            writerComponentsList = Lists.newArrayList();
                        }

                        writerComponentsList.add( writerComponents);

                        return writerComponentsList;
                    });
        }

        return groups;
    }

    public VssTreeModel filterOnBackupSucceeded() {
        ImmutableMap.Builder<UUID, VssTreeWriterModel> builder = ImmutableMap.builder();

        // Same pattern as selection filtering: writers whose result is empty are omitted from the
        // new model.
        for (VssTreeWriterModel writerModel : writers.values()){
            writerModel.filterOnBackupSucceeded().ifPresent( w -> builder.put( w.getClassId(), w));
        }

        return new VssTreeModel( builder.build());
    }

    public VssTreeModel filterOnRestoreSelection(SelectionModel selectionModel) {
        return filterOnSelection( selectionModel, VssWriterMetadataComponent::isSelectableForRestore);
    }

    public List<VssWriterComponentId> getExplicitlyIncludedComponentsForBackup() {
        ImmutableList.Builder<VssWriterComponentId> builder = ImmutableList.builder();

        // The explicit component ids of each writer are concatenated in the map's iteration order.
        for ( VssTreeWriterModel writerModel : writers.values()){
            builder.addAll( writerModel.getExplicitlyIncludedComponentsForBackup());
        }

        return builder.build();
    }

    void accept(VssTreeEntryVisitor visitor) {
        for (VssTreeWriterModel writerModel : writers.values()){
            writerModel.accept( visitor);
        }
    }

    public static VssTreeModel empty(){
        // Used when there is no writer metadata. Its empty class id set makes
        // getBackupComponentsList skip creating a client.
        return new VssTreeModel( Collections.emptyMap());
    }

    public static VssTreeModel createFor( VssTreeWriterInstanceModel instanceModel){
        // Wraps a single instance in a one-writer, one-instance model, with both keys taken from
        // the instance's own ids.
        return new VssTreeModel( ImmutableMap.of( instanceModel.getClassId(), new VssTreeWriterModel( instanceModel.getClassId(), ImmutableMap.of( instanceModel.getInstanceId(), instanceModel))));
    }

    public Optional<VssTreeComponentModel> findComponentByPath(TreePath componentPath) {
        // The root segment must be a class id in UUID string form. Otherwise UUID.fromString
        // throws IllegalArgumentException, while a well-formed but unknown id yields empty.
        UUID classId = UUID.fromString( componentPath.getRoot().getName());
        Optional<VssTreeWriterModel> writerModel = findWriterById( classId);
        if (writerModel.isPresent()){
            return writerModel.get().findComponentByPath(componentPath);
        }

        return Optional.empty();
    }
}
