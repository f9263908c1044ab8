/*
 * Works out the error state of each mailbox database from a finished backup's VSS tree. calculate
 * looks for the Exchange writer. If it is found, errorState maps each database path to the backup
 * component reported for it. The input model is then transformed with servers left unchanged, and
 * each database is either cleared of errors or marked BACKUP_FAILED according to that map. Without
 * the writer the map is empty, so every database that isn't already OFFLINE becomes BACKUP_FAILED.
 */
package com.jalvelio.exchange.vss;

import com.jalvelio.common.vss.VssErrorStateCalculator;
import com.jalvelio.exchange.model.ExchangeEntityTransform;
import com.jalvelio.exchange.model.ExchangeMailboxDatabase;
import com.jalvelio.exchange.model.ExchangeMailboxDatabasePath;
import com.jalvelio.exchange.model.ExchangeModel;
import com.jalvelio.exchange.model.ExchangeServer;
import com.jalvelio.vss.VssWriterComponent;
import com.jalvelio.vss.model.VssTreeComponentModel;
import com.jalvelio.vss.model.VssTreeModel;
import com.jalvelio.vss.model.VssTreeWriterInstanceModel;
import com.jalvelio.vss.model.VssTreeWriterModel;
import com.google.common.collect.Maps;

import java.util.Collections;
import java.util.Map;
import java.util.Optional;

/**
 * Marks mailbox databases whose backup did not succeed as failed;
 * databases that are already offline are left as they are.
 */
public class ExchangeErrorStateCalculator implements VssErrorStateCalculator<ExchangeModel> {
    private final ExchangePathSupport pathSupport;

    public ExchangeErrorStateCalculator(ExchangePathSupport pathSupport) {
        this.pathSupport = pathSupport;
    }

    @Override
    public ExchangeModel calculate(ExchangeModel inputModel, VssTreeModel backupTreeModel) {
        Optional<VssTreeWriterModel> writerOptional = backupTreeModel.findWriterById(ExchangeVssToolkit.WRITER_CLASS_ID);
        if (writerOptional.isPresent()) {
            return errorState(inputModel, writerOptional.get());
        }
        return allOffline(inputModel);
    }

    private ExchangeModel errorState(ExchangeModel inputModel, VssTreeWriterModel writerModel) {
        Map<ExchangeMailboxDatabasePath, VssWriterComponent> databases = Maps.newHashMap();
        for (VssTreeWriterInstanceModel instanceModel : writerModel.getInstances()) {
            for (VssTreeComponentModel componentModel : instanceModel.getComponents()) {
                // Components without a backup component, or whose metadata does not resolve to a
                // mailbox database, are skipped and add nothing to the map.
                if (!componentModel.getBackupComponent().isPresent()) {
                    continue;
                }
                Optional<ExchangeMailboxDatabaseFullPath> databaseInfo = pathSupport.getMailboxDatabaseFullPath(componentModel.getMetadata());
                if (!databaseInfo.isPresent()) {
                    continue;
                }
                ExchangeMailboxDatabaseFullPath info = databaseInfo.get();
                // The key is only the database path, without the active flag, so when two
                // components resolve to the same database, the one iterated last replaces the
                // earlier entry.
                databases.put(info.getDatabasePath(), componentModel.getBackupComponent().get());
            }
        }
        return inputModel.transform(new ErrorStateExchangeEntityTransform(databases));
    }

    private ExchangeModel allOffline(ExchangeModel inputModel) {
        // The empty map means no database can be found, so the transform marks every database that
        // isn't already OFFLINE as BACKUP_FAILED.
        return inputModel.transform(new ErrorStateExchangeEntityTransform(Collections.emptyMap()));
    }

    private static class ErrorStateExchangeEntityTransform implements ExchangeEntityTransform {
        private final Map<ExchangeMailboxDatabasePath, VssWriterComponent> databases;

        public ErrorStateExchangeEntityTransform(Map<ExchangeMailboxDatabasePath, VssWriterComponent> databases) {
            this.databases = databases;
        }

        @Override
        public ExchangeServer apply(ExchangeServer server) {
            return server;
        }

        @Override
        public ExchangeMailboxDatabase apply(ExchangeMailboxDatabase database) {
            // An existing OFFLINE error is kept as is and is never replaced by BACKUP_FAILED or
            // cleared.
            if (database.getError().isPresent() && database.getError().get() == ExchangeMailboxDatabase.Error.OFFLINE) {
                return database;
            }
            VssWriterComponent component = databases.get(database.getPath());
            // A missing component, or a success flag that is absent, counts as failure; only an
            // explicit true clears the database's error.
            if (component != null && component.getBackupSucceeded().orElse(false)) {
                return database.error(Optional.empty());
            }
            return database.error(Optional.of(ExchangeMailboxDatabase.Error.BACKUP_FAILED));
        }
    }
}
