/*
 * Extends the shared backup scan configuration with four collaborators held for the backup
 * calculator: a stage manager factory, a file redirect tracker, a feature stats accumulator and a
 * selection model check service. The constructor passes every other argument up to
 * BackupScanConfiguration and fixes its last two arguments to Optional.empty() and
 * IssueHandler.empty(). getScanSelectionModel wraps the parent's result: it builds the model
 * first, then checks that model's selection against the same volumes and returns the model it got.
 * The getters return the held objects as given.
 */
package com.jalvelio.backup;

import com.jalvelio.NetworkCredentialsManager;
import com.jalvelio.backup.calculator.BackupCalculatorFunctions;
import com.jalvelio.backup.check.SelectionModelCheckService;
import com.jalvelio.backup.tracking.FeatureStatsAccumulatorService;
import com.jalvelio.common.CancellationToken;
import com.jalvelio.common.FileRedirectTracker;
import com.jalvelio.common.file.FileSelectionEditorService;
import com.jalvelio.common.issue.IssueHandler;
import com.jalvelio.common.meta.MetaDataItem;
import com.jalvelio.common.vss.VssComponentsCompletedHandler;
import com.jalvelio.scan.FileSelectionModelEditorFunction;
import com.jalvelio.scan.SelectionModelEditorFunction;
import com.jalvelio.scan.Volume;
import com.jalvelio.stage.manager.factories.BackupStageManagerFactory;
import com.jalvelio.vss.VssBackupSpec;
import com.jalvelio.vss.VssClient;
import com.jalvelio.vss.VssComponentIssueResolver;
import com.jalvelio.vss.VssComponentMessageResolver;
import com.jalvelio.vss.scan.BackupScanConfigurationSupport;
import com.jalvelio.vss.scan.ScanSelectionModel;
import com.jalvelio.vss.scan.VssComponentCheckFactory;
import com.jalvelio.vss.scan.VssSelectionModelCheckListFactory;

import java.util.Optional;
import java.util.Set;
import java.util.UUID;

/**
 * What the Windows and the other platforms' backup scan configurations share: the stage managers,
 * the trackers the backup configuration reads, and the check of the file selection against the
 * volumes before the scan.
 */
public abstract class GeneralBackupCalculatorScanConfiguration extends BackupScanConfiguration
        implements BackupCalculatorFunctions.ScanConfiguration {

    private final BackupStageManagerFactory stageManagerFactory;
    private final FileRedirectTracker fileRedirectTracker;
    private final FeatureStatsAccumulatorService featureStatsAccumulatorService;
    private final SelectionModelCheckService selectionModelCheckService;

    protected GeneralBackupCalculatorScanConfiguration(UUID accountId, BackupScanConfigurationSupport support,
            FileSelectionModelEditorFunction fileSelectionModelEditorFunction,
            SelectionModelEditorFunction overrideLastModifiedSelectionFunction,
            Iterable<FileSelectionEditorService> enabledFileSelectionServices,
            VssComponentMessageResolver vssComponentAddedMessageResolver,
            VssComponentMessageResolver vssComponentSuccessMessageResolver,
            VssComponentIssueResolver vssComponentFailedIssueResolver,
            VssComponentsCompletedHandler vssComponentsCompletedHandler, Set<MetaDataItem> metaDataItemSet,
            BackupVssServiceConfigurator features, VssBackupSpec vssBackupSpecification,
            VssSelectionModelCheckListFactory vssFeatureInclusionCheckListFactory,
            VssComponentCheckFactory vssComponentCheckFactory, BackupStageManagerFactory stageManagerFactory,
            FileRedirectTracker fileRedirectTracker, FeatureStatsAccumulatorService featureStatsAccumulatorService,
            SelectionModelCheckService selectionModelCheckService, NetworkCredentialsManager networkCredentialsManager) {
        // The superclass always receives an empty Optional and IssueHandler.empty() here. The only
        // issue reporting this class adds is the check in getScanSelectionModel, which uses the
        // handler the caller passes.
        super(accountId, support, fileSelectionModelEditorFunction, overrideLastModifiedSelectionFunction,
                enabledFileSelectionServices, vssComponentAddedMessageResolver, vssComponentSuccessMessageResolver,
                vssComponentFailedIssueResolver, vssComponentsCompletedHandler, metaDataItemSet, features,
                vssBackupSpecification, vssFeatureInclusionCheckListFactory, vssComponentCheckFactory,
                networkCredentialsManager, Optional.empty(), IssueHandler.empty());
        // None of these four is null-checked. A null check service fails only when
        // getScanSelectionModel runs, and a null getter value fails only when its caller uses it.
        this.stageManagerFactory = stageManagerFactory;
        this.fileRedirectTracker = fileRedirectTracker;
        this.featureStatsAccumulatorService = featureStatsAccumulatorService;
        this.selectionModelCheckService = selectionModelCheckService;
    }

    @Override
    public ScanSelectionModel getScanSelectionModel(VssClient vssClient, Iterable<Volume> volumes, IssueHandler issueHandler,
                                                    CancellationToken cancellationToken) {
        // Order matters: the check has to read the selection model the parent has just built, for
        // the same volumes, so it cannot run before this call.
        ScanSelectionModel scanSelectionModel = super.getScanSelectionModel(vssClient, volumes, issueHandler, cancellationToken);
        // Findings go to the caller's issue handler. The model is returned unchanged whatever the
        // check reports, unless the check throws.
        selectionModelCheckService.check(scanSelectionModel.getSelectionModel(), volumes, issueHandler);
        return scanSelectionModel;
    }

    @Override
    public BackupStageManagerFactory getStageManagerFactory() {
        return stageManagerFactory;
    }

    /**
     * These two getters are not overrides, so callers need this concrete type to reach the
     * accumulator and the redirect tracker.
     */
    public FeatureStatsAccumulatorService getFeatureStatsAccumulatorService() {
        return featureStatsAccumulatorService;
    }

    public FileRedirectTracker getFileRedirectTracker() {
        return fileRedirectTracker;
    }
}
