/*
 * Translates a mailbox-database selection into VSS component rules. configure walks every database
 * on every server. An included database gets an include rule on its VSS component path, and one
 * with an explicit Exclusion rule gets an exclude rule. Any other database gets no rule. Each rule
 * is written identically to both editors on the PrimaryFeature layer, so the main selection and
 * the unchanged-optimization selection stay in step.
 */
package com.jalvelio.exchange.selection;

import com.jalvelio.common.TreePath;
import com.jalvelio.exchange.model.ExchangeMailboxDatabase;
import com.jalvelio.exchange.model.ExchangeModel;
import com.jalvelio.exchange.model.ExchangeServer;
import com.jalvelio.selection.Authority;
import com.jalvelio.selection.InclusionResult;
import com.jalvelio.selection.LayeredSelectionModelEditor;
import com.jalvelio.selection.NodeRuleType;
import com.jalvelio.selection.NodeSelection;
import com.jalvelio.selection.SelectionNode;
import com.jalvelio.selection.basic.BasicSelectionModel;

import java.util.Optional;

public class ExchangeSelectionToVssSelection {
    private final ExchangeModel domainModel;
    private final BasicSelectionModel domainSelectionModel;

    public ExchangeSelectionToVssSelection(ExchangeModel domainModel) {
        this.domainModel = domainModel;
        // The selection model is read once here, so every database is judged against the same
        // snapshot.
        this.domainSelectionModel = domainModel.getSelectionModel();
    }

    public void configure(LayeredSelectionModelEditor editor, LayeredSelectionModelEditor disabledUnchangedOptimizationEditor) {
        for (ExchangeServer server : domainModel.getServers()) {
            for (ExchangeMailboxDatabase mailboxDatabase : server.getMailboxDatabases()) {
                configureMailboxDatabase(editor, disabledUnchangedOptimizationEditor, mailboxDatabase);
            }
        }
    }

    private void configureMailboxDatabase(LayeredSelectionModelEditor editor,
                                          LayeredSelectionModelEditor disabledUnchangedOptimizationEditor,
                                          ExchangeMailboxDatabase mailboxDatabase) {
        SelectionNode selectionNode = mailboxDatabase.getPath().toSelectionNode();
        TreePath componentPath = mailboxDatabase.getVssPath();
        // Only a result of Yes counts as included; every other result falls through to the
        // explicit-rule check below.
        if (domainSelectionModel.isIncluded(selectionNode) == InclusionResult.Yes) {
            includeMailboxDatabase(editor, disabledUnchangedOptimizationEditor, componentPath);
        } else {
            Optional<NodeSelection> selectionState = domainSelectionModel.getSelectionState(selectionNode);
            if (selectionState.isPresent()) {
                NodeSelection nodeSelection = selectionState.get();
                Optional<NodeRuleType> ruleType = nodeSelection.getRuleType();
                // A database that is neither included nor explicitly excluded, for example one
                // with no selection state or with an inclusion rule that isn't in effect, gets no
                // component rule at all.
                if (ruleType.isPresent() && ruleType.get().equals(NodeRuleType.Exclusion)) {
                    excludeMailboxDatabase(editor, disabledUnchangedOptimizationEditor, componentPath);
                }
            }
        }
    }

    private void includeMailboxDatabase(LayeredSelectionModelEditor editor, LayeredSelectionModelEditor disabledUnchangedOptimizationEditor, TreePath databaseComponentPath) {
        editor.getLayerEditor(Authority.PrimaryFeature).includeNode(databaseComponentPath);
        // Mirrors the include on the second editor so both selections agree for this component.
        disabledUnchangedOptimizationEditor.getLayerEditor(Authority.PrimaryFeature).includeNode(databaseComponentPath);
    }

    private void excludeMailboxDatabase(LayeredSelectionModelEditor editor, LayeredSelectionModelEditor disabledUnchangedOptimizationEditor, TreePath databaseComponentPath) {
        editor.getLayerEditor(Authority.PrimaryFeature).excludeNode(databaseComponentPath);
        disabledUnchangedOptimizationEditor.getLayerEditor(Authority.PrimaryFeature).excludeNode(databaseComponentPath);
    }
}
