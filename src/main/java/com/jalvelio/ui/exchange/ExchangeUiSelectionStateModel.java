/*
 * Adapts the shared tree selection state model to Exchange entries: each method passes the entry's
 * tree path to a TreeUiSelectionStateModel built with a new filters model. getBackupModel hands it
 * the editor before any server is loaded.
 */
package com.jalvelio.ui.exchange;

import com.jalvelio.common.TreePath;
import com.jalvelio.selection.basic.BasicLayeredSelectionModelEditor;
import com.jalvelio.ui.filters.FiltersUiModel;
import com.jalvelio.ui.model.FullSystemBackupModel;
import com.jalvelio.ui.model.TreeUiRule;
import com.jalvelio.ui.model.TreeUiSelectionStateModel;

class ExchangeUiSelectionStateModel {
    private final TreeUiSelectionStateModel stateModel;

    ExchangeUiSelectionStateModel(FullSystemBackupModel fullSystemBackupModel, TreePath rootPath) {
        stateModel = new TreeUiSelectionStateModel(new FiltersUiModel(), fullSystemBackupModel, rootPath);
    }

    public void setEditor(BasicLayeredSelectionModelEditor editor) {
        stateModel.setEditor(editor);
    }

    public void reset() {
        stateModel.reset();
    }

    TreeUiRule getServerSelectionState(ExchangeUiServer server) {
        return stateModel.getNodeRule(server.getPath());
    }

    TreeUiRule getMailboxDatabaseSelectionState(ExchangeUiMailboxDatabase database) {
        // A database's rule is derived from its server's rule plus its own path, so asking for it
        // also computes and caches the server's rule through getRule.
        return stateModel.getNodeRule(database.getParent().getRule(), database.getPath());
    }

    public void include(ExchangeUiTreeEntry entry) {
        stateModel.includeNode(entry.getPath());
    }

    public void exclude(ExchangeUiTreeEntry entry) {
        stateModel.excludeNode(entry.getPath());
    }

    public void removeRule(ExchangeUiTreeEntry entry) {
        stateModel.removeNodeRule(entry.getPath());
    }

    public void clear(ExchangeUiTreeEntry entry) {
        stateModel.clearNode(entry.getPath());
    }
}
