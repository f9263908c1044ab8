/*
 * Walks every instance of the tree. For each component that a root subtree reports as explicitly
 * included, it gathers that component together with its implicitly included components. It then
 * resolves the path of each of their file descriptors and adds a wildcard inclusion for it to up
 * to three editors. Whether files also feed the optimization-disabled editor is decided for each
 * gathered component by querying disabledUnchangedOptimizationSet with its tree path. The
 * per-component editors are returned keyed by writer component id.
 */
package com.jalvelio.vss.model;

import com.jalvelio.common.TreePath;
import com.jalvelio.selection.Authority;
import com.jalvelio.selection.InclusionResult;
import com.jalvelio.selection.SelectionModel;
import com.jalvelio.selection.SelectionNode;
import com.jalvelio.selection.StandardSelectionEditor;
import com.jalvelio.selection.basic.BasicLayeredSelectionModelEditor;
import com.jalvelio.vss.VssFileSpecBackupType;
import com.jalvelio.vss.VssWriterComponentId;
import com.jalvelio.vss.VssWriterMetadataComponent;
import com.jalvelio.vss.VssWriterMetadataFileDescriptor;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.List;
import java.util.Map;

/**
 * Turns the included components of a (selection-filtered) writer tree into file selections: the
 * files of each explicitly included component and of the components it implicitly includes, where
 * the file's backup type mask asks for the required backup type. Files go to the scan's selection
 * and to the component's own selection; files of components in the disabled-unchanged-optimization
 * set also go to that set.
 */
public class VssTreeModelToFileSelectionTranslator {
    private final VssTreeModelToFileSelectionFileDescriptorTranslator fileDescriptorTranslator;
    private final VssPathResolver pathResolver;
    private final VssFileSpecBackupType backupTypeRequired;
    private final SelectionModel disabledUnchangedOptimizationSet;

    public VssTreeModelToFileSelectionTranslator(VssTreeModelToFileSelectionFileDescriptorTranslator fileDescriptorTranslator,
                                                 VssPathResolver pathResolver,
                                                 VssFileSpecBackupType backupTypeRequired,
                                                 SelectionModel disabledUnchangedOptimizationSet) {
        this.fileDescriptorTranslator = fileDescriptorTranslator;
        this.pathResolver = pathResolver;
        this.backupTypeRequired = backupTypeRequired;
        this.disabledUnchangedOptimizationSet = disabledUnchangedOptimizationSet;
    }

    public VssTreeModelToFileSelectionResult apply(VssTreeModel vssTreeModel,
                                                   StandardSelectionEditor selectionEditor,
                                                   StandardSelectionEditor disabledUnchangedOptimizationEditor) {
        Map<VssWriterComponentId, BasicLayeredSelectionModelEditor> componentSelections = Maps.newHashMap();
        for (VssTreeWriterInstanceModel instance : vssTreeModel.getInstances()) {
            for (VssTreeComponentModel root : instance.getComponents()) {
                // Each explicit component gets a fresh editor, so one component's files never
                // reach another's selection, while selectionEditor collects the files of all of
                // them.
                for (VssTreeComponentModel component : root.getExplicitlyIncludedComponentsForBackup()) {
                    BasicLayeredSelectionModelEditor componentEditor = new BasicLayeredSelectionModelEditor();
                    List<VssTreeComponentModel> withImplicit = Lists.newArrayList(component);
                    component.getImplicitlyIncludedComponentsForBackup().forEach(withImplicit::add);
                    for (VssTreeComponentModel included : withImplicit) {
                        // Decided for each gathered component, not only for the explicit one, so
                        // an implicit child in the set sends its files there even when its parent
                        // is not in the set. Only InclusionResult.Yes counts.
                        boolean optimizationDisabled = disabledUnchangedOptimizationSet
                                .isIncluded(new SelectionNode(included.getPath())) == InclusionResult.Yes;
                        for (VssWriterMetadataFileDescriptor file : files(included.getMetadata())) {
                            // Example: with backupTypeRequired VSS_FSBT_FULL_BACKUP_REQUIRED
                            // (0x1), a mask of 0x3 gives 0x1 and the descriptor is kept; a mask of
                            // 0x8 gives 0 and it is skipped.
                            if ((file.getBackupTypeMask() & backupTypeRequired.getValue()) == 0) {
                                continue;
                            }
                            TreePath path = pathResolver.resolve(file.getPath());
                            fileDescriptorTranslator.translate(file, path, selectionEditor);
                            // The component's own selection is written into the ShadowCopyFeature
                            // authority layer of its editor.
                            fileDescriptorTranslator.translate(file, path, componentEditor.getLayerEditor(Authority.ShadowCopyFeature));
                            if (optimizationDisabled) {
                                fileDescriptorTranslator.translate(file, path, disabledUnchangedOptimizationEditor);
                            }
                        }
                    }
                    // Only explicit components get an entry; their implicit components' files sit
                    // inside this same editor. If the same id came up twice, the later put would
                    // replace the earlier editor.
                    componentSelections.put(new VssWriterComponentId(instance.getWriterId(), component.getMetadata()), componentEditor);
                }
            }
        }
        return new VssTreeModelToFileSelectionResult(componentSelections);
    }

    /**
     * Plain files come first, then database files, then database log files; a component with none
     * of these yields an empty list.
     */
    private static List<VssWriterMetadataFileDescriptor> files(VssWriterMetadataComponent component) {
        List<VssWriterMetadataFileDescriptor> files = Lists.newArrayList();
        for (int i = 0; i < component.getFileCount(); i++) {
            files.add(component.getFile(i));
        }
        for (int i = 0; i < component.getDatabaseFileCount(); i++) {
            files.add(component.getDatabaseFile(i));
        }
        for (int i = 0; i < component.getDatabaseLogFileCount(); i++) {
            files.add(component.getDatabaseLogFile(i));
        }
        return files;
    }
}
