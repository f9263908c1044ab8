/*
 * Merges a freshly discovered list of SQL servers into the current list in place, level by level.
 * Servers, then each server's instances, then each instance's databases are matched
 * case-insensitively by name. Matches clear their error. Missing entries that still have selection
 * state are kept and marked offline, other missing entries are removed, and new entries are
 * appended. Selection queries on the injected model decide what is kept, and duplicate names in
 * the new data fail with IllegalStateException.
 */
package com.jalvelio.sql;

import com.jalvelio.common.TreePath;
import com.jalvelio.selection.NodeRuleType;
import com.jalvelio.selection.NodeSelection;
import com.jalvelio.selection.SelectionNode;
import com.jalvelio.selection.basic.BasicSelectionModel;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;

import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

public class SqlServerUpdateCommand {
    private final SqlPathSupport sqlPathSupport;
    /**
     * update mutates this list, so the caller sees the merged result through the same list it
     * passed in.
     */
    private final List<Server> servers;
    private final BasicSelectionModel selectionModel;

    public SqlServerUpdateCommand(SqlPathSupport sqlPathSupport, List<Server> servers,
            BasicSelectionModel selectionModel) {
        this.sqlPathSupport = sqlPathSupport;
        this.servers = servers;
        this.selectionModel = selectionModel;
    }

    public void update(List<Server> newServers) {
        List<Server> matchingNewServer;
        List<Server> removedServers = Lists.newArrayList();
        for (Server currentServer : this.servers) {
            // The match ignores case, so "SRV" and "srv" are the same server. The current object
            // is kept, and only the new server's instances are merged into it.
            matchingNewServer = newServers.stream().filter(s -> currentServer.getName().equalsIgnoreCase(s.getName()))
                    .collect(Collectors.toList());
            if (!matchingNewServer.isEmpty()) {
                // Two new entries matching one current name, such as "srv" and "SRV", throw
                // IllegalStateException; changes already made for earlier servers stay applied.
                Preconditions.checkState(matchingNewServer.size() == 1, "duplicate sql server entries");
                this.updateInstances(currentServer, Optional.of(matchingNewServer.get(0)));
                currentServer.setError(Optional.empty());
                continue;
            }
            // A vanished server is kept only while it has selection state. Its instances are then
            // merged against an empty list, so each one is kept or dropped by its own selection.
            if (this.hasSelection(currentServer)) {
                this.updateInstances(currentServer, Optional.empty());
                currentServer.setError(Optional.of(Server.Error.OFFLINE));
                continue;
            }
            // Removal is deferred until after the loop because removing from the list being
            // iterated would throw ConcurrentModificationException.
            removedServers.add(currentServer);
        }
        // New servers are appended after the loop, so they are not themselves merged against the
        // new list.
        List<Server> notInCurrentServers = newServers.stream()
                .filter(s -> !this.servers.stream().anyMatch(c -> c.getName().equalsIgnoreCase(s.getName())))
                .collect(Collectors.toList());
        this.servers.addAll(notInCurrentServers);
        this.servers.removeAll(removedServers);
    }

    public boolean serverHasSelection(TreePath path) {
        // Selection paths have one element for a server, two for an instance and three for a
        // database; a wrong count throws IllegalArgumentException.
        Preconditions.checkArgument(path.getElementCount() == 1);
        return this.selectionModel.getSelectionState(new SelectionNode(path)).isPresent();
    }

    public boolean instanceHasSelection(TreePath path) {
        Preconditions.checkArgument(path.getElementCount() == 2);
        return this.selectionModel.getSelectionState(new SelectionNode(path)).isPresent();
    }

    /**
     * True only when the instance's selection state has a rule type of Inclusion. No state, no
     * rule type or an Exclusion rule all give false.
     */
    boolean instanceDirectlyIncluded(TreePath path) {
        Preconditions.checkArgument(path.getElementCount() == 2);
        Optional<NodeSelection> selectionState = this.selectionModel.getSelectionState(new SelectionNode(path));
        if (selectionState.isPresent()) {
            NodeSelection nodeState = selectionState.get();
            if (nodeState.getRuleType().isPresent() && nodeState.getRuleType().get() == NodeRuleType.Inclusion) {
                return true;
            }
        }
        return false;
    }

    public boolean databaseHasSelection(TreePath path) {
        Preconditions.checkArgument(path.getElementCount() == 3);
        return this.selectionModel.getSelectionState(new SelectionNode(path)).isPresent();
    }

    boolean hasSelection(Server server) {
        return this.serverHasSelection(this.sqlPathSupport.getSqlServerPath(server));
    }

    boolean hasSelection(Server server, Instance instance) {
        return this.instanceHasSelection(this.sqlPathSupport.getSqlInstancePath(server, instance));
    }

    boolean hasSelection(Server server, Instance instance, Database database) {
        return this.databaseHasSelection(this.sqlPathSupport.getSqlDatabasePath(server, instance, database));
    }

    void updateInstances(Server currentServer, Optional<Server> matchingNewServer) {
        List<Instance> matchingNewInstance;
        List<Instance> removedInstances = Lists.newArrayList();
        List<Instance> currentInstances = currentServer.getInstances();
        List<Instance> newInstances = matchingNewServer.orElse(new Server()).getInstances();
        for (Instance currentInstance : currentInstances) {
            matchingNewInstance = newInstances.stream()
                    .filter(i -> currentInstance.getName().equalsIgnoreCase(i.getName()))
                    .collect(Collectors.toList());
            if (!matchingNewInstance.isEmpty()) {
                Preconditions.checkState(matchingNewInstance.size() == 1, "duplicate sql instance entries");
                // The direct-inclusion flag lets updateDatabases keep each missing database of an
                // explicitly included instance.
                this.updateDatabases(currentServer, currentInstance, Optional.of(matchingNewInstance.get(0)),
                        this.instanceDirectlyIncluded(
                                this.sqlPathSupport.getSqlInstancePath(currentServer, currentInstance)));
                currentInstance.setError(Optional.empty());
                continue;
            }
            // As with servers, a missing instance survives only with selection state, and it is
            // marked OFFLINE after its databases are merged against an empty list.
            if (this.hasSelection(currentServer, currentInstance)) {
                this.updateDatabases(currentServer, currentInstance, Optional.empty(),
                        this.instanceDirectlyIncluded(
                                this.sqlPathSupport.getSqlInstancePath(currentServer, currentInstance)));
                currentInstance.setError(Optional.of(Instance.Error.OFFLINE));
                continue;
            }
            removedInstances.add(currentInstance);
        }
        List<Instance> notInCurrentInstances = newInstances.stream()
                .filter(i -> !currentInstances.stream().anyMatch(c -> c.getName().equalsIgnoreCase(i.getName())))
                .collect(Collectors.toList());
        // The filter compares against currentInstances before removals are applied. This does no
        // harm, because removed instances have no counterpart in the new list.
        currentInstances.addAll(notInCurrentInstances);
        currentInstances.removeAll(removedInstances);
    }

    void updateDatabases(Server currentServer, Instance currentInstance, Optional<Instance> matchingNewInstance,
            boolean parentDirectlyIncluded) {
        List<Database> removedDatabases = Lists.newArrayList();
        List<Database> currentDatabases = currentInstance.getDatabases();
        // Without a matching new instance, every current database counts as missing.
        List<Database> newDatabases = matchingNewInstance.isPresent() ? matchingNewInstance.get().getDatabases()
                : Collections.emptyList();
        for (Database currentDatabase : currentDatabases) {
            List<Database> matchingNewDatabase = newDatabases.stream()
                    .filter(d -> currentDatabase.getName().equalsIgnoreCase(d.getName()))
                    .collect(Collectors.toList());
            if (!matchingNewDatabase.isEmpty()) {
                Preconditions.checkState(matchingNewDatabase.size() == 1, "duplicate sql database entries");
                currentDatabase.setError(Optional.empty());
                continue;
            }
            // Missing databases are kept as offline while they or their instance are still selected.
            if (!parentDirectlyIncluded
                    && !this.hasSelection(currentServer, currentInstance, currentDatabase)) {
                removedDatabases.add(currentDatabase);
                continue;
            }
            // For example, if the instance is directly included and "sales" is absent from the new
            // data, "sales" stays and is marked OFFLINE. With no direct inclusion and no selection
            // state on "sales", it is removed instead.
            currentDatabase.setError(Optional.of(Database.Error.OFFLINE));
        }
        List<Database> notInCurrentDatabases = newDatabases.stream()
                .filter(d -> !currentDatabases.stream().anyMatch(c -> c.getName().equalsIgnoreCase(d.getName())))
                .collect(Collectors.toList());
        // New databases are appended before removals are applied, and the removal list holds only
        // current entries.
        currentDatabases.addAll(notInCurrentDatabases);
        currentDatabases.removeAll(removedDatabases);
    }
}
