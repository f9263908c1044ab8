package com.jalvelio.vss.selection;

import com.jalvelio.selection.SelectionModel;
import com.jalvelio.vss.VssFileSpecBackupType;

/**
 * Creates the mapping from a VSS writer selection to file selections for one scan.
 */
@FunctionalInterface
public interface VssSelectionModelConfiguratorFactory {

    VssSelectionToFileSelection create(SelectionModel vssWriterSelectionModel,
                                       SelectionModel vssDisabledUnchangedOptimizationSet,
                                       VssFileSpecBackupType backupType);

    /**
     * Always hands out the given mapping, whatever the selection.
     */
    static VssSelectionModelConfiguratorFactory constant(VssSelectionToFileSelection selectionToFileSelection) {
        return (vssWriterSelectionModel, vssDisabledUnchangedOptimizationSet, backupType) -> selectionToFileSelection;
    }
}
