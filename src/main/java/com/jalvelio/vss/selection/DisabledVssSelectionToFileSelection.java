/*
 * A do-nothing VssSelectionToFileSelection: configure leaves both editors and the tree model
 * untouched, and no per-component file selections exist for any mount point.
 */
package com.jalvelio.vss.selection;

import com.jalvelio.common.Pair;
import com.jalvelio.common.TreePath;
import com.jalvelio.selection.LayeredSelectionModelEditor;
import com.jalvelio.selection.basic.BasicSelectionModel;
import com.jalvelio.vss.VssWriterComponentId;
import com.jalvelio.vss.model.VssTreeModel;

import java.util.Collections;

public class DisabledVssSelectionToFileSelection implements VssSelectionToFileSelection {
  @Override
  public void configure(LayeredSelectionModelEditor selectionModelEditor, LayeredSelectionModelEditor disabledUnchangedOptimizationEditor, VssTreeModel vssTreeModel) {
  }

  @Override
  public Iterable<Pair<VssWriterComponentId, BasicSelectionModel>> getPerComponentFileSelectionModels(TreePath mountPoint) {
    // The list is the same empty one whether or not configure was called.
    return Collections.emptyList();
  }
}
