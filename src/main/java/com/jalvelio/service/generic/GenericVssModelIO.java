/*
 * Converts between GenericVssModel and the GenericVssTransferModel DTO. Saving flattens each
 * writer instance of the tree into a writer entry with its components, and stores the selection
 * under User authority. Loading restores only the selection and always returns an empty tree.
 * Callers attach the tree they need afterwards, as the feature service and restore configuration
 * do with treeModel.
 */
package com.jalvelio.service.generic;

import com.jalvelio.common.TreePathFactory;
import com.jalvelio.dto.vss.GenericVssTransferModel;
import com.jalvelio.dto.vss.GenericVssWriterComponentModel;
import com.jalvelio.dto.vss.GenericVssWriterModel;
import com.jalvelio.selection.Authority;
import com.jalvelio.selection.SelectionIO;
import com.jalvelio.selection.basic.BasicLayeredSelectionModelEditor;
import com.jalvelio.selection.basic.BasicSelectionModel;
import com.jalvelio.vss.VssWriterMetadataComponent;
import com.jalvelio.vss.model.VssTreeComponentModel;
import com.jalvelio.vss.model.VssTreeModel;
import com.jalvelio.vss.model.VssTreeWriterInstanceModel;
import com.google.common.collect.Lists;

import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

public class GenericVssModelIO {

    private final TreePathFactory treePathFactory = new TreePathFactory(false);

    /**
     * Used for backup trees that carry no selection, so the saved selection comes from
     * BasicSelectionModel.EMPTY.
     */
    public GenericVssTransferModel save(VssTreeModel vssTreeModel) {
        return save(new GenericVssModel(vssTreeModel, BasicSelectionModel.EMPTY));
    }

    public GenericVssTransferModel save(GenericVssModel model) {
        GenericVssTransferModel transferModel = new GenericVssTransferModel();
        transferModel.getWriters().addAll(export(model.getTreeModel()));
        transferModel.setSelectionModel(SelectionIO.save(model.getSelectionModel(), Authority.User));
        return transferModel;
    }

    /**
     * The writer list has one entry per tree instance, in the order the instance collection yields
     * them.
     */
    private List<GenericVssWriterModel> export(VssTreeModel vssTreeModel) {
        List<GenericVssWriterModel> result = Lists.newArrayList();

        result.addAll(exportWriter(vssTreeModel.getInstances()));

        return result;
    }

    private Collection<GenericVssWriterModel> exportWriter(Collection<VssTreeWriterInstanceModel> instances) {
        return instances.stream().map(this::exportWriterInstance).collect(Collectors.toList());
    }

    private GenericVssWriterModel exportWriterInstance(VssTreeWriterInstanceModel instance) {
        GenericVssWriterModel vssWriterModel = new GenericVssWriterModel();
        vssWriterModel.setName(instance.getMetadata().getName());
        // A writer's path has exactly one segment: the toString() of its class id.
        vssWriterModel.setPath(new String[] {instance.getClassId().toString()});

        vssWriterModel.getComponents().addAll(exportComponents(instance));

        return vssWriterModel;
    }

    private List<GenericVssWriterComponentModel> exportComponents(VssTreeWriterInstanceModel instance) {
        List<GenericVssWriterComponentModel> components = Lists.newArrayListWithCapacity(instance.getAllComponentPaths().size());
        components.addAll(instance.getAllComponents().stream().map(this::exportComponent).collect(Collectors.toList()));
        return components;
    }

    /**
     * The name falls back from the caption to the metadata name when there is no caption.
     * backupSucceeded is set only when the component has a backup component; otherwise it keeps
     * the DTO default.
     */
    private GenericVssWriterComponentModel exportComponent(VssTreeComponentModel component) {
        VssWriterMetadataComponent metadata = component.getMetadata();
        String name = metadata.getCaption().orElse(metadata.getName());

        GenericVssWriterComponentModel model = new GenericVssWriterComponentModel();
        model.setName(name);
        model.setPath(component.getPath().toStringArray());

        model.setSelectableForBackup(metadata.isSelectableForBackup());
        model.setSelectableForRestore(metadata.isSelectableForRestore());

        component.getBackupComponent().ifPresent(c -> model.setBackupSucceeded(c.getBackupSucceeded()));

        return model;
    }

    /**
     * The selection is read into a new layered editor at User authority, with a fresh tree path
     * root from the factory. The tree part of the result is always empty.
     */
    public GenericVssModel load(GenericVssTransferModel transferModel) {
        BasicLayeredSelectionModelEditor selectionModelEditor = new BasicLayeredSelectionModelEditor();
        SelectionIO.load(transferModel.getSelectionModel(),
                treePathFactory.create(), selectionModelEditor, Authority.User);
        return new GenericVssModel(VssTreeModel.empty(), selectionModelEditor.build());
    }
}
