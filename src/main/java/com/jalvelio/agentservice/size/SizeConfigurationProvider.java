/*
 * Builds the size-scan setup for the current account: it resolves the storage system from the
 * account's setting store, registers network volumes, collects file-selection and VSS size
 * services, and decides whether the scan runs in volume shadow copy mode. configure is the entry
 * point and calls the two private helpers. It reads the setting store and service snapshots again
 * on every call. Its result bundles the storage system, a SizeScanConfiguration built for either
 * the VSS or the non-VSS path, the caller's cancellation token and the calculator functions
 * factory. The instance keeps no mutable state; every field is final and injected.
 */
package com.jalvelio.agentservice.size;

import com.jalvelio.agentservice.account.AccountSettingsManager;
import com.jalvelio.agentservice.selection.SelectionModelEditorCreator;
import com.jalvelio.backup.estimation.BackupEntryScanSettings;
import com.jalvelio.common.CancellationToken;
import com.jalvelio.common.StringResource;
import com.jalvelio.common.file.FileSelectionEditorService;
import com.jalvelio.common.file.FileSelectionRegistry;
import com.jalvelio.common.issue.IssueHandler;
import com.jalvelio.common.TreePathFactory;
import com.jalvelio.common.vss.VssServiceSnap;
import com.jalvelio.common.vss.VssSizeService;
import com.jalvelio.disk.StorageSystem;
import com.jalvelio.disk.StorageSystemService;
import com.jalvelio.disk.TreeWalkerFactory;
import com.jalvelio.network.NetworkConnectionManagerFactory;
import com.jalvelio.scan.FileSelectionModelEditorFunction;
import com.jalvelio.scan.calculator.CalculatorFunctionsFactory;
import com.jalvelio.service.files.NetworkVolumeManager;
import com.jalvelio.service.selectionmodel.SelectionModelEditorContentSet;
import com.jalvelio.service.selectionmodel.SelectionModelEditorContentSetLoader;
import com.jalvelio.service.size.SizeScanSelectionModelFactory;
import com.jalvelio.service.vss.VssServiceRegistry;
import com.jalvelio.settings.SettingStore;
import com.jalvelio.shared.settings.VssEnabledSetting;
import com.jalvelio.shared.settings.VssProviderIdSetting;
import com.jalvelio.size.SizeScanConfiguration;
import com.jalvelio.size.SizeVssServiceConfigurator;
import com.jalvelio.stage.manager.factories.SizeCalculationStageManagerFactory;
import com.jalvelio.vss.DisabledVssClientFactory;
import com.jalvelio.vss.VolumeShadowCopyService;
import com.jalvelio.vss.VssClientFactoryImpl;
import com.jalvelio.vss.VssFileSpecBackupType;
import com.jalvelio.vss.VssRequiredCheck;
import com.jalvelio.vss.model.VssPathResolver;
import com.jalvelio.vss.model.VssPathResolverProvider;
import com.jalvelio.vss.scan.ScanSelectionModel;
import com.jalvelio.vss.selection.DisabledVssSelectionToFileSelection;
import com.jalvelio.vss.selection.EnabledVssSelectionToFileSelection;
import com.jalvelio.vss.selection.VssSelectionModelConfiguratorFactory;
import com.google.common.collect.Sets;

import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SizeConfigurationProvider {
    private static final Logger LOGGER = LoggerFactory.getLogger(SizeConfigurationProvider.class);

    private final TreeWalkerFactory treeWalkerFactory;
    private final StringResource strRes;
    private final AccountSettingsManager accountSettingsManager;
    private final StorageSystemService storageSystemService;
    private final VolumeShadowCopyService volumeShadowCopyService;
    private final SelectionModelEditorContentSetLoader contentSetLoader;
    /**
     * Consulted only when volumeShadowCopyService reports support, together with the VSS enabled
     * setting and the selected VSS services, to decide VSS mode.
     */
    private final VssRequiredCheck vssRequiredCheck;
    private final VssPathResolverProvider vssPathResolverProvider;
    private final NetworkVolumeManager networkVolumeManager;
    private final VssServiceRegistry vssServiceRegistry;
    private final FileSelectionRegistry fileSelectionRegistry;
    private final NetworkConnectionManagerFactory networkConnectionManagerFactory;
    private final VssEnabledSetting vssEnabledSetting;
    private final VssProviderIdSetting vssProviderIdSetting;
    /**
     * Only handed on to the SizeCalculationStageManagerFactory built in configure.
     */
    private final BackupEntryScanSettings backupEntryScanSettings;
    private final CalculatorFunctionsFactory calculatorFunctionsFactory;
    private final SelectionModelEditorCreator selectionModelEditorCreator;

    /**
     * Only stores each dependency as given. Nothing is called here, so a missing dependency first
     * shows up when configure uses it.
     */
    SizeConfigurationProvider(
            TreeWalkerFactory treeWalkerFactory,
            StringResource strRes,
            AccountSettingsManager accountSettingsManager,
            StorageSystemService storageSystemService,
            VolumeShadowCopyService volumeShadowCopyService,
            SelectionModelEditorContentSetLoader contentSetLoader,
            VssServiceRegistry vssServiceRegistry,
            VssRequiredCheck vssRequiredCheck,
            VssPathResolverProvider vssPathResolverProvider,
            NetworkVolumeManager networkVolumeManager,
            FileSelectionRegistry fileSelectionRegistry,
            NetworkConnectionManagerFactory networkConnectionManagerFactory,
            VssEnabledSetting vssEnabledSetting,
            VssProviderIdSetting vssProviderIdSetting,
            BackupEntryScanSettings backupEntryScanSettings,
            CalculatorFunctionsFactory calculatorFunctionsFactory,
            SelectionModelEditorCreator selectionModelEditorCreator
    ) {
        this.treeWalkerFactory = treeWalkerFactory;
        this.strRes = strRes;
        this.accountSettingsManager = accountSettingsManager;
        this.storageSystemService = storageSystemService;
        this.volumeShadowCopyService = volumeShadowCopyService;
        this.contentSetLoader = contentSetLoader;
        this.vssServiceRegistry = vssServiceRegistry;
        this.vssRequiredCheck = vssRequiredCheck;
        this.vssPathResolverProvider = vssPathResolverProvider;
        this.networkVolumeManager = networkVolumeManager;
        this.fileSelectionRegistry = fileSelectionRegistry;
        this.networkConnectionManagerFactory = networkConnectionManagerFactory;
        this.vssEnabledSetting = vssEnabledSetting;
        this.vssProviderIdSetting = vssProviderIdSetting;
        this.backupEntryScanSettings = backupEntryScanSettings;
        this.calculatorFunctionsFactory = calculatorFunctionsFactory;
        this.selectionModelEditorCreator = selectionModelEditorCreator;
    }

    /**
     * Steps run in a fixed order: the storage system comes first because volume registration,
     * file-selection service snapping and the VSS path resolver all take it. The service lists are
     * complete before vssMode is computed, and that flag picks which SizeScanConfiguration is
     * built.
     */
    public SizeConfiguration configure(IssueHandler issueHandler, CancellationToken cancellationToken) throws IOException {
        SettingStore settingStore = this.accountSettingsManager.getSettingStore();
        TreePathFactory treePathFactory = this.storageSystemService.getTreePathFactory();
        SelectionModelEditorContentSet selectionContentSet = this.contentSetLoader.load();
        StorageSystem storageSystem = this.storageSystemService.getStorageSystem(settingStore);
        // The connection manager factory registers the storage system's network volumes before the
        // volume manager's named volumes are added to it one by one.
        this.networkConnectionManagerFactory.registerNetworkVolumes(storageSystem);
        this.registerNetworkVolumes(storageSystem, this.networkVolumeManager.getNetworkVolumes(), issueHandler);
        // This list is extended in place with the VSS services below, so snapSizeServices has to
        // return a modifiable list.
        List<FileSelectionEditorService> enabledFileSelectionEditorServices = this.fileSelectionRegistry.snapSizeServices(storageSystem);

        //Initialise every VSS service that has a selection and add it to the file selection editor services.
        VssPathResolver vssPathResolver = this.vssPathResolverProvider.create(storageSystem.listVolumes());
        // Services without a selection are dropped here, so they are never initialised, never
        // counted by the required check and contribute no writer IDs.
        List<VssSizeService> enabledVssServices = this.vssServiceRegistry.snapSizeServices()
                .stream()
                .filter(VssServiceSnap::hasSelection)
                .collect(Collectors.toList());
        for (VssSizeService enabledVssService : enabledVssServices) {
            enabledVssService.initialise();
        }

        // Each VSS size service is cast to FileSelectionEditorService, so one that is not of that
        // type throws ClassCastException here.
        enabledFileSelectionEditorServices.addAll(enabledVssServices.stream().map(FileSelectionEditorService.class::cast).collect(Collectors.toList()));
        // The && short-circuits. On a system without VSS support, process is never called and
        // vssMode is false whatever the setting holds. With support, the setting value and the
        // filtered services decide the result.
        boolean vssMode = this.volumeShadowCopyService.isSupported() &&
                this.vssRequiredCheck.process(this.vssEnabledSetting.getValue(settingStore), enabledVssServices);

        //Enabled when any of the selected VSS services requires a bootable system state backup.
        boolean enableBackupBootableSystemState = enabledVssServices
                .stream()
                .anyMatch(VssServiceSnap::enableBackupBootableSystemState);

        // The selection is built as the backup builds it, from the setting store, content set and
        // issue handler of this configure call.
        FileSelectionModelEditorFunction fileSelectionModelEditorFunction = this.selectionModelEditorCreator.create(settingStore, issueHandler, selectionContentSet);

        // Shared by both branches. VSS mode only changes the client, writer selection, writer and
        // conversion parts of the scan configuration.
        SizeCalculationStageManagerFactory stageManagerFactory = new SizeCalculationStageManagerFactory(
                this.treeWalkerFactory,
                this.strRes,
                cancellationToken,
                this.networkConnectionManagerFactory,
                storageSystem,
                this.backupEntryScanSettings
        );

        SizeScanConfiguration sizeScanConfiguration;
        // Both branches take the same account ID, selection editor function, service list and
        // stage manager factory. They differ in the client factory, writer IDs, service
        // configurator, selection model factory, conversion and bootable flag.
        if (vssMode) {
            // The conversion lambda ignores its backupType argument and always passes
            // VSS_FSBT_FULL_BACKUP_REQUIRED. It reports to IssueHandler.empty(), so conversion
            // issues do not reach the issueHandler given to configure.
            sizeScanConfiguration = new SizeScanConfiguration(
                    this.accountSettingsManager.getAccountId(),
                    new VssClientFactoryImpl(this.strRes, this.volumeShadowCopyService),
                    fileSelectionModelEditorFunction,
                    enabledFileSelectionEditorServices,
                    this.getSelectedVssWriterClassIds(enabledVssServices),
                    new SizeVssServiceConfigurator(enabledVssServices),
                    new SizeScanSelectionModelFactory(enabledVssServices, issueHandler),
                    (vssWriterSelectionModel, vssDisabledUnchangedOptimizationSet, backupType) -> new EnabledVssSelectionToFileSelection(
                            vssWriterSelectionModel,
                            vssDisabledUnchangedOptimizationSet,
                            VssFileSpecBackupType.VSS_FSBT_FULL_BACKUP_REQUIRED,
                            treePathFactory,
                            vssPathResolver,
                            IssueHandler.empty(),
                            this.strRes,
                            false,
                            false,
                            false
                    ),
                    enableBackupBootableSystemState,
                    stageManagerFactory
            );
            // Logged once per configure call that ends in VSS mode.
            LOGGER.info(this.strRes.getString("volume.shadow.copy.service.enabled"));
        }
        else {
            // Without VSS there are no writer IDs, an empty service configurator, an empty
            // writer selection model and a constant disabled conversion. The bootable system state
            // flag is forced off even if a service asked for it.
            sizeScanConfiguration = new SizeScanConfiguration(
                    this.accountSettingsManager.getAccountId(),
                    new DisabledVssClientFactory(),
                    fileSelectionModelEditorFunction,
                    enabledFileSelectionEditorServices,
                    Collections.emptyList(),
                    SizeVssServiceConfigurator.empty(),
                    ScanSelectionModel::new,
                    VssSelectionModelConfiguratorFactory.constant(new DisabledVssSelectionToFileSelection()),
                    false,
                    stageManagerFactory
            );

            // The disabled message is logged only when VSS is supported but vssMode came out
            // false. On systems without support, nothing is logged.
            if (this.volumeShadowCopyService.isSupported()) {
                LOGGER.info(this.strRes.getString("volume.shadow.copy.service.disabled"));
            }
        }

        // The cancellation token is the one passed to configure, the same one the stage manager
        // factory holds, so cancelling it reaches both.
        return new SizeConfiguration(storageSystem, sizeScanConfiguration, cancellationToken, this.calculatorFunctionsFactory);
    }

    /**
     * Adds each name in list order and passes issueHandler along so problems are reported per
     * volume. An empty list adds nothing.
     */
    private void registerNetworkVolumes(StorageSystem storageSystem, List<String> networkVolumes, IssueHandler issueHandler)
    {
        networkVolumes.forEach(name -> storageSystem.addNetworkVolume(name, issueHandler));
    }

    /**
     * Takes the union of writer class IDs across the services. The HashSet drops duplicates and
     * keeps no order. For example, service A with {w1, w2} and service B with {w2} yield {w1, w2},
     * and an empty service list yields an empty set.
     */
    private Iterable<UUID> getSelectedVssWriterClassIds(List<VssSizeService> vssServices) {
        Set<UUID> writerClassIds = Sets.newHashSet();
        vssServices.forEach(service -> writerClassIds.addAll(service.getSelectedWriterClassIds()));
        return writerClassIds;
    }
}
