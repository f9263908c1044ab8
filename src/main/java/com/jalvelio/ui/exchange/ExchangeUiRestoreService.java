/*
 * Builds the Exchange restore tree from a backup. getBackupModel keeps only the mailbox databases
 * that the backup's own selection marks as included and turns them into one UI server. It also
 * stores the layered selection editor that it handed to the server's selection state model.
 * getSelectionModel and anyRestorableDatabaseSelected later build a selection from that stored
 * editor, so getBackupModel must run first. Backups with more than one restorable server are
 * rejected.
 */
package com.jalvelio.ui.exchange;

import com.jalvelio.common.TreePath;
import com.jalvelio.common.TreePathFactory;
import com.jalvelio.dto.exchange.ExchangeMailboxDatabase;
import com.jalvelio.dto.exchange.ExchangeServer;
import com.jalvelio.dto.exchange.ExchangeTransferModel;
import com.jalvelio.dto.tasks.BackupInfo;
import com.jalvelio.dto.web.BackupInfoExtended;
import com.jalvelio.selection.InclusionResult;
import com.jalvelio.selection.SelectionNode;
import com.jalvelio.selection.basic.BasicLayeredSelectionModelEditor;
import com.jalvelio.selection.basic.BasicSelectionModel;
import com.jalvelio.ui.model.FullSystemBackupModel;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;

import java.util.List;
import java.util.Optional;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
class ExchangeUiRestoreService {
    private final TreePathFactory treePathFactory;
    private final ExchangeUiModelIO exchangeUiModelIO;
    private final ExchangeTreePathUtil treePathUtil;

    /**
     * Replaced on each getBackupModel call and null before the first one, so getSelectionModel
     * depends on that call having happened.
     */
    private BasicLayeredSelectionModelEditor editor;

    @Autowired
    ExchangeUiRestoreService(TreePathFactory treePathFactory, ExchangeUiModelIO exchangeUiModelIO, ExchangeTreePathUtil treePathUtil) {
        this.treePathFactory = treePathFactory;
        this.exchangeUiModelIO = exchangeUiModelIO;
        this.treePathUtil = treePathUtil;
    }

    public Optional<ExchangeUiServer> getBackupModel(BackupInfo backupInfo, BackupInfoExtended dataModel) {
        // The editor is reset even when there is no Exchange data, so a selection built afterwards
        // comes from a fresh editor rather than the previous backup's.
        if(!dataModel.getExchange().isPresent()) {
            editor = new BasicLayeredSelectionModelEditor();
            return Optional.empty();
        }

        ExchangeTransferModel transferModel = dataModel.getExchange().get();
        TreePath emptyPath = treePathFactory.create();
        BasicLayeredSelectionModelEditor editor = new BasicLayeredSelectionModelEditor();
        ExchangeUiSelectionStateModel stateModel = new ExchangeUiSelectionStateModel(FullSystemBackupModel.empty(), emptyPath);
        stateModel.setEditor(editor);
        Iterable<ExchangeServer> servers = transferModel.getServers();
        BasicSelectionModel restorableSelection = exchangeUiModelIO.getBasicSelectionModel(transferModel);
        List<ExchangeUiServer> restorableServers = exchangeUiModelIO.loadSortedServers(stateModel, getRestorableServers(servers, restorableSelection), backupInfo.isReadOnly());
        // The field is assigned only after this check passes, so a backup that fails it leaves the
        // previous editor in place.
        Preconditions.checkState(restorableServers.size() <= 1, "multiple exchange servers unsupported");
        this.editor = editor;

        // With at most one element, findAny returns that server, or empty when no server had a
        // restorable database.
        return restorableServers.stream().findAny();
    }

    /**
     * Each server is rebuilt with only its restorable databases, keeping its name and error; a
     * server left with none is dropped. Example: three databases answering Yes, No, Yes give a
     * server with two databases.
     */
    private List<ExchangeServer> getRestorableServers(Iterable<ExchangeServer> exchangeServers, BasicSelectionModel restorableSelection) {
        List<ExchangeServer> servers = Lists.newArrayList();
        for(ExchangeServer server : exchangeServers) {
            List<ExchangeMailboxDatabase> databases = getRestorableDatabases(server, restorableSelection);

            if(!databases.isEmpty()) {
                servers.add(new ExchangeServer(server.getName(), databases, server.getError()));
            }
        }
        return servers;
    }

    private List<ExchangeMailboxDatabase> getRestorableDatabases(ExchangeServer server, BasicSelectionModel restorableSelection) {
        List<ExchangeMailboxDatabase> databases = Lists.newArrayList();
        for(ExchangeMailboxDatabase database : server.getMailboxDatabases()) {
            TreePath path = treePathUtil.getExchangeMailboxDatabasePath(server.getName(), database.getId());

            // Yes adds the database and then falls through to the continue under No; Maybe aborts
            // the whole load with an exception.
            switch (restorableSelection.isIncluded(new SelectionNode(path))) {
                case Yes:
                    databases.add(database);
                case No:
                    continue;
                case Maybe:
                    throw new UnsupportedOperationException("table restore for exchange database not supported");
            }
        }
        return databases;
    }

    /**
     * Databases carrying an error are skipped, and only a Yes counts, so Maybe does not; a server
     * with no children gives false.
     */
    public boolean anyRestorableDatabaseSelected(ExchangeUiServer server) {
        BasicSelectionModel selectionModel = getSelectionModel();
        for(ExchangeUiMailboxDatabase database : server.getChildren()) {
            if(database.getError().isPresent()) {
                continue;
            }

            if(selectionModel.isIncluded(new SelectionNode(database.getPath())) == InclusionResult.Yes) {
                return true;
            }
        }
        return false;
    }

    /**
     * Builds from the current editor on each call instead of caching, so the result reflects edits
     * made since the last call.
     */
    public BasicSelectionModel getSelectionModel() {
        return editor.build();
    }
}
