/*
 * Immutable value for one Exchange server: its path, its mailbox databases and an optional OFFLINE
 * error. The constructor checks that every database lies under the server's path, and
 * mailboxDatabases repeats that check. The package-level filter and transform rebuild the database
 * list for ExchangeModel. merge reconciles this server with a rediscovered copy using the
 * selection model, marking entries that vanished but are still selected as OFFLINE. A direct
 * Inclusion rule on the server node makes it keep all its old databases, flagged OFFLINE, when
 * they disappear.
 */
package com.jalvelio.exchange.model;

import com.jalvelio.selection.NodeRuleType;
import com.jalvelio.selection.NodeSelection;
import com.jalvelio.selection.SelectionModel;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Sets;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;

public class ExchangeServer {

    public enum Error {
        OFFLINE
    }

    private final ExchangeServerPath path;
    private final List<ExchangeMailboxDatabase> mailboxDatabases;
    private final Optional<Error> error;

    public ExchangeServer(@Nonnull ExchangeServerPath path, @Nonnull List<ExchangeMailboxDatabase> mailboxDatabases,
                   @Nonnull Optional<Error> error) {
        // Throws IllegalStateException through checkState when any database lies outside the
        // server's subtree; the list is stored as given.
        for (ExchangeMailboxDatabase database : mailboxDatabases)
            Preconditions.checkState(path.isAncestorOf(database.getPath()), "invalid mailbox database");
        this.path = path;
        this.mailboxDatabases = mailboxDatabases;
        this.error = error;
    }

    public String getName() {
        return path.getName();
    }

    public ExchangeServerPath getPath() {
        return path;
    }

    public int getMailboxDatabaseCount() {
        return mailboxDatabases.size();
    }

    public Iterable<ExchangeMailboxDatabase> getMailboxDatabases() {
        return mailboxDatabases;
    }

    public ExchangeServer mailboxDatabases(@Nonnull List<ExchangeMailboxDatabase> mailboxDatabases) {
        for (ExchangeMailboxDatabase database : mailboxDatabases)
            Preconditions.checkState(path.isAncestorOf(database.getPath()), "invalid mailbox database");
        return new ExchangeServer(path, mailboxDatabases, error);
    }

    /**
     * Linear scan by path equality; throws IllegalStateException if more than one database shares
     * the path.
     */
    public Optional<ExchangeMailboxDatabase> findByPath(ExchangeMailboxDatabasePath databasePath) {
        List<ExchangeMailboxDatabase> list = mailboxDatabases.stream().filter(database -> database.getPath().equals(databasePath)).collect(Collectors.toList());
        if (list.isEmpty())
            return Optional.empty();

        Preconditions.checkState(list.size() == 1, "duplicate exchange mailbox database entries");

        return Optional.of(list.get(0));
    }

    public Optional<ExchangeServer.Error> getError() {
        return error;
    }

    public ExchangeServer error(Optional<Error> error) {
        return new ExchangeServer(path, mailboxDatabases, error);
    }

    /**
     * A server that does not hold the database is returned unchanged. Otherwise the server is kept
     * while it still has databases or carries an explicit Inclusion rule of its own, else the
     * result is empty.
     */
    public Optional<ExchangeServer> forget(SelectionModel selectionModel, ExchangeMailboxDatabasePath databasePath) {
        final List<ExchangeMailboxDatabase> databases = mailboxDatabases.stream().filter(db -> !db.getPath().equals(databasePath)).collect(Collectors.toList());
        // Equal sizes mean no database matched, so nothing is rebuilt.
        if (databases.size() == mailboxDatabases.size())
            return Optional.of(this);
        final ExchangeServer server = mailboxDatabases(databases);
        // Example: a server whose only database is D, forgetting D, gets an empty list. It is
        // dropped unless its node has its own Inclusion rule, in which case it stays with zero
        // databases.
        return databases.isEmpty() && !directlyIncluded(selectionModel) ? Optional.empty() : Optional.of(server);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        final ExchangeServer that = (ExchangeServer)o;

        if (!path.equals(that.path)) return false;
        if (!mailboxDatabases.equals(that.mailboxDatabases)) return false;
        return error.equals(that.error);
    }

    @Override
    public int hashCode() {
        int result = path.hashCode();
        result = 31 * result + mailboxDatabases.hashCode();
        result = 31 * result + error.hashCode();
        return result;
    }

    /**
     * True when the selection model has any state for the server node, whatever its rule type.
     */
    private boolean hasSelection(SelectionModel selectionModel) {
        return selectionModel.getSelectionState(path.toSelectionNode()).isPresent();
    }

    /**
     * Narrower than hasSelection: it requires a state whose rule type is present and equal to
     * Inclusion.
     */
    private boolean directlyIncluded(SelectionModel selectionModel) {
        Optional<NodeSelection> selectionState = selectionModel.getSelectionState(path.toSelectionNode());
        if (selectionState.isPresent()) {
            NodeSelection nodeState = selectionState.get();
            return nodeState.getRuleType().isPresent() && nodeState.getRuleType().get() == NodeRuleType.Inclusion;
        } else {
            return false;
        }
    }

    /**
     * Returns empty when no database passes, so servers whose databases are all filtered out,
     * including servers that had none, disappear from the model.
     */
    Optional<ExchangeServer> filter(Predicate<ExchangeMailboxDatabase> predicate) {
        final ImmutableList.Builder<ExchangeMailboxDatabase> builder = ImmutableList.builder();
        mailboxDatabases.stream()
            .filter(predicate::test)
            .forEach(builder::add);
        final ImmutableList<ExchangeMailboxDatabase> databases = builder.build();
        return databases.isEmpty() ? Optional.empty() : Optional.of(mailboxDatabases(databases));
    }

    /**
     * Databases are transformed first, and the server rebuilt with them is then passed to the
     * server overload, so the server transform sees the new databases. The rebuild re-checks
     * paths, so a database moved outside the server's subtree throws.
     */
    ExchangeServer transform(ExchangeEntityTransform transform) {
        final ImmutableList.Builder<ExchangeMailboxDatabase> builder = ImmutableList.builder();
        mailboxDatabases.stream()
            .map(transform::apply)
            .forEach(builder::add);
        return transform.apply(mailboxDatabases(builder.build()));
    }

    /**
     * Four cases in order. If the server was rediscovered, it merges with the new copy using its
     * own inclusion flag. If it is gone but directly Included, it and all its databases are
     * flagged OFFLINE. If it is gone with some other selection state, only databases kept by their
     * own merge survive, and the server becomes OFFLINE. Otherwise it is dropped.
     */
    public Optional<ExchangeServer> merge(SelectionModel selectionModel, Optional<ExchangeServer> server) {
        if (server.isPresent())
            return Optional.of(merge(selectionModel, server, directlyIncluded(selectionModel)));
        else if (directlyIncluded(selectionModel))
            return Optional.of(error(Optional.of(Error.OFFLINE)).mailboxDatabases(ImmutableList.copyOf(mailboxDatabases.stream().map(db -> db.error(Optional.of(ExchangeMailboxDatabase.Error.OFFLINE))).collect(Collectors.toList()))));
        else if (hasSelection(selectionModel))
            return Optional.of(merge(selectionModel, Optional.empty(), false));
        else
            return Optional.empty();
    }

    /**
     * Example: old databases A and B, new copy reports A and C. The result is the new A with its
     * error cleared, plus C, plus B marked OFFLINE if the server is directly included or B's node
     * has a selection state; the server error is cleared. toMap throws IllegalStateException on a
     * duplicate path in either list.
     */
    ExchangeServer merge(SelectionModel selectionModel, Optional<ExchangeServer> server, boolean serverDirectlyIncluded) {
        final ImmutableList.Builder<ExchangeMailboxDatabase> builder = ImmutableList.builder();
        final Map<ExchangeMailboxDatabasePath, ExchangeMailboxDatabase> oldDatabasePathMap = mailboxDatabases.stream().collect(Collectors.toMap(ExchangeMailboxDatabase::getPath, Function.identity()));
        final Map<ExchangeMailboxDatabasePath, ExchangeMailboxDatabase> newDatabasePathMap = server.isPresent() ? server.get().mailboxDatabases.stream().collect(Collectors.toMap(ExchangeMailboxDatabase::getPath, Function.identity())) : Collections.emptyMap();

        for (Map.Entry<ExchangeMailboxDatabasePath, ExchangeMailboxDatabase> entry : oldDatabasePathMap.entrySet()) {
            ExchangeMailboxDatabasePath serverPath = entry.getKey();
            ExchangeMailboxDatabase oldDatabase = entry.getValue();
            Optional<ExchangeMailboxDatabase> newDatabase = Optional.ofNullable(newDatabasePathMap.get(serverPath));
            // When the server is directly Included, a missing database is kept as OFFLINE
            // regardless of its own selection state; otherwise ExchangeMailboxDatabase.merge
            // decides.
            if (serverDirectlyIncluded && !newDatabase.isPresent())
                builder.add(oldDatabase.error(Optional.of(ExchangeMailboxDatabase.Error.OFFLINE)));
            else
                oldDatabase.merge(selectionModel, newDatabase).ifPresent(builder::add);
        }

        // Databases that were absent before are added exactly as the new copy reports them.
        for (ExchangeMailboxDatabasePath databasePath : Sets.difference(newDatabasePathMap.keySet(), oldDatabasePathMap.keySet()))
            builder.add(newDatabasePathMap.get(databasePath));

        // With a new copy the result is built on that copy and its error is cleared; without one
        // it is built on this server and set OFFLINE.
        if (server.isPresent()) {
            return server.get().mailboxDatabases(builder.build()).error(Optional.empty());
        } else {
            return mailboxDatabases(builder.build()).error(Optional.of(Error.OFFLINE));
        }
    }
}
