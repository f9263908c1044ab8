/*
 * Adapts the generic tree selection state model, built here with a new filters model, to SQL tree
 * entries. A server's rule comes from its path alone, while instance and database rules are
 * computed from the parent's rule plus the entry's path. Include, exclude, rule removal and clear
 * all delegate by entry path.
 */
package com.jalvelio.ui.sql;

import com.jalvelio.common.TreePath;
import com.jalvelio.selection.basic.BasicLayeredSelectionModelEditor;
import com.jalvelio.ui.filters.FiltersUiModel;
import com.jalvelio.ui.model.FullSystemBackupModel;
import com.jalvelio.ui.model.TreeUiRule;
import com.jalvelio.ui.model.TreeUiSelectionStateModel;

class SqlUiSelectionStateModel {

  private final TreeUiSelectionStateModel stateModel;

  SqlUiSelectionStateModel(FullSystemBackupModel fullSystemBackupModel, TreePath rootPath) {
    stateModel = new TreeUiSelectionStateModel(new FiltersUiModel(), fullSystemBackupModel, rootPath);
  }

  public void setEditor(BasicLayeredSelectionModelEditor editor) {
    stateModel.setEditor(editor);
  }

  public void reset() {
    stateModel.reset();
  }

  TreeUiRule getServerSelectionState(SqlUiServer server) {
    return stateModel.getNodeRule(server.getPath());
  }

  TreeUiRule getInstanceSelectionState(SqlUiInstance instance) {
    // Asking for the parent's rule may compute and cache it on the parent first, so inherited
    // state flows down the tree.
    return stateModel.getNodeRule(instance.getParent().getRule(), instance.getPath());
  }

  TreeUiRule getDatabaseSelectionState(SqlUiDatabase database) {
    return stateModel.getNodeRule(database.getParent().getRule(), database.getPath());
  }

  public void include(SqlUiTreeEntry entry) {
    stateModel.includeNode(entry.getPath());
  }

  public void exclude(SqlUiTreeEntry entry) {
    stateModel.excludeNode(entry.getPath());
  }

  void removeRule(SqlUiTreeEntry entry) {
    stateModel.removeNodeRule(entry.getPath());
  }

  public void clear(SqlUiTreeEntry entry) {
    stateModel.clearNode(entry.getPath());
  }
}
