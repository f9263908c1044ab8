/*
 * Turns backend transfer objects into the Exchange UI tree model. It reads a transfer model's
 * selection into a BasicSelectionModel and builds ExchangeUiServer entries with their
 * ExchangeUiMailboxDatabase children. Paths come from ExchangeTreePathUtil using server names and
 * database ids, and backend error enums are mapped to the UI error enums. The servers and their
 * children are sorted before they are returned, and every entry built shares the given state model
 * and the injected image component.
 */
package com.jalvelio.ui.exchange;

import com.jalvelio.common.TreePath;
import com.jalvelio.common.TreePathFactory;
import com.jalvelio.dto.exchange.ExchangeMailboxDatabase;
import com.jalvelio.dto.exchange.ExchangeServer;
import com.jalvelio.dto.exchange.ExchangeTransferModel;
import com.jalvelio.selection.Authority;
import com.jalvelio.selection.SelectionIO;
import com.jalvelio.selection.basic.BasicLayeredSelectionModelEditor;
import com.jalvelio.selection.basic.BasicSelectionModel;
import com.google.common.collect.Lists;

import java.util.Comparator;
import java.util.List;
import java.util.Optional;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class ExchangeUiModelIO {
    private final TreePathFactory treePathFactory;
    private final ExchangeTreePathUtil treePathUtil;
    private final ExchangeUiImages images;

    @Autowired
    ExchangeUiModelIO(TreePathFactory treePathFactory, ExchangeTreePathUtil treePathUtil, ExchangeUiImages images) {
        this.treePathFactory = treePathFactory;
        this.treePathUtil = treePathUtil;
        this.images = images;
    }

    public boolean isEmpty(ExchangeTransferModel transferModel) {
        // True when the selection loaded from the transfer model reports no inclusion roots.
        return !getBasicSelectionModel(transferModel).hasInclusionRoots();
    }

    public BasicSelectionModel getBasicSelectionModel(ExchangeTransferModel transferModel) {
        BasicLayeredSelectionModelEditor editor = new BasicLayeredSelectionModelEditor();
        TreePath emptyPath = treePathFactory.create();
        // The selection is loaded into a fresh layered editor under an empty root path with User
        // authority, so every call builds a new model.
        SelectionIO.load(transferModel.getSelectionModel(), emptyPath, editor, Authority.User);
        return editor.build();
    }

    public List<ExchangeUiServer> loadSortedServers(
            ExchangeUiSelectionStateModel stateModel,
            Iterable<ExchangeServer> servers,
            boolean readOnly) {
        List<ExchangeUiServer> list = Lists.newArrayList();

        for (ExchangeServer server: servers) {
            // A server's database entries are built first, since the server constructor receives
            // the finished list.
            TreePath path = treePathUtil.getExchangeServerPath(server.getName());
            List<ExchangeUiMailboxDatabase> databases = Lists.newArrayList();
            for (ExchangeMailboxDatabase database: server.getMailboxDatabases()) {
                databases.add(loadMailboxDatabase(server, database, stateModel));
            }
            list.add(new ExchangeUiServer(path, stateModel, images, databases, readOnly, translateServerError(server.getError())));
        }
        // Sorting runs only after all servers are built, so input order does not matter: servers
        // named B and A come back as A, B.
        sortServers(list);
        return list;
    }

    private ExchangeUiMailboxDatabase loadMailboxDatabase(
            ExchangeServer server,
            ExchangeMailboxDatabase database,
            ExchangeUiSelectionStateModel stateModel) {
        TreePath path = treePathUtil.getExchangeMailboxDatabasePath(server.getName(), database.getId());
        return new ExchangeUiMailboxDatabase(path, database.getCaption(), database.isActive(), stateModel, images, translateDatabaseError(database.getError()));
    }

    private void sortServers(List<ExchangeUiServer> servers) {
        servers.sort(Comparator.comparing(ExchangeUiServer::getName));
        for (ExchangeUiServer server: servers) {
            // Each server's children are sorted in place, by caption, in the list that
            // getChildren() returns.
            server.getChildren().sort(Comparator.comparing(ExchangeUiMailboxDatabase::getCaption));
        }
    }

    private Optional<ExchangeUiServer.Error> translateServerError(Optional<ExchangeServer.Error> error) {
        if (error.isPresent()) {
            // Only OFFLINE keeps its meaning; any other backend server error becomes UNKNOWN, and
            // an empty input stays empty.
            switch (error.get()) {
                case OFFLINE:
                    return Optional.of(ExchangeUiServer.Error.OFFLINE);
                default:
                    return Optional.of(ExchangeUiServer.Error.UNKNOWN);
            }
        }
        return Optional.empty();
    }

    private Optional<ExchangeUiMailboxDatabase.Error> translateDatabaseError(Optional<ExchangeMailboxDatabase.Error> error) {
        if (error.isPresent()) {
            // OFFLINE and BACKUP_FAILED map one to one; any other database error becomes UNKNOWN,
            // and an empty input stays empty.
            switch (error.get()) {
                case OFFLINE:
                    return Optional.of(ExchangeUiMailboxDatabase.Error.OFFLINE);
                case BACKUP_FAILED:
                    return Optional.of(ExchangeUiMailboxDatabase.Error.BACKUP_FAILED);
                default:
                    return Optional.of(ExchangeUiMailboxDatabase.Error.UNKNOWN);
            }
        }
        return Optional.empty();
    }
}
