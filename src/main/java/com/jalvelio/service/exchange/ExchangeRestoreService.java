/*
 * Serves restores of Exchange data: a backup's Exchange model is looked up from its meta input,
 * then joined with a restore request's selection into the configuration that drives the restore.
 * Four of the collaborators are only held here so they can be passed to each scenario
 * configuration this service creates.
 */
package com.jalvelio.service.exchange;

import com.jalvelio.backup.BackupInfo;
import com.jalvelio.common.StringResource;
import com.jalvelio.common.issue.IssueHandler;
import com.jalvelio.dto.exchange.ExchangeTransferModel;
import com.jalvelio.exchange.vss.ExchangeErrorStateCalculator;
import com.jalvelio.exchange.vss.ExchangePathSupport;
import com.jalvelio.exchange.vss.ExchangeVssToolkit;
import com.jalvelio.selection.schema.SelectionModel;
import com.jalvelio.service.restore.VssRestoreScenarioConfiguration;
import com.jalvelio.service.restore.VssRestoreService;

import java.io.IOException;
import java.util.Optional;

/**
 * Restore entry point for Exchange. Finds the Exchange model in a backup's meta input and restores
 * the part of it the request selects.
 */
public class ExchangeRestoreService implements VssRestoreService<ExchangeBackupModel> {

    /**
     * strRes also gives the service its name, and metaLookup is used directly; the other four
     * fields go unchanged into every ExchangeRestoreScenarioConfiguration.
     */
    private final StringResource strRes;
    private final ExchangeMetaLookup metaLookup;
    private final ExchangePathSupport pathSupport;
    private final ExchangeVssToolkit vssToolkit;
    private final ExchangeModelIO modelIO;
    private final ExchangeErrorStateCalculator errorStateCalculator;

    public ExchangeRestoreService(StringResource strRes, ExchangeMetaLookup metaLookup, ExchangePathSupport pathSupport,
                                  ExchangeVssToolkit vssToolkit, ExchangeModelIO modelIO,
                                  ExchangeErrorStateCalculator errorStateCalculator) {
        this.strRes = strRes;
        this.metaLookup = metaLookup;
        this.pathSupport = pathSupport;
        this.vssToolkit = vssToolkit;
        this.modelIO = modelIO;
        this.errorStateCalculator = errorStateCalculator;
    }

    @Override
    public String getName() {
        return strRes.getString("ui.microsoft.exchange.server");
    }

    @Override
    public Optional<ExchangeBackupModel> findTransferModel(BackupInfo backupInfo) throws IOException {
        // An IOException raised while reading the meta input reaches the caller rather than being
        // taken as no model.
        return metaLookup.findModel(backupInfo.getMetaInput());
    }

    /**
     * The backup's servers with the request's selection in place of the one saved in the backup.
     */
    @Override
    public VssRestoreScenarioConfiguration createRestoreConfiguration(ExchangeBackupModel backupModel,
                                                                      SelectionModel selectionModel,
                                                                      BackupInfo backupInfo, IssueHandler issueHandler) {
        ExchangeTransferModel saved = backupModel.getTransferModel();
        // A new model is built rather than the saved one changed: host name and server list come
        // from the backup, only the selection is replaced, and the full-backup flag is carried
        // over, so backupModel stays as it was loaded.
        ExchangeBackupModel selected = new ExchangeBackupModel(
                new ExchangeTransferModel(saved.getHostName(), saved.getServers(), selectionModel),
                backupModel.isDefaultIncluded());
        // The configuration gets the selected model and the backup, plus the collaborators held
        // since construction.
        return new ExchangeRestoreScenarioConfiguration(strRes, pathSupport, vssToolkit, modelIO, errorStateCalculator,
                selected, backupInfo);
    }
}
