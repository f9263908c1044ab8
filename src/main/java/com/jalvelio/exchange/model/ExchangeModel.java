/*
 * Immutable snapshot of a host's Exchange servers and their selection model, produced by
 * ExchangeModelEditor.build. Queries find servers and databases by path. filter and transform
 * rebuild the server list into a new model that keeps the same host name and selection model. A
 * null selection model is read as BasicSelectionModel.EMPTY.
 */
package com.jalvelio.exchange.model;

import com.jalvelio.common.vss.VssModel;
import com.jalvelio.selection.basic.BasicSelectionModel;
import com.google.common.collect.ImmutableList;

import java.util.Optional;
import java.util.function.Predicate;

public class ExchangeModel implements VssModel {

    private final String hostName;
    private final Iterable<ExchangeServer> servers;
    private final BasicSelectionModel selectionModel;

    public ExchangeModel(String hostName, Iterable<ExchangeServer> servers, BasicSelectionModel selectionModel) {
        this.hostName = hostName;
        this.servers = servers;
        this.selectionModel = selectionModel;
    }

    public String getHostName() {
        return hostName;
    }

    public Iterable<ExchangeServer> getServers() {
        return servers;
    }

    ExchangeModel servers(Iterable<ExchangeServer> servers) {
        return new ExchangeModel(hostName, servers, selectionModel);
    }

    /**
     * Empty means the selection model reports no inclusion roots.
     */
    public boolean isSelectionEmpty() {
        return !getSelectionModel().hasInclusionRoots();
    }

    public BasicSelectionModel getSelectionModel() {
        if (selectionModel == null)
            return BasicSelectionModel.EMPTY;
        else
            return selectionModel;
    }

    public Optional<ExchangeServer> findForPath(ExchangeServerPath serverPath) {
        for (ExchangeServer server : servers) {
            if (server.getPath().equals(serverPath))
                return Optional.of(server);
        }
        return Optional.empty();
    }

    /**
     * Returns the lookup result of the first server whose path is an ancestor of the database
     * path, even when that server lacks the database; later servers are not searched.
     */
    public Optional<ExchangeMailboxDatabase> findForPath(ExchangeMailboxDatabasePath databasePath) {
        for (ExchangeServer server : servers) {
            if (server.getPath().isAncestorOf(databasePath))
                return server.findByPath(databasePath);
        }
        return Optional.empty();
    }

    /**
     * Keeps databases whose node has any selection state; servers left with no databases drop out
     * through ExchangeServer.filter.
     */
    public ExchangeModel filterSelected() {
        return filter(database -> database.hasSelection(getSelectionModel()));
    }

    /**
     * Keeps only databases with no error set; servers left with no databases drop out.
     */
    public ExchangeModel filterErrors() {
        return filter(database -> !database.getError().isPresent());
    }

    public ExchangeModel filter(Predicate<ExchangeMailboxDatabase> predicate) {
        final ImmutableList.Builder<ExchangeServer> builder = ImmutableList.builder();
        for (ExchangeServer server : servers)
            server.filter(predicate).ifPresent(builder::add);
        return servers(builder.build());
    }

    /**
     * Unlike filter, every server is kept; each one is passed through ExchangeServer.transform.
     */
    public ExchangeModel transform(ExchangeEntityTransform transform) {
        final ImmutableList.Builder<ExchangeServer> builder = ImmutableList.builder();
        for (ExchangeServer server : servers)
            builder.add(server.transform(transform));
        return servers(builder.build());
    }
}
