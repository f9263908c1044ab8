/*
 * Records Exchange entities found offline during a restore as issues in a list it shares with its
 * creator. An offline writer adds one fatal issue. An offline mailbox database adds a warning that
 * names the database and its server.
 */
package com.jalvelio.exchange.vss;

import com.jalvelio.common.issue.Issue;
import com.jalvelio.exchange.model.ExchangeMailboxDatabasePath;

import java.util.List;

/**
 * For restore, an offline writer is fatal and an offline mailbox database is a warning.
 */
class ExchangeOfflineEntityHandlerForRestore implements ExchangeOfflineEntityHandler {
    /**
     * The list passed in is used directly and is only appended to, never cleared.
     */
    private final List<Issue> issues;

    ExchangeOfflineEntityHandlerForRestore(List<Issue> issues) {
        this.issues = issues;
    }

    @Override
    public void offlineWriter(Iterable<ExchangeMailboxDatabaseFullPath> paths) {
        // The paths are ignored, so each call adds exactly one fatal issue, however many databases
        // the writer has.
        issues.add(Issue.fatal("exchange.vss.writer.is.offline"));
    }

    @Override
    public void offlineMailboxDatabase(ExchangeMailboxDatabaseFullPath path) {
        ExchangeMailboxDatabasePath databasePath = path.getDatabasePath();
        // The arguments fill the message placeholders in order: 0 is the database name and 1 is
        // the name of its server.
        issues.add(Issue.warning("exchange.mailbox.database.0.on.1.is.offline.during.restore",
                                 databasePath.getName(), databasePath.getServerPath().getName()));
    }
}
