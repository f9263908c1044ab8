/*
 * Turns one VSS restore scenario into a factory of restore scan configurations. The constructor
 * fixes the shared services, and createConfigurationFactory captures the per-restore inputs in a
 * lambda that does all the work when called. On each call, the scenario configuration first fills
 * two new selection editors, and only then are its writer ids, offline detector and resolvers
 * read. Those pieces and the services are assembled into a RestoreScanConfigurationSupport and
 * then a RestoreScanConfiguration. The result uses the original-location restore policy for the
 * given storage system.
 */
package com.jalvelio.service.restore;

import com.jalvelio.backup.BackupInfo;
import com.jalvelio.common.ScanCalculationSupport;
import com.jalvelio.common.StringResource;
import com.jalvelio.common.TreePathFactory;
import com.jalvelio.common.file.FileTesterService;
import com.jalvelio.common.issue.IssueHandler;
import com.jalvelio.common.system.SystemService;
import com.jalvelio.common.vss.DefaultVssComponentIssueResolver;
import com.jalvelio.common.vss.DefaultVssComponentMessageResolver;
import com.jalvelio.common.vss.DefaultVssSubcomponentMessageResolver;
import com.jalvelio.disk.StorageSystem;
import com.jalvelio.network.NetworkConnectionMangerServiceFactory;
import com.jalvelio.restore.OriginalRestoreLocationPolicy;
import com.jalvelio.restore.RestoreDate;
import com.jalvelio.restore.RestoreNetworkConnectionFactory;
import com.jalvelio.restore.RestoreScanConfiguration;
import com.jalvelio.restore.RestoreScanConfigurationFactory;
import com.jalvelio.restore.VssComponentRestoreSetCalculation;
import com.jalvelio.selection.basic.BasicLayeredSelectionModelEditor;
import com.jalvelio.selection.basic.BasicSelectionModel;
import com.jalvelio.vss.VolumeShadowCopyService;
import com.jalvelio.vss.VssComponentIssueResolver;
import com.jalvelio.vss.VssComponentMessageResolver;
import com.jalvelio.vss.VssOfflineEntityDetector;
import com.jalvelio.vss.VssSubcomponentMessageResolver;
import com.jalvelio.vss.model.VssFileDescriptorPathResolver;
import com.jalvelio.vss.scan.RestoreScanConfigurationSupport;
import com.jalvelio.vss.scan.ScanSelectionModel;
import com.jalvelio.vss.scan.ScanSelectionModelFactory;
import com.jalvelio.vss.selection.ComponentPathSupport;
import com.jalvelio.vss.selection.EnabledVssExplicitInclusionService;
import com.jalvelio.vss.selection.EnabledVssSelectionToFileSelection;

import java.util.Collections;
import java.util.UUID;

/**
 * Builds restore scan configurations for a VSS restore. The scenario configuration supplies the
 * selections, writers, offline detector and message resolvers, while this class adds the shared
 * services.
 */
public class VssRestoreScanConfigurationScenarioFactory {

    /**
     * Each service is only passed on. systemService reaches only
     * EnabledVssSelectionToFileSelection, and volumeShadowCopyService and
     * vssFileDescriptorPathResolver reach only the support. The two network factories and
     * fileTesterService go straight into RestoreScanConfiguration. strRes goes to the support, the
     * file-selection converter and the three message resolvers, but not to the two issue
     * resolvers.
     */
    private final StringResource strRes;
    private final SystemService systemService;
    private final VolumeShadowCopyService volumeShadowCopyService;
    private final VssFileDescriptorPathResolver vssFileDescriptorPathResolver;
    private final NetworkConnectionMangerServiceFactory networkConnectionMangerServiceFactory;
    private final RestoreNetworkConnectionFactory restoreNetworkConnectionFactory;
    private final FileTesterService fileTesterService;

    /**
     * Stores the references as given, with no checks, so one instance can serve any number of
     * scenarios and restores.
     */
    public VssRestoreScanConfigurationScenarioFactory(
            final StringResource strRes,
            final SystemService systemService,
            final VolumeShadowCopyService volumeShadowCopyService,
            final VssFileDescriptorPathResolver vssFileDescriptorPathResolver,
            final NetworkConnectionMangerServiceFactory networkConnectionMangerServiceFactory,
            final RestoreNetworkConnectionFactory restoreNetworkConnectionFactory,
            final FileTesterService fileTesterService) {
        this.strRes = strRes;
        this.systemService = systemService;
        this.volumeShadowCopyService = volumeShadowCopyService;
        this.vssFileDescriptorPathResolver = vssFileDescriptorPathResolver;
        this.networkConnectionMangerServiceFactory = networkConnectionMangerServiceFactory;
        this.restoreNetworkConnectionFactory = restoreNetworkConnectionFactory;
        this.fileTesterService = fileTesterService;
    }

    /**
     * Calling this method does no work itself. treePathFactory is used both by the file-selection
     * converter and by ComponentPathSupport for the restore set calculation. storageSystem is used
     * only for the OriginalRestoreLocationPolicy. The same scenarioConfiguration is configured
     * again on every invocation of the returned factory.
     */
    public RestoreScanConfigurationFactory createConfigurationFactory(
            final TreePathFactory treePathFactory,
            final BackupInfo backupInfo,
            final IssueHandler issueHandler,
            final VssRestoreScenarioConfiguration scenarioConfiguration,
            final StorageSystem storageSystem,
            final UUID accountId,
            final RestoreDate restoreDate) {

        // The factory is lazy. Each invocation creates fresh editors and calls configure again, so
        // no selection state is shared between configurations.
        return () -> {
            // Read only once, right after configure, to form the constant scan selection, so no
            // later edits affect that configuration.
            final BasicLayeredSelectionModelEditor vssSelectionModelEditor = new BasicLayeredSelectionModelEditor();
            // Unlike the other editor, this one stays referenced by the converter lambda below
            // after the factory call returns. Its contents are read on each conversion, not fixed
            // at this point.
            final BasicLayeredSelectionModelEditor vssDisabledLastModifiedOptimizationEditor = new BasicLayeredSelectionModelEditor();
            // Must run before any editor is built or any scenario getter is read, because
            // configure fills both editors. An IOException from it propagates out of the factory
            // call.
            scenarioConfiguration.configure(issueHandler, vssSelectionModelEditor, vssDisabledLastModifiedOptimizationEditor);
            // Read after configure so that the scenario can set the detector while configuring. It
            // is handed to the support as its last argument.
            final VssOfflineEntityDetector offlineEntityDetector = scenarioConfiguration.getOfflineEntityDetector();

            // Built once here, so the constant scan selection sees only what configure added.
            final BasicSelectionModel vssSelectionModel = vssSelectionModelEditor.build();

            // The optimisation-disabled editor is built inside the lambda on each use, and that
            // set is passed in place of the lambda's own set argument.
            final RestoreScanConfigurationSupport support = new RestoreScanConfigurationSupport(
                    strRes,
                    vssFileDescriptorPathResolver,
                    scenarioConfiguration.getSelectedWriterClassIds(),
                    ScanSelectionModelFactory.constant(new ScanSelectionModel(vssSelectionModel)),
                    volumeShadowCopyService,
                    EnabledVssExplicitInclusionService::new,
                    (vssWriterSelectionModel, vssDisabledUnchangedOptimizationSet, backupType) ->
                            new EnabledVssSelectionToFileSelection(
                            vssWriterSelectionModel,
                            vssDisabledLastModifiedOptimizationEditor.build(),
                            backupType,
                            treePathFactory,
                            systemService,
                            issueHandler,
                            strRes,
                            false,
                            false,
                            true),
                    offlineEntityDetector);

            // Each resolver read here is passed alone, as a singleton list, to one default restore
            // resolver. This one goes to restoreComponentAdded, together with strRes.
            final VssComponentMessageResolver componentAddedMessageResolver = scenarioConfiguration.getComponentAddedMessageResolver();
            // Goes to restoreSubcomponentAdded, the only subcomponent-level resolver in the
            // configuration.
            final VssSubcomponentMessageResolver subcomponentAddedMessageResolver =
                    scenarioConfiguration.getSubcomponentAddedMessageResolver();
            // Goes to restoreComponentSucceeded, which like the two added resolvers also receives
            // strRes.
            final VssComponentMessageResolver successMessageResolver =
                    scenarioConfiguration.getComponentSuccessMessageResolver();
            // Goes to restoreFailed, which, unlike the message resolvers above, is built without
            // strRes.
            final VssComponentIssueResolver failedMessageResolver =
                    scenarioConfiguration.getComponentFailedMessageResolver();
            // Goes to restoreNone, built like restoreFailed from a one-element list and no strRes.
            final VssComponentIssueResolver noneMessageResolver =
                    scenarioConfiguration.getComponentNoneMessageResolver();

            // The configuration's own editor starts empty. Each scenario resolver is wrapped as a
            // one-element list into the default restore resolvers. Restorable components come from
            // the backup's VSS tree, limited to components whose backup succeeded and then to the
            // writer selection held by the support.
            return new RestoreScanConfiguration(
                    support,
                    new BasicLayeredSelectionModelEditor(),
                    backupInfo,
                    DefaultVssComponentMessageResolver.restoreComponentAdded(strRes,
                            Collections.singletonList(componentAddedMessageResolver)),
                    DefaultVssSubcomponentMessageResolver.restoreSubcomponentAdded(strRes,
                            Collections.singletonList(subcomponentAddedMessageResolver)),
                    DefaultVssComponentMessageResolver.restoreComponentSucceeded(strRes,
                            Collections.singletonList(successMessageResolver)),
                    DefaultVssComponentIssueResolver.restoreFailed(Collections.singletonList(failedMessageResolver)),
                    DefaultVssComponentIssueResolver.restoreNone(Collections.singletonList(noneMessageResolver)),
                    (backup, issues) -> ScanCalculationSupport.call(() -> support.getWriterRestorableComponents(
                            backup.getVssTreeModel().filterOnBackupSucceeded().filterOnRestoreSelection(support.getWriterSelectionModel()), issues)),
                    new VssComponentRestoreSetCalculation(new ComponentPathSupport(treePathFactory)),
                    networkConnectionMangerServiceFactory, restoreNetworkConnectionFactory, fileTesterService)
                    .restoreLocationPolicy(new OriginalRestoreLocationPolicy(storageSystem));
        };
    }
}
