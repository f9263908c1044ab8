/*
 * Supplies the Exchange-specific settings for a VSS restore. configure rebuilds the domain model
 * from the stored backup model, keeps only the selected entries and applies error states
 * calculated against the backup's VSS tree, then removes entries with errors. The remaining model
 * is turned into VSS selections written into the two editors supplied by the caller. The other
 * overrides restrict the restore to the Exchange writer class id, give an offline-entity detector
 * and build the message resolvers that report added, succeeded, failed and none outcomes under
 * "exchange." string keys.
 */
package com.jalvelio.service.exchange;

import com.jalvelio.backup.BackupInfo;
import com.jalvelio.common.StringResource;
import com.jalvelio.common.issue.IssueHandler;
import com.jalvelio.common.vss.BasicVssComponentCaptionMessageResolver;
import com.jalvelio.common.vss.BasicVssComponentIssueResolver;
import com.jalvelio.common.vss.BasicVssSubcomponentCaptionMessageResolver;
import com.jalvelio.exchange.model.ExchangeModel;
import com.jalvelio.exchange.selection.ExchangeSelectionToVssSelection;
import com.jalvelio.exchange.vss.ExchangeErrorStateCalculator;
import com.jalvelio.exchange.vss.ExchangeOfflineEntityDetectorForRestore;
import com.jalvelio.exchange.vss.ExchangePathSupport;
import com.jalvelio.exchange.vss.ExchangeVssToolkit;
import com.jalvelio.selection.LayeredSelectionModelEditor;
import com.jalvelio.selection.basic.BasicLayeredSelectionModelEditor;
import com.jalvelio.service.restore.VssRestoreScenarioConfiguration;
import com.jalvelio.vss.VssComponentIssueResolver;
import com.jalvelio.vss.VssComponentMessageResolver;
import com.jalvelio.vss.VssOfflineEntityDetector;
import com.jalvelio.vss.VssSubcomponentMessageResolver;
import com.google.common.collect.ImmutableList;

import java.io.IOException;
import java.util.UUID;

class ExchangeRestoreScenarioConfiguration implements VssRestoreScenarioConfiguration {
    private final StringResource strRes;
    private final ExchangePathSupport pathSupport;
    private final ExchangeVssToolkit vssToolkit;
    private final ExchangeModelIO modelIO;
    private final ExchangeErrorStateCalculator errorStateCalculator;
    private final ExchangeBackupModel backupModel;
    private final BackupInfo backupInfo;
    
    ExchangeRestoreScenarioConfiguration(
            StringResource strRes,
            ExchangePathSupport pathSupport,
            ExchangeVssToolkit vssToolkit,
            ExchangeModelIO modelIO,
            ExchangeErrorStateCalculator errorStateCalculator,
            ExchangeBackupModel backupModel, 
            BackupInfo backupInfo) {
        this.strRes = strRes;
        this.pathSupport = pathSupport;
        this.vssToolkit = vssToolkit;
        this.modelIO = modelIO;
        this.errorStateCalculator = errorStateCalculator;
        this.backupModel = backupModel;
        this.backupInfo = backupInfo;
    }

    @Override
    public void configure(IssueHandler issueHandler, BasicLayeredSelectionModelEditor vssSelectionModelEditor, LayeredSelectionModelEditor vssDisabledLastModifiedOptimizationEditor) throws IOException {
        // The order matters: filterSelected first limits the model to selected entries, then the
        // calculator marks errors against the backup's VSS tree, and filterErrors drops those
        // entries before any VSS selection is built.
        ExchangeModel domainModel = errorStateCalculator.calculate(modelIO.load(backupModel).filterSelected(), backupInfo.getVssTreeModel()).filterErrors();

        ExchangeSelectionToVssSelection converter = new ExchangeSelectionToVssSelection(domainModel);
        // The converter writes into the editors passed in by the caller, so the result is seen
        // only through those editors.
        converter.configure(vssSelectionModelEditor, vssDisabledLastModifiedOptimizationEditor);
    }
    
    @Override
    public Iterable<UUID> getSelectedWriterClassIds() {
        // Only the Exchange writer's class id is returned, so a restore set up this way involves
        // just that writer.
        return ImmutableList.of(ExchangeVssToolkit.WRITER_CLASS_ID);
    }
    
    @Override
    public VssOfflineEntityDetector getOfflineEntityDetector() {
        // Each getter here builds a new object on every call; none of them is cached.
        return new ExchangeOfflineEntityDetectorForRestore(pathSupport, vssToolkit);
    }
    
    @Override
    public VssComponentMessageResolver getComponentAddedMessageResolver() {
        // The added, succeeded, failed and none resolvers are all bound to the Exchange writer
        // class id; they differ only in the message key and, for the two issue resolvers, in not
        // receiving strRes.
        return new BasicVssComponentCaptionMessageResolver(strRes, ExchangeVssToolkit.WRITER_CLASS_ID, "exchange.component.0.restore.added");
    }

    @Override
    public VssSubcomponentMessageResolver getSubcomponentAddedMessageResolver() {
        return new BasicVssSubcomponentCaptionMessageResolver(strRes, ExchangeVssToolkit.WRITER_CLASS_ID, "exchange.subcomponent.0.restore.added");
    }

    @Override
    public VssComponentMessageResolver getComponentSuccessMessageResolver() {
        return new BasicVssComponentCaptionMessageResolver(strRes, ExchangeVssToolkit.WRITER_CLASS_ID, "exchange.component.0.restore.succeeded");
    }

    @Override
    public VssComponentIssueResolver getComponentFailedMessageResolver() {
        return new BasicVssComponentIssueResolver(ExchangeVssToolkit.WRITER_CLASS_ID, "exchange.component.0.restore.failed");
    }

    @Override
    public VssComponentIssueResolver getComponentNoneMessageResolver() {
        return new BasicVssComponentIssueResolver(ExchangeVssToolkit.WRITER_CLASS_ID, "exchange.component.0.restore.none");
    }
}
