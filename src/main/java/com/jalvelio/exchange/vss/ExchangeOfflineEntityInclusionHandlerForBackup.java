package com.jalvelio.exchange.vss;

import com.jalvelio.common.TreePath;
import com.jalvelio.exchange.model.ExchangeMailboxDatabase;
import com.jalvelio.exchange.model.ExchangeMailboxDatabasePath;
import com.jalvelio.exchange.model.ExchangeModel;
import com.jalvelio.selection.InclusionModel;
import com.jalvelio.selection.basic.BasicSelectionModel;

import java.util.Map;
import java.util.Optional;

/**
 * Handler that fills the offline models map for offline databases.
 * Each offline database gets the selection from its last online backup, or an empty selection
 * if the last backup model has none for it.
 *
 */
class ExchangeOfflineEntityInclusionHandlerForBackup implements ExchangeOfflineEntityHandler
{

    private final Optional<ExchangeModel> lastBackupModel;
    private final Map<TreePath, InclusionModel> offlineModels;

    /**
     * Creates an instance of {@link ExchangeOfflineEntityInclusionHandlerForBackup}.
     *
     * @param lastBackupModel Exchange model from last backup
     * @param offlineModels map of selections for entites that are offline
     */
    public ExchangeOfflineEntityInclusionHandlerForBackup(Optional<ExchangeModel> lastBackupModel, Map<TreePath, InclusionModel> offlineModels)
    {
        this.lastBackupModel = lastBackupModel;
        this.offlineModels = offlineModels;
    }

    @Override
    public void offlineWriter(Iterable<ExchangeMailboxDatabaseFullPath> paths)
    {
        // Every database path of the offline writer gets its own entry, so each one keeps its
        // previous selection instead of the whole writer being dropped.
        for (ExchangeMailboxDatabaseFullPath path : paths)
        {
            offlineMailboxDatabase(path);
        }
    }

    @Override
    public void offlineMailboxDatabase(ExchangeMailboxDatabaseFullPath path)
    {
        // A database counts as found only if the last backup model has it and it also has a last
        // online backup. Either missing gives the empty selection below.
        Optional<ExchangeMailboxDatabase.OnlineState> backupSelection = findDatabaseBackupSelectionForPath(path.getDatabasePath());
        if (backupSelection.isPresent())
        {
            // Entries are keyed by VSS path and overwrite any earlier entry for the same path.
            offlineModels.put(path.getVssPath(), backupSelection.get().getSelectionModel());
        }
        else
        {
            offlineModels.put(path.getVssPath(), BasicSelectionModel.EMPTY);
        }
    }

    private Optional<ExchangeMailboxDatabase.OnlineState> findDatabaseBackupSelectionForPath(ExchangeMailboxDatabasePath databasePath)
    {
        // Without any previous backup, every offline database falls back to
        // BasicSelectionModel.EMPTY, so nothing is selected for it.
        if (!lastBackupModel.isPresent())
        {
            return Optional.empty();
        }

        Optional<ExchangeMailboxDatabase> database = lastBackupModel.get().findForPath(databasePath);
        return database.isPresent() ? database.get().getLastOnlineBackup()
                : Optional.empty();
    }
}
