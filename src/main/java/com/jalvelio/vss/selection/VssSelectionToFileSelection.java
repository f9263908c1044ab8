/*
 * Contract for turning a VSS component selection into file selections: configure writes into the
 * given selection editors from a tree model, and the per-component method then returns file models
 * that cover a given mount point.
 */
package com.jalvelio.vss.selection;

import com.jalvelio.common.Pair;
import com.jalvelio.common.TreePath;
import com.jalvelio.selection.LayeredSelectionModelEditor;
import com.jalvelio.selection.basic.BasicSelectionModel;
import com.jalvelio.vss.VssWriterComponentId;
import com.jalvelio.vss.model.VssTreeModel;

public abstract interface VssSelectionToFileSelection {
  public abstract void configure(LayeredSelectionModelEditor selectionModelEditor, LayeredSelectionModelEditor disabledUnchangedOptimizationEditor, VssTreeModel vssTreeModel);

  public abstract Iterable<Pair<VssWriterComponentId, BasicSelectionModel>> getPerComponentFileSelectionModels(TreePath mountPoint);
}
