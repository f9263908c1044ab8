/*
 * Reports overlap between a user's file selection and the files that Exchange's VSS writer already
 * covers, so those files can be flagged as better backed up through Exchange. check looks up the
 * writer in the VSS tree and returns at once if it is absent. Otherwise it builds a
 * mailbox-database selection holding only databases without a rule of their own, turns that into a
 * VSS component selection, then into a file selection, and passes that with the target selection
 * and two message keys to the union reporter. Building the VSS selection must come first, because
 * it fills the shared disabledIgnoreLastModifiedSelectionModelEditor that the file conversion then
 * builds and reads.
 */
package com.jalvelio.exchange.selection;

import com.jalvelio.common.StringResource;
import com.jalvelio.common.TreePathFactory;
import com.jalvelio.common.issue.IssueHandler;
import com.jalvelio.common.system.SystemService;
import com.jalvelio.exchange.model.ExchangeMailboxDatabase;
import com.jalvelio.exchange.model.ExchangeModel;
import com.jalvelio.exchange.model.ExchangeServer;
import com.jalvelio.exchange.vss.ExchangeVssToolkit;
import com.jalvelio.selection.Authority;
import com.jalvelio.selection.NodeSelection;
import com.jalvelio.selection.SelectionModel;
import com.jalvelio.selection.SelectionNode;
import com.jalvelio.selection.basic.BasicLayeredSelectionModelEditor;
import com.jalvelio.selection.basic.BasicSelectionModel;
import com.jalvelio.vss.VssFileSpecBackupType;
import com.jalvelio.vss.VssSelectionModelCheck;
import com.jalvelio.vss.VssUnsupportedFeatureException;
import com.jalvelio.vss.model.VssTreeModel;
import com.jalvelio.vss.model.VssTreeWriterModel;
import com.jalvelio.vss.scan.SelectionModelUnions;
import com.jalvelio.vss.selection.EnabledVssSelectionToFileSelection;
import com.jalvelio.vss.selection.VssSelectionToFileSelection;
import com.google.common.collect.Lists;

import java.util.List;
import java.util.Optional;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ExchangeFilesSelectionCheck implements VssSelectionModelCheck {
    private static final Logger LOGGER = LoggerFactory.getLogger(ExchangeFilesSelectionCheck.class);
    private final Optional<ExchangeModel> domainModel;
    private final ExchangeVssToolkit vssToolkit;
    private final SystemService systemService;
    private final TreePathFactory treePathFactory;
    private final StringResource strRes;
    private final SelectionModelUnions unions;
    /**
     * Filled by ExchangeSelectionToVssSelection during createVssSelectionModel, then built and
     * also edited further during createFileSelectionModel, so the two steps depend on running in
     * that order.
     */
    private final BasicLayeredSelectionModelEditor disabledIgnoreLastModifiedSelectionModelEditor = new BasicLayeredSelectionModelEditor();

    /**
     * Message keys passed to reportUnions: the first for single files, the second for folders,
     * matching the item and node keys it takes.
     */
    private static final String itemUnionKey = "exchange.file.0.can.be.backed.up.more.consistently.through.exchange";
    private static final String nodeUnionKey = "exchange.folder.0.can.be.backed.up.more.consistently.through.exchange";

    public ExchangeFilesSelectionCheck(Optional<ExchangeModel> domainModel,
                                       ExchangeVssToolkit vssToolkit,
                                       SystemService systemService,
                                       TreePathFactory treePathFactory,
                                       StringResource strRes,
                                       SelectionModelUnions unions) {
        this.domainModel = domainModel;
        this.vssToolkit = vssToolkit;
        this.systemService = systemService;
        this.treePathFactory = treePathFactory;
        this.strRes = strRes;
        this.unions = unions;
    }

    /**
     * Fixed writer id wrapped in Optional.of, so the get() in check always succeeds.
     */
    public Optional<UUID> getWriterId() {
        return Optional.of(UUID.fromString("4bcd15f7-76fe-1ac4-b72f-46cb1a8e7e98"));
    }

    @Override
    public void check(SelectionModel targetFileSelectionModel, VssTreeModel vssTreeModel, IssueHandler issueHandler) {
        // When the tree has no writer with this id, nothing is reported for this selection.
        Optional<VssTreeWriterModel> domainWriters = vssTreeModel.findWriterById(getWriterId().get());
        if (!domainWriters.isPresent()) {
            return;
        }

        /* vss selection model includes every mailbox database that has no selection rule of its own */
        BasicSelectionModel vssSelectionModel = createVssSelectionModel(vssTreeModel);

        /* convert vss model to file selection model */
        BasicSelectionModel domainFileSelectionModel = createFileSelectionModel(vssTreeModel, vssSelectionModel);

        unions.reportUnions(domainFileSelectionModel, targetFileSelectionModel, itemUnionKey, nodeUnionKey, issueHandler);
    }

    private BasicSelectionModel createVssSelectionModel(VssTreeModel vssTreeModel) {
        BasicLayeredSelectionModelEditor vssSelectionModelEditor = new BasicLayeredSelectionModelEditor();
        ExchangeModel model;
        // With a known domain model, its servers and selection are used. Otherwise servers come
        // from the live tree with an empty selection, so no database has a rule and every one ends
        // up included; for example, three discovered databases give three included nodes.
        if (domainModel.isPresent()) {
            model = createInvertedModel(domainModel.get());
        } else {
            List<ExchangeServer> servers = vssToolkit.getServers(vssTreeModel);
            model = createInvertedModel(new ExchangeModel(null, servers, BasicSelectionModel.EMPTY));
        }
        ExchangeSelectionToVssSelection exchangeSelectionToVssSelection = new ExchangeSelectionToVssSelection(model);
        exchangeSelectionToVssSelection.configure(vssSelectionModelEditor, disabledIgnoreLastModifiedSelectionModelEditor);
        return vssSelectionModelEditor.build();
    }

    private BasicSelectionModel createFileSelectionModel(VssTreeModel vssTreeModel, BasicSelectionModel vssSelectionModel) {
        // The empty issue handler keeps conversion problems from being reported here; the
        // full-backup-required spec type and the three false flags are passed through unchanged.
        VssSelectionToFileSelection vssSelectionToFileSelection = new EnabledVssSelectionToFileSelection(
                vssSelectionModel,
                disabledIgnoreLastModifiedSelectionModelEditor.build(),
                VssFileSpecBackupType.VSS_FSBT_FULL_BACKUP_REQUIRED,
                treePathFactory,
                systemService,
                IssueHandler.empty(),
                strRes,
                false,
                false,
                false);
        BasicLayeredSelectionModelEditor editor = new BasicLayeredSelectionModelEditor();
        try {
            // An unsupported feature is only logged at debug level; the editor is still built from
            // whatever was configured before the exception, so the check goes on with a partial or
            // empty file selection.
            vssSelectionToFileSelection.configure(editor, disabledIgnoreLastModifiedSelectionModelEditor, vssTreeModel);
        } catch (VssUnsupportedFeatureException e) {
            LOGGER.debug("unsupported feature detected during exchange file inclusion check", e);
        }
        return editor.build();
    }

    /**
     * First includes every database on the User layer, then excludes each one with an explicit
     * rule, either inclusion or exclusion. The result has the original host name and servers but a
     * new selection. For example, databases A, B and C, where the user excluded B, give A and C
     * included and B excluded.
     */
    private ExchangeModel createInvertedModel(ExchangeModel model) {
        BasicLayeredSelectionModelEditor editor = new BasicLayeredSelectionModelEditor();
        includeAll(editor, allMailboxDatabases(model));
        excludeAll(editor, anySelectedMailboxDatabases(model));
        return new ExchangeModel(model.getHostName(), model.getServers(), editor.build());
    }

    private Iterable<ExchangeMailboxDatabase> allMailboxDatabases(ExchangeModel model) {
        List<ExchangeMailboxDatabase> list = Lists.newArrayList();
        for (ExchangeServer server : model.getServers()) {
            for (ExchangeMailboxDatabase database : server.getMailboxDatabases()) {
                list.add(database);
            }
        }
        return list;
    }

    /**
     * Collects databases whose own selection node carries a rule; databases that only inherit a
     * state from a parent are not collected.
     */
    private Iterable<ExchangeMailboxDatabase> anySelectedMailboxDatabases(ExchangeModel model) {
        List<ExchangeMailboxDatabase> list = Lists.newArrayList();
        for (ExchangeServer server : model.getServers()) {
            for (ExchangeMailboxDatabase database : server.getMailboxDatabases()) {
                if (hasSelectionRuleApplied(database.getPath().toSelectionNode(), model.getSelectionModel())) {
                    list.add(database);
                }
            }
        }
        return list;
    }

    /**
     * True only when the node has a selection state and that state has a rule type of its own; a
     * missing state or a state without a rule gives false.
     */
    private boolean hasSelectionRuleApplied(SelectionNode databasePath, BasicSelectionModel selectionModel) {
        Optional<NodeSelection> selectionState = selectionModel.getSelectionState(databasePath);
        if (selectionState.isPresent()) {
            NodeSelection nodeSelection = selectionState.get();
            if (nodeSelection.getRuleType().isPresent()) {
                return true;
            }
        }
        return false;
    }

    private void includeAll(BasicLayeredSelectionModelEditor editor, Iterable<ExchangeMailboxDatabase> databases) {
        for (ExchangeMailboxDatabase database : databases) {
            editor.getLayerEditor(Authority.User).includeNode(database.getPath().getTreePath());
        }
    }

    private void excludeAll(BasicLayeredSelectionModelEditor editor, Iterable<ExchangeMailboxDatabase> databases) {
        for (ExchangeMailboxDatabase database : databases) {
            editor.getLayerEditor(Authority.User).excludeNode(database.getPath().getTreePath());
        }
    }
}
