/*
 * Assembles the Windows backup scan configuration from collaborators the caller builds, including
 * the VSS support, the message and issue resolvers, the components-completed handler, the service
 * configurator and the check factories, and hands them to the general scan configuration. The same
 * object also serves as the scan configuration the Windows backup calculator asks for. From this
 * one instance the calculator reads its stage manager factory for staging and the backup scan
 * configuration it passes to its superclass.
 */
package com.jalvelio.backup;

import com.jalvelio.NetworkCredentialsManager;
import com.jalvelio.backup.calculator.WindowsBackupCalculator;
import com.jalvelio.backup.check.SelectionModelCheckService;
import com.jalvelio.backup.tracking.FeatureStatsAccumulatorService;
import com.jalvelio.common.FileRedirectTracker;
import com.jalvelio.common.StringResource;
import com.jalvelio.common.file.FileSelectionEditorService;
import com.jalvelio.common.meta.MetaDataItem;
import com.jalvelio.common.vss.VssBackupService;
import com.jalvelio.common.vss.VssComponentsCompletedHandler;
import com.jalvelio.disk.NetworkConnectionManager;
import com.jalvelio.scan.FileSelectionModelEditorFunction;
import com.jalvelio.scan.SelectionModelEditorFunction;
import com.jalvelio.stage.manager.factories.BackupStageManagerFactory;
import com.jalvelio.vss.VssBackupSpec;
import com.jalvelio.vss.VssComponentIssueResolver;
import com.jalvelio.vss.VssComponentMessageResolver;
import com.jalvelio.vss.scan.BackupScanConfigurationSupport;
import com.jalvelio.vss.scan.VssComponentCheckFactory;
import com.jalvelio.vss.scan.VssSelectionModelCheckListFactory;

import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.function.Supplier;

/**
 * The backup scan configuration of Windows: the file selection together with the selection, checks
 * and messages of the VSS writers of the backup's services.
 */
public class WindowsBackupScanConfiguration extends GeneralBackupCalculatorScanConfiguration
        implements WindowsBackupCalculator.ScanConfiguration {

    /**
     * Unlike the Unix configuration, which fixes every VSS collaborator to an empty form, this
     * constructor takes each of them from the caller. This lets a Windows backup carry real writer
     * selection, component checks and credentials.
     */
    public WindowsBackupScanConfiguration(UUID accountId,
                                          BackupScanConfigurationSupport support,
                                          FileSelectionModelEditorFunction fileSelectionModelEditorFunction,
                                          SelectionModelEditorFunction overrideLastModifiedSelectionFunction,
                                          SelectionModelEditorFunction mandatoryPatchingFunction,
                                          Iterable<FileSelectionEditorService> enabledFileSelectionServices,
                                          VssComponentMessageResolver vssComponentAddedMessageResolver,
                                          VssComponentMessageResolver vssComponentSuccessMessageResolver,
                                          VssComponentIssueResolver vssComponentFailedIssueResolver,
                                          VssComponentsCompletedHandler vssComponentsCompletedHandler,
                                          Set<MetaDataItem> metaDataItemSet,
                                          BackupVssServiceConfigurator features,
                                          VssBackupSpec vssBackupSpecification,
                                          VssSelectionModelCheckListFactory vssFeatureInclusionCheckListFactory,
                                          VssComponentCheckFactory vssComponentCheckFactory,
                                          Supplier<NetworkConnectionManager> scanNetworkConnectionManagerSupplier,
                                          Supplier<NetworkConnectionManager> checkNetworkConnectionManagerSupplier,
                                          StringResource strRes,
                                          BackupStageManagerFactory stageManagerFactory,
                                          FileRedirectTracker fileRedirectTracker,
                                          FeatureStatsAccumulatorService featureStatsAccumulatorService,
                                          List<VssBackupService> allVssServices,
                                          SelectionModelCheckService selectionModelCheckService,
                                          NetworkCredentialsManager networkCredentialsManager) {
        // The superclass order differs from this constructor's: the support is second and the
        // network credentials manager is last. Several neighbours share a type, such as the added
        // and success message resolvers or the file selection editor and last-modified functions,
        // so a swap between them still compiles. Check any reordering of either list against the
        // other.
        super(accountId, support, fileSelectionModelEditorFunction, overrideLastModifiedSelectionFunction,
                enabledFileSelectionServices, vssComponentAddedMessageResolver, vssComponentSuccessMessageResolver,
                vssComponentFailedIssueResolver, vssComponentsCompletedHandler, metaDataItemSet, features,
                vssBackupSpecification, vssFeatureInclusionCheckListFactory, vssComponentCheckFactory, stageManagerFactory,
                fileRedirectTracker, featureStatsAccumulatorService, selectionModelCheckService, networkCredentialsManager);
    }

    /**
     * Satisfies WindowsBackupCalculator.ScanConfiguration, whose calculator passes the result
     * straight to its superclass constructor as the scan configuration.
     */
    @Override
    public BackupScanConfiguration getBackupScanConfiguration() {
        // Returning this keeps one instance behind both views, so the stage manager factory the
        // calculator reads staging from and the scan configuration it hands on come from the same
        // object.
        return this;
    }
}
