/*
 * Pairs a mailbox database path with an active flag, and derives the VSS path from both. equals
 * and hashCode use both fields, so an active and a non-active entry for the same database are
 * distinct members of a set.
 */
package com.jalvelio.exchange.vss;

import com.jalvelio.common.TreePath;
import com.jalvelio.exchange.model.ExchangeMailboxDatabasePath;

/**
 * This class represents the full path of a mailbox database.
 * @see ExchangePathSupport
 */
/* package */class ExchangeMailboxDatabaseFullPath {
    private final ExchangeMailboxDatabasePath databasePath;
    private final boolean active;

    public ExchangeMailboxDatabaseFullPath(ExchangeMailboxDatabasePath databasePath, boolean active) {
        this.databasePath = databasePath;
        this.active = active;
    }

    public ExchangeMailboxDatabasePath getDatabasePath() {
        return databasePath;
    }

    public boolean isActive() {
        return active;
    }

    public TreePath getVssPath() {
        return databasePath.getVssPath(active);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        ExchangeMailboxDatabaseFullPath that = (ExchangeMailboxDatabaseFullPath) o;

        if (active != that.active) return false;
        return databasePath.equals(that.databasePath);

    }

    @Override
    public int hashCode() {
        int result = databasePath.hashCode();
        // Standard 31-multiplier combination; for example, a path hash of 7 gives 217 when active
        // is false and 218 when it is true.
        result = 31 * result + (active ? 1 : 0);
        return result;
    }
}
