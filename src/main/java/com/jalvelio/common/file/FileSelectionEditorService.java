package com.jalvelio.common.file;

import com.jalvelio.common.FileRedirectTracker;
import com.jalvelio.disk.StorageSystem;
import com.jalvelio.scan.Volume;
import com.jalvelio.selection.basic.BasicLayeredSelectionModelEditor;
import com.jalvelio.vss.model.VssTreeModel;

/**
 * Gives the file selections of a feature for the given volumes and snapshot tree; files whose
 * backup is redirected are recorded in the tracker.
 */
public interface FileSelectionEditorService {
    FeatureFileSelections getFeatureFileSelections(Iterable<Volume> volumes, VssTreeModel vssTreeModel, FileRedirectTracker fileRedirectTracker);

    /**
     * Adds to the storage system the network volumes the selections reach. A service whose
     * selections stay on local volumes has none to add.
     */
    default void registerNetworkVolumes(StorageSystem storageSystem) {
    }

    /**
     * Adds the selections to the editor, for scans that track no redirected files.
     */
    default void applyFileSelections(BasicLayeredSelectionModelEditor editor, Iterable<Volume> volumes, VssTreeModel vssTreeModel) {
        editor.merge(getFeatureFileSelections(volumes, vssTreeModel, new FileRedirectTracker()).getSelectionModelEditor());
    }
}
