/*
 * Immutable value for one mailbox database: its path, caption, active flag, optional error and
 * backup times. Each lower-case method named after a field returns a copy with only that field
 * replaced, so callers rebuild rather than mutate. merge decides what survives a refresh. A
 * freshly reported database replaces this one with its error cleared. A vanished one is kept and
 * marked OFFLINE only while the selection model still holds a state for its node, and is otherwise
 * dropped. equals and hashCode cover every field, so snapshots that differ only in backup times
 * compare unequal.
 */
package com.jalvelio.exchange.model;

import com.jalvelio.common.TreePath;
import com.jalvelio.selection.SelectionModel;
import com.jalvelio.selection.basic.BasicSelectionModel;

import java.time.Instant;
import java.util.Optional;

import javax.annotation.Nonnull;

public class ExchangeMailboxDatabase {

    public enum Error {
        OFFLINE,
        BACKUP_FAILED
    }

    /**
     * Pairs a backup instant with a selection model; equality and hash look at the date only, so
     * two states with the same instant but different selection models are equal.
     */
    public static class OnlineState {
        private final Instant date;
        private final BasicSelectionModel selectionModel;

        public OnlineState(Instant date, BasicSelectionModel selectionModel) {
            this.date = date;
            this.selectionModel = selectionModel;
        }

        public Instant getDate() {
            return date;
        }

        public BasicSelectionModel getSelectionModel() {
            return selectionModel;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            final OnlineState that = (OnlineState)o;

            return date.equals(that.date);
        }

        @Override
        public int hashCode() {
            return date.hashCode();
        }
    }

    private final ExchangeMailboxDatabasePath path;
    private final String caption;
    private final boolean active;
    private final Optional<Error> error;
    private final Optional<OnlineState> lastOnlineBackup;
    private final Optional<Instant> lastSuccessfulBackup;

    public ExchangeMailboxDatabase(@Nonnull ExchangeMailboxDatabasePath path, boolean active, @Nonnull String caption, @Nonnull Optional<Error> error,
            @Nonnull Optional<OnlineState> lastOnlineBackup, @Nonnull Optional<Instant> lastSuccessfulBackup) {
        this.path = path;
        this.caption = caption;
        this.active = active;
        this.error = error;
        this.lastOnlineBackup = lastOnlineBackup;
        this.lastSuccessfulBackup = lastSuccessfulBackup;
    }

    public String getCaption() {
        return caption;
    }

    public ExchangeMailboxDatabasePath getPath() {
        return path;
    }

    /**
     * The active flag picks whether the active or the passive VSS root is prefixed to the
     * database's tree path.
     */
    public TreePath getVssPath() {
        return path.getVssPath(active);
    }

    public boolean isActive() {
        return active;
    }

    public Optional<ExchangeMailboxDatabase.Error> getError() {
        return error;
    }

    /**
     * Copy with only the error replaced; lastOnlineBackup and lastSuccessfulBackup below follow
     * the same pattern.
     */
    public ExchangeMailboxDatabase error(Optional<Error> error) {
        return new ExchangeMailboxDatabase(path, active, caption, error, lastOnlineBackup, lastSuccessfulBackup);
    }

    public Optional<OnlineState> getLastOnlineBackup() {
        return lastOnlineBackup;
    }

    public ExchangeMailboxDatabase lastOnlineBackup(Optional<OnlineState> lastOnlineBackup) {
        return new ExchangeMailboxDatabase(path, active, caption, error, lastOnlineBackup, lastSuccessfulBackup);
    }

    public Optional<Instant> getLastSuccessfulBackup() {
        return lastSuccessfulBackup;
    }

    public ExchangeMailboxDatabase lastSuccessfulBackup(Optional<Instant> lastSuccessfulBackup) {
        return new ExchangeMailboxDatabase(path, active, caption, error, lastOnlineBackup, lastSuccessfulBackup);
    }

    /**
     * True when the selection model returns any state at all for this database's node; the kind of
     * state is not checked.
     */
    boolean hasSelection(SelectionModel selectionModel) {
        return selectionModel.getSelectionState(path.toSelectionNode()).isPresent();
    }

    /**
     * Example: a refresh that lists database X again yields the new X with no error, even if the
     * old X was OFFLINE. If X is absent and its node has a selection state, the old X comes back
     * with error OFFLINE and its other fields unchanged. If X is absent and unselected, the result
     * is empty.
     */
    Optional<ExchangeMailboxDatabase> merge(SelectionModel selectionModel, Optional<ExchangeMailboxDatabase> newDatabase) {
        if (newDatabase.isPresent())
            return Optional.of(newDatabase.get().error(Optional.empty()));
        else if (hasSelection(selectionModel))
            return Optional.of(error(Optional.of(Error.OFFLINE)));
        else
            return Optional.empty();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        final ExchangeMailboxDatabase that = (ExchangeMailboxDatabase)o;

        // Every field takes part, matching hashCode below, so a changed error or backup time makes
        // two databases unequal.
        if (active != that.active) return false;
        if (!path.equals(that.path)) return false;
        if (!caption.equals(that.caption)) return false;
        if (!error.equals(that.error)) return false;
        if (!lastOnlineBackup.equals(that.lastOnlineBackup)) return false;
        return lastSuccessfulBackup.equals(that.lastSuccessfulBackup);
    }

    @Override
    public int hashCode() {
        int result = path.hashCode();
        result = 31 * result + caption.hashCode();
        result = 31 * result + (active ? 1 : 0);
        result = 31 * result + error.hashCode();
        result = 31 * result + lastOnlineBackup.hashCode();
        result = 31 * result + lastSuccessfulBackup.hashCode();
        return result;
    }
}
