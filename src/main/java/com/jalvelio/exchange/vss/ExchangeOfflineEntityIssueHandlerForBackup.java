/*
 * Turns offline Exchange entities into error issues appended to a shared, caller-owned list. An
 * offline writer yields one issue, and each offline mailbox database yields one issue naming the
 * database and its server, resolved through the current model where possible.
 */
package com.jalvelio.exchange.vss;

import com.jalvelio.common.issue.Issue;
import com.jalvelio.exchange.model.ExchangeMailboxDatabase;
import com.jalvelio.exchange.model.ExchangeMailboxDatabasePath;
import com.jalvelio.exchange.model.ExchangeModel;
import com.jalvelio.exchange.model.ExchangeServer;
import com.jalvelio.exchange.model.ExchangeServerPath;

import java.util.List;
import java.util.Optional;

/**
 * Handler that resolves offline entities into appropriate issues.
 *
 */
class ExchangeOfflineEntityIssueHandlerForBackup implements ExchangeOfflineEntityHandler
{

    /**
     * Owned by the caller; this class only appends to it.
     */
    private final List<Issue> issues;
    private final ExchangeModel inputModel;

    /**
     * Creates an instance of {@link ExchangeOfflineEntityIssueHandlerForBackup}.
     *
     * @param inputModel a valid model with list of current databases
     * @param issues a list of issues
     */
    public ExchangeOfflineEntityIssueHandlerForBackup(ExchangeModel inputModel, List<Issue> issues)
    {
        this.issues = issues;
        this.inputModel = inputModel;
    }

    @Override
    public void offlineWriter(Iterable<ExchangeMailboxDatabaseFullPath> paths)
    {
        // The paths are ignored, so one writer-level error is added whatever the number of
        // databases, including none.
        issues.add(Issue.error("exchange.vss.writer.is.offline"));
    }

    @Override
    public void offlineMailboxDatabase(ExchangeMailboxDatabaseFullPath path)
    {
        final String databaseName;
        final String serverName;

        ExchangeMailboxDatabasePath databasePath = path.getDatabasePath();
        ExchangeServerPath serverPath = databasePath.getServerPath();

        // Names come from the current model first: the server's name, then the database caption.
        // When either lookup fails, the name carried by the path itself is used instead.
        Optional<ExchangeServer> serverOut = inputModel.findForPath(serverPath);
        if (serverOut.isPresent())
        {
            ExchangeServer server = serverOut.get();
            serverName = server.getName();
            Optional<ExchangeMailboxDatabase> databaseOut = server.findByPath(databasePath);
            if (databaseOut.isPresent())
            {
                databaseName = databaseOut.get().getCaption();
            }
            else
            {
                databaseName = databasePath.getName();
            }
        }
        else
        {
            serverName = serverPath.getName();
            databaseName = databasePath.getName();
        }

        // The database name and server name fill the message's 0 and 1 placeholders, in that
        // order.
        issues.add(Issue.error("exchange.mailbox.database.0.on.1.is.offline", databaseName, serverName));
    }
}
