/*
 * Builds the backup scan configuration for platforms without VSS. The caller supplies the account,
 * the selection editor functions, the enabled file selection services, the metadata items and the
 * stage, redirect, feature-statistics and selection-check services. Every VSS-related argument of
 * the general scan configuration is fixed here to an empty, disabled or constant form. As a
 * result, the file selection the caller supplies meets no writer, component or VSS check on its
 * way to the scan.
 */
package com.jalvelio.backup;

import com.jalvelio.NetworkCredentialsManager;
import com.jalvelio.backup.check.SelectionModelCheckService;
import com.jalvelio.backup.tracking.FeatureStatsAccumulatorService;
import com.jalvelio.common.FileRedirectTracker;
import com.jalvelio.common.StringResource;
import com.jalvelio.common.TreePathFactory;
import com.jalvelio.common.file.FileSelectionEditorService;
import com.jalvelio.common.meta.MetaDataItem;
import com.jalvelio.common.vss.VssComponentsCompletedHandler;
import com.jalvelio.disk.NetworkConnectionManager;
import com.jalvelio.scan.FileSelectionModelEditorFunction;
import com.jalvelio.scan.SelectionModelEditorFunction;
import com.jalvelio.stage.manager.factories.BackupStageManagerFactory;
import com.jalvelio.vss.DisabledVolumeShadowCopyService;
import com.jalvelio.vss.VssBackupSpec;
import com.jalvelio.vss.VssComponentIssueResolver;
import com.jalvelio.vss.VssComponentMessageResolver;
import com.jalvelio.vss.VssOfflineEntityDetector;
import com.jalvelio.vss.scan.BackupScanConfigurationSupport;
import com.jalvelio.vss.scan.ScanSelectionModel;
import com.jalvelio.vss.scan.ScanSelectionModelFactory;
import com.jalvelio.vss.scan.VssComponentCheckFactory;
import com.jalvelio.vss.scan.VssSelectionModelCheckListFactory;
import com.jalvelio.vss.selection.ComponentPathSupport;
import com.jalvelio.vss.selection.DisabledVssSelectionToFileSelection;
import com.jalvelio.vss.selection.VssExplicitInclusionServiceFactory;
import com.jalvelio.vss.selection.VssSelectionModelConfiguratorFactory;

import java.util.Collections;
import java.util.Set;
import java.util.UUID;
import java.util.function.Supplier;

/**
 * The backup scan configuration of platforms without VSS: no writers, components or VSS checks.
 */
public class UnixBackupScanConfiguration extends GeneralBackupCalculatorScanConfiguration {

    /**
     * The support object gets an empty list, a constant empty scan selection model, a disabled
     * shadow copy service, an empty explicit-inclusion factory and a constant disabled VSS-to-file
     * selection. The message and issue resolvers, the completion handler (built from an empty
     * list), the service configurator, the check list factory and the component check factory are
     * all their empty forms. The spec is a file share backup and the network credentials are
     * EMPTY. The caller's own arguments go to the superclass in its parameter order, so any change
     * to that order must be mirrored here.
     */
    public UnixBackupScanConfiguration(UUID accountId,
                                       FileSelectionModelEditorFunction fileSelectionModelEditorFunction,
                                       SelectionModelEditorFunction overrideLastModifiedSelectionFunction,
                                       SelectionModelEditorFunction mandatoryPatchingFunction,
                                       Iterable<FileSelectionEditorService> enabledFileSelectionServices,
                                       Set<MetaDataItem> metaDataItemSet,
                                       Supplier<NetworkConnectionManager> scanNetworkConnectionManagerSupplier,
                                       Supplier<NetworkConnectionManager> checkNetworkConnectionManagerSupplier,
                                       StringResource strRes,
                                       BackupStageManagerFactory stageManagerFactory,
                                       FileRedirectTracker fileRedirectTracker,
                                       FeatureStatsAccumulatorService featureStatsAccumulatorService,
                                       SelectionModelCheckService selectionModelCheckService) {
        // Unix file systems are case sensitive; component paths are only made for VSS writers,
        // which these platforms lack.
        super(accountId,
                new BackupScanConfigurationSupport(strRes, new ComponentPathSupport(new TreePathFactory(true)),
                        Collections.emptyList(), ScanSelectionModelFactory.constant(new ScanSelectionModel()),
                        new DisabledVolumeShadowCopyService(), VssExplicitInclusionServiceFactory.empty(),
                        VssSelectionModelConfiguratorFactory.constant(new DisabledVssSelectionToFileSelection()),
                        VssOfflineEntityDetector.EMPTY),
                fileSelectionModelEditorFunction, overrideLastModifiedSelectionFunction, enabledFileSelectionServices,
                VssComponentMessageResolver.empty(), VssComponentMessageResolver.empty(), VssComponentIssueResolver.empty(),
                VssComponentsCompletedHandler.from(Collections.emptyList()), metaDataItemSet,
                BackupVssServiceConfigurator.empty(), VssBackupSpec.fileShareBackup(), VssSelectionModelCheckListFactory.empty(),
                VssComponentCheckFactory.empty(), stageManagerFactory, fileRedirectTracker, featureStatsAccumulatorService,
                selectionModelCheckService, NetworkCredentialsManager.EMPTY);
    }
}
