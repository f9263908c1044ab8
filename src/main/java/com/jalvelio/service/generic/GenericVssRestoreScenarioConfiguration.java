/*
 * Restore-time configuration for generic VSS writers, built per restore from a transfer model and
 * its backup. configure must run first. It narrows the user's selection to the backup tree and
 * records the selected writer class ids. It then applies the calculated error states and hands the
 * result to GenericVssSelectionToVssSelection, which fills the VSS selection editors. Offline
 * detection and every message and issue resolver are empty, so this scenario adds no per-component
 * messages.
 */
package com.jalvelio.service.generic;

import com.jalvelio.backup.BackupInfo;
import com.jalvelio.common.issue.IssueHandler;
import com.jalvelio.dto.vss.GenericVssTransferModel;
import com.jalvelio.selection.LayeredSelectionModelEditor;
import com.jalvelio.selection.basic.BasicLayeredSelectionModelEditor;
import com.jalvelio.service.restore.VssRestoreScenarioConfiguration;
import com.jalvelio.vss.VssComponentIssueResolver;
import com.jalvelio.vss.VssComponentMessageResolver;
import com.jalvelio.vss.VssOfflineEntityDetector;
import com.jalvelio.vss.VssSubcomponentMessageResolver;
import com.google.common.base.Preconditions;

import java.io.IOException;
import java.util.Set;
import java.util.UUID;

public class GenericVssRestoreScenarioConfiguration implements VssRestoreScenarioConfiguration {

    private final GenericVssErrorStateCalculator errorStateCalculator;
    private final GenericVssModelIO modelIO;
    private final GenericVssTransferModel transferModel;
    private final BackupInfo backupInfo;
    /**
     * Null until configure runs; getSelectedWriterClassIds relies on that to detect calls made too
     * early.
     */
    private Set<UUID> selectedClassIds;

    public GenericVssRestoreScenarioConfiguration(GenericVssErrorStateCalculator errorStateCalculator,
            GenericVssModelIO modelIO,
            GenericVssTransferModel transferModel,
            BackupInfo backupInfo) {
        this.errorStateCalculator = errorStateCalculator;
        this.modelIO = modelIO;
        this.transferModel = transferModel;
        this.backupInfo = backupInfo;
    }

    @Override
    public void configure(IssueHandler issueHandler, BasicLayeredSelectionModelEditor vssSelectionModelEditor,
            LayeredSelectionModelEditor vssDisabledLastModifiedOptimizationEditor) throws IOException {

        // Class ids are taken before error states are calculated and filtered, so they cover every
        // selected writer, including ones filterErrors may later narrow.
        GenericVssModel inputModel = modelIO.load(transferModel).treeModel(backupInfo.getVssTreeModel()).filterSelected();
        selectedClassIds = inputModel.getTreeModel().getWriterClassIds();
        GenericVssModel domainModel = errorStateCalculator.calculate(inputModel, backupInfo.getVssTreeModel()).filterErrors();

        // The converter sees only the selected, error-filtered model, so the VSS editors receive
        // nothing outside it.
        GenericVssSelectionToVssSelection converter = new GenericVssSelectionToVssSelection(domainModel);

        converter.configure(vssSelectionModelEditor, vssDisabledLastModifiedOptimizationEditor);
    }

    @Override
    public Iterable<UUID> getSelectedWriterClassIds() {
        // Called before configure, this throws IllegalStateException rather than returning null.
        Preconditions.checkState(selectedClassIds != null, "generic vss restore scenario not yet configured");
        return selectedClassIds;
    }

    @Override
    public VssOfflineEntityDetector getOfflineEntityDetector() {
        return VssOfflineEntityDetector.EMPTY;
    }

    @Override
    public VssComponentMessageResolver getComponentAddedMessageResolver() {
        return VssComponentMessageResolver.empty();
    }

    @Override
    public VssSubcomponentMessageResolver getSubcomponentAddedMessageResolver() {
        return VssSubcomponentMessageResolver.empty();
    }

    @Override
    public VssComponentMessageResolver getComponentSuccessMessageResolver() {
        return VssComponentMessageResolver.empty();
    }

    @Override
    public VssComponentIssueResolver getComponentFailedMessageResolver() {
        return VssComponentIssueResolver.empty();
    }

    @Override
    public VssComponentIssueResolver getComponentNoneMessageResolver() {
        return VssComponentIssueResolver.empty();
    }

}
