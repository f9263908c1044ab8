package com.jalvelio.common.file;

import com.jalvelio.scan.Volume;
import com.jalvelio.selection.basic.BasicLayeredSelectionModelEditor;
import com.jalvelio.vss.model.VssTreeModel;

/**
 * Applies file selections for the given volumes and snapshot tree to the editor.
 */
public interface FileSelectionEditorService {
    void applyFileSelections(BasicLayeredSelectionModelEditor editor, Iterable<Volume> volumes, VssTreeModel vssTreeModel);
}
