/*
 * Mutable builder that holds the current server list and a layered selection editor, and turns
 * them into an ExchangeModel. include, exclude, remove and clear edit the User layer at a path's
 * tree node, while includeAll puts the root path into a layer chosen by the caller. update merges
 * a freshly discovered server list into the current one using the selection built at that moment.
 * Servers or databases that vanished but remain selected therefore stay visible with OFFLINE
 * errors. The forget methods drop entries outright, and copy produces a second editor.
 */
package com.jalvelio.exchange.model;

import com.jalvelio.common.TreePath;
import com.jalvelio.common.system.SystemService;
import com.jalvelio.common.vss.VssModelEditor;
import com.jalvelio.selection.Authority;
import com.jalvelio.selection.SelectionModel;
import com.jalvelio.selection.basic.BasicLayeredSelectionModelEditor;
import com.jalvelio.selection.basic.BasicSelectionModel;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;
import java.util.stream.Collectors;

public class ExchangeModelEditor implements VssModelEditor {

    /**
     * Replaced wholesale by update and forget, which always store an immutable list; the first
     * constructor starts with a mutable empty list.
     */
    private List<ExchangeServer> servers;
    private final BasicLayeredSelectionModelEditor modelEditor;
    private final SystemService systemService;
    private final TreePath rootPath;

    public ExchangeModelEditor(SystemService systemService, TreePath rootPath) {
        this.systemService = systemService;
        this.rootPath = rootPath;
        servers = Lists.newArrayList();
        modelEditor = new BasicLayeredSelectionModelEditor();
    }

    public ExchangeModelEditor(SystemService systemService, TreePath rootPath, List<ExchangeServer> servers, BasicLayeredSelectionModelEditor modelEditor) {
        this.systemService = systemService;
        this.rootPath = rootPath;
        // Copied, so later changes to the caller's list are not seen by the editor.
        this.servers = ImmutableList.copyOf(servers);
        this.modelEditor = modelEditor;
    }

    public ExchangeModelEditor copy() {
        // The server list is copied and the selection editor duplicated through its own copy
        // method.
        return new ExchangeModelEditor(systemService, rootPath, ImmutableList.copyOf(servers), modelEditor.copy());
    }

    @Override
    public ExchangeModel build() {
        // The host name is read from the system service on every build rather than stored.
        String hostName = systemService.getShortHostName();
        return new ExchangeModel(hostName, ImmutableList.copyOf(servers), modelEditor.build());
    }

    public void includeAll(Authority authority) {
        modelEditor.getLayerEditor(authority).includeNode(rootPath);
    }

    /**
     * Builds a fresh selection model on each call just to check it for inclusion roots.
     */
    public boolean hasSelection() {
        return modelEditor.build().hasInclusionRoots();
    }

    public void include(ExchangePath path) {
        modelEditor.getLayerEditor(Authority.User).includeNode(path.getTreePath());
    }

    public void exclude(ExchangePath path) {
        modelEditor.getLayerEditor(Authority.User).excludeNode(path.getTreePath());
    }

    public void remove(ExchangePath path) {
        modelEditor.getLayerEditor(Authority.User).removeNode(path.getTreePath());
    }

    public void clear(ExchangePath path) {
        modelEditor.getLayerEditor(Authority.User).clearNode(path.getTreePath());
    }

    public List<ExchangeServer> getServers() {
        return servers;
    }

    public void update(List<ExchangeServer> servers) {
        // The selection is built before merging, and its state decides which missing servers and
        // databases survive.
        this.servers = mergeServers(this.servers, Lists.newArrayList(servers), modelEditor.build());
    }

    private List<ExchangeServer> mergeServers(List<ExchangeServer> oldServers, List<ExchangeServer> newServers, SelectionModel selectionModel) {
        final ImmutableList.Builder<ExchangeServer> builder = ImmutableList.builder();
        // Collectors.toMap throws IllegalStateException if two servers in either list share a
        // path.
        final Map<ExchangeServerPath, ExchangeServer> oldServerPathMap = oldServers.stream().collect(Collectors.toMap(ExchangeServer::getPath, Function.identity()));
        final Map<ExchangeServerPath, ExchangeServer> newServerPathMap = newServers.stream().collect(Collectors.toMap(ExchangeServer::getPath, Function.identity()));

        // Each known server is merged with its rediscovered counterpart, or with empty if it
        // vanished, and ExchangeServer.merge decides whether it stays. Output order follows the
        // map's iteration, not the input list.
        for (Map.Entry<ExchangeServerPath, ExchangeServer> entry : oldServerPathMap.entrySet()) {
            ExchangeServerPath serverPath = entry.getKey();
            ExchangeServer oldServer = entry.getValue();
            Optional<ExchangeServer> newServer = Optional.ofNullable(newServerPathMap.get(serverPath));
            oldServer.merge(selectionModel, newServer).ifPresent(builder::add);
        }
        // Servers seen for the first time are added unchanged.
        for (ExchangeServerPath serverPath : Sets.difference(newServerPathMap.keySet(), oldServerPathMap.keySet())) {
            builder.add(newServerPathMap.get(serverPath));
        }

        return builder.build();
    }

    /**
     * Dispatches on the runtime path type; each visit calls the overload matching its parameter's
     * static type, not this method again.
     */
    public void forget(ExchangePath path) {
        path.accept(new ExchangePathVisitor() {
            @Override
            public void visit(ExchangeServerPath path) {
                forget(path);
            }

            @Override
            public void visit(ExchangeMailboxDatabasePath path) {
                forget(path);
            }
        });
    }

    /**
     * Removes the server with this path together with all its databases, regardless of selection.
     */
    public void forget(ExchangeServerPath path) {
        final ImmutableList.Builder<ExchangeServer> builder = ImmutableList.builder();
        for (ExchangeServer server : servers) {
            if (!server.getPath().equals(path))
                builder.add(server);
        }
        servers = builder.build();
    }

    /**
     * Each server drops the database if it holds it; a server left with no databases is removed
     * unless its node carries its own Inclusion rule.
     */
    public void forget(ExchangeMailboxDatabasePath path) {
        final ImmutableList.Builder<ExchangeServer> builder = ImmutableList.builder();
        BasicSelectionModel selectionModel = modelEditor.build();
        for (ExchangeServer server : servers) {
            server.forget(selectionModel, path).ifPresent(builder::add);
        }
        servers = builder.build();
    }
}
