package com.jalvelio.backup;

import com.jalvelio.common.issue.IssueHandler;
import com.jalvelio.common.vss.VssBackupService;
import com.jalvelio.selection.InclusionModel;
import com.jalvelio.selection.SelectionModel;
import com.jalvelio.selection.SelectionSpec;
import com.jalvelio.selection.basic.BasicSelectionSpec;
import com.jalvelio.service.backup.BackupScanSelectionModelFactory;
import com.jalvelio.vss.scan.ScanSelectionModel;
import com.jalvelio.vss.scan.ScanSelectionModelFactory;
import com.jalvelio.vss.scan.SelectionSpecFactory;
import com.google.common.collect.ImmutableList;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Builds the selection spec of a backup with VSS: the file selection, with the unchanged
 * optimization off, the mandatory patching and the offline inclusions the enabled VSS services
 * asked for.
 */
public class BackupSelectionSpecFactory implements SelectionSpecFactory, ScanSelectionModelFactory {
    private static final Logger LOGGER = LoggerFactory.getLogger(BackupSelectionSpecFactory.class);

    private final List<VssBackupService> enabledVssServices;
    private final IssueHandler issueHandler;

    public BackupSelectionSpecFactory(List<VssBackupService> enabledVssServices, IssueHandler issueHandler) {
        this.enabledVssServices = ImmutableList.copyOf(enabledVssServices);
        this.issueHandler = issueHandler;
    }

    /**
     * The writer selection of the enabled VSS services, built anew on each call.
     */
    @Override
    public ScanSelectionModel createModel() {
        return new BackupScanSelectionModelFactory(enabledVssServices, issueHandler).createModel();
    }

    @Override
    public SelectionSpec create(SelectionModel selectionModel, SelectionModel disabledUnchangedOptimizationSet,
                                SelectionModel mandatoryPatchingModel, InclusionModel offlineInclusionModel) {
        LOGGER.debug("Selection spec for {} enabled VSS services, offline inclusions {}", enabledVssServices.size(),
                offlineInclusionModel.hasInclusionRoots());
        return new BasicSelectionSpec(selectionModel, disabledUnchangedOptimizationSet, mandatoryPatchingModel,
                offlineInclusionModel);
    }
}
