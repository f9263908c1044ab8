/*
 * Finds selected Exchange mailbox databases that are missing from a live VSS tree and reports them
 * through a handler. calculate keeps selected components whose root name starts with the writer
 * class id, resolves them to full paths, and drops those that don't resolve. If the writer is
 * absent, the whole set goes to offlineWriter in one call. If the writer is present, each path
 * whose database is not on any server from the toolkit goes to offlineMailboxDatabase.
 */
package com.jalvelio.exchange.vss;

import com.jalvelio.common.TreePath;
import com.jalvelio.exchange.model.ExchangeMailboxDatabase;
import com.jalvelio.exchange.model.ExchangeMailboxDatabasePath;
import com.jalvelio.exchange.model.ExchangeServer;
import com.jalvelio.vss.model.VssTreeModel;
import com.jalvelio.vss.model.VssTreeWriterModel;

import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

public class ExchangeOfflineEntityCalculator {

    private final ExchangePathSupport pathSupport;
    private final ExchangeVssToolkit vssToolkit;

    public ExchangeOfflineEntityCalculator(ExchangePathSupport pathSupport, ExchangeVssToolkit vssToolkit) {
        this.pathSupport = pathSupport;
        this.vssToolkit = vssToolkit;
    }

    public void calculate(VssTreeModel vssTreeModel,
                          Set<TreePath> selectedComponents,
                          ExchangeOfflineEntityHandler exchangeOfflineEntityHandler) {
        UUID writerClassId = ExchangeVssToolkit.WRITER_CLASS_ID;
        Optional<VssTreeWriterModel> exchangeWriter = vssTreeModel.findWriterById(writerClassId);
        // Collecting into a set removes components that resolve to the same path and active flag.
        Set<ExchangeMailboxDatabaseFullPath> databaseFullPathSet = selectedComponents.stream()
                .filter(c -> c.getRoot().getName().startsWith(writerClassId.toString()))
                .map(pathSupport::getMailboxDatabaseFullPath)
                .filter(Optional::isPresent)
                .map(Optional::get)
                .collect(Collectors.toSet());

        if (!exchangeWriter.isPresent()) {
            // With no Exchange writer and no matching selected components, no handler method is
            // called.
            if (!databaseFullPathSet.isEmpty()) {
                exchangeOfflineEntityHandler.offlineWriter(databaseFullPathSet);
            }
            return;
        }

        List<ExchangeServer> onlineServers = vssToolkit.getServers(vssTreeModel);

        databaseFullPathSet.stream()
                .filter(databaseFullPath -> !isMailboxDatabaseFound(onlineServers, databaseFullPath.getDatabasePath()))
                .forEach(exchangeOfflineEntityHandler::offlineMailboxDatabase);
    }

    /**
     * Matches on the database path alone, ignoring the active flag; an empty server list always
     * gives false.
     */
    public boolean isMailboxDatabaseFound(List<ExchangeServer> onlineServers, ExchangeMailboxDatabasePath selectedPath) {
        for (ExchangeServer onlineServer : onlineServers) {
            for (ExchangeMailboxDatabase onlineDatabase : onlineServer.getMailboxDatabases()) {
                if (!onlineDatabase.getPath().equals(selectedPath)) {
                    continue;
                }
                return true;
            }
        }
        return false;
    }
}
