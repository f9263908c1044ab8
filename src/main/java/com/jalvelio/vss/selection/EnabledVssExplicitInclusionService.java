package com.jalvelio.vss.selection;

import com.jalvelio.selection.SelectionModel;
import com.jalvelio.vss.VssWriterComponentId;
import com.jalvelio.vss.model.VssTreeModel;

import java.util.List;

/**
 * The components of the writer tree that the selection includes for backup, each selectable
 * component standing for its subtree.
 */
public class EnabledVssExplicitInclusionService implements VssExplicitInclusionService {
    private final SelectionModel vssWriterSelectionModel;
    private final VssTreeModel vssTreeModel;

    public EnabledVssExplicitInclusionService(SelectionModel vssWriterSelectionModel, VssTreeModel vssTreeModel) {
        this.vssWriterSelectionModel = vssWriterSelectionModel;
        this.vssTreeModel = vssTreeModel;
    }

    @Override
    public List<VssWriterComponentId> getExplicitlyIncludedComponents() {
        return vssTreeModel.filterOnBackupSelection(vssWriterSelectionModel).getExplicitlyIncludedComponentsForBackup();
    }
}
