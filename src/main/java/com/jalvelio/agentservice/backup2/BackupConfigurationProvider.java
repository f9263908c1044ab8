/*
 * Builds a BackupConfiguration for one account by reading that account's user settings and wiring
 * the scan, VSS, local-copy, snapshot or online output, restore and history services into one
 * object. The single public method, configure, pushes the account profile and licences into
 * AccountSettingsManager first, then reads settings from it, so later reads see that account.
 * Several settings are one-shot flags that configure resets to false and saves, so a second call
 * behaves differently from the first. VSS mode picks either real or disabled implementations of
 * several factories, and the local-copy feature, when enabled, adds an abortion token and a
 * payload channel that the location factories share.
 */
package com.jalvelio.agentservice.backup2;

import com.jalvelio.NetworkCredentialsManager;
import com.jalvelio.agentframework.settings.UserSetting;
import com.jalvelio.agentframework.settings.UserSettings;
import com.jalvelio.agentservice.account.AccountSettingsManager;
import com.jalvelio.agentservice.backup.browse.download.BackupDownloadService;
import com.jalvelio.agentservice.backup.browse.download.BackupDownloadServiceFactory;
import com.jalvelio.agentservice.cloud.StoragePlatformProvider;
import com.jalvelio.agentservice.localcopy.LocalCopyAbortionToken;
import com.jalvelio.agentservice.localcopy.LocalCopyBackupContextFactory;
import com.jalvelio.agentservice.localcopy.LocalCopyBackupService;
import com.jalvelio.agentservice.localcopy.LocalNetworkConfigurationFactory;
import com.jalvelio.agentservice.logging.LogStoragePlatformErrorMessengerService;
import com.jalvelio.agentservice.restore2.RestoreContextFactory;
import com.jalvelio.agentservice.selection.SelectionModelEditorCreator;
import com.jalvelio.agentservice.settings.UserSettingStoreAdapter;
import com.jalvelio.backup.BackupContextFactory;
import com.jalvelio.backup.BackupExtraMode;
import com.jalvelio.backup.BackupFinder;
import com.jalvelio.backup.BackupHistory;
import com.jalvelio.backup.BackupLocationFactory;
import com.jalvelio.backup.BackupScanConfiguration;
import com.jalvelio.backup.BackupVssServiceConfigurator;
import com.jalvelio.backup.InternalBackupLocationFactory;
import com.jalvelio.backup.LocalCopyMetadataService;
import com.jalvelio.backup.PreviousBackupMountFactory;
import com.jalvelio.backup.layout.LayoutService;
import com.jalvelio.backup.localcopy.LocalCopyBackupFactory;
import com.jalvelio.backup.online.OnlineBackupContextFactory;
import com.jalvelio.backup.snapshot.LocalNetworkConfigurationService;
import com.jalvelio.backup.snapshot.SnapshotBackupLocationFactory;
import com.jalvelio.backup.snapshot.SnapshotBackupOutputFactory;
import com.jalvelio.cloud.Account;
import com.jalvelio.cloud.ConnectionContext;
import com.jalvelio.cloud.RetryStatus;
import com.jalvelio.common.AbortionToken;
import com.jalvelio.common.AbortionTokenService;
import com.jalvelio.common.CancellationToken;
import com.jalvelio.common.StringResource;
import com.jalvelio.common.TreePath;
import com.jalvelio.common.TreePathFactory;
import com.jalvelio.common.channel.Channel;
import com.jalvelio.common.feature.Feature;
import com.jalvelio.common.feature.FeatureRegistry;
import com.jalvelio.common.feature.IdentifiableFeature;
import com.jalvelio.common.file.FileSelectionEditorService;
import com.jalvelio.common.file.FileSelectionRegistry;
import com.jalvelio.common.file.FileService;
import com.jalvelio.common.issue.IssueHandler;
import com.jalvelio.common.issue.LogIssueHandler;
import com.jalvelio.common.meta.MetaDataItem;
import com.jalvelio.common.meta.MetaDataService;
import com.jalvelio.common.meta.MetaDataServiceRegistry;
import com.jalvelio.common.system.SystemService;
import com.jalvelio.common.vss.DefaultVssComponentIssueResolver;
import com.jalvelio.common.vss.DefaultVssComponentMessageResolver;
import com.jalvelio.common.vss.VssBackupService;
import com.jalvelio.common.vss.VssComponentsCompletedHandler;
import com.jalvelio.common.vss.VssServiceSnap;
import com.jalvelio.disk.StorageSystem;
import com.jalvelio.disk.StorageSystemService;
import com.jalvelio.dto.localcopy.LocalCopyBaseModel;
import com.jalvelio.dto.localcopy.LocalCopyModel;
import com.jalvelio.dump.DumpService;
import com.jalvelio.dump.DumpServiceRegistry;
import com.jalvelio.restore.OriginalRestoreLocationPolicy;
import com.jalvelio.scan.ScanSelectionModelEditorFunction;
import com.jalvelio.scan.SelectionModelEditorFunction;
import com.jalvelio.security.SecurityServiceProvider;
import com.jalvelio.selection.Authority;
import com.jalvelio.selection.StandardSelectionEditor;
import com.jalvelio.service.backup.BackupConnectionParameters;
import com.jalvelio.service.backup.BackupScanSelectionModelFactory;
import com.jalvelio.service.backup.BackupVssServiceSelectionModelCheckListFactory;
import com.jalvelio.service.files.NetworkVolumeManager;
import com.jalvelio.service.local.copy.LocalCopyFeatureService;
import com.jalvelio.service.vss.VssServiceRegistry;
import com.jalvelio.settings.SettingStore;
import com.jalvelio.vss.DisabledVolumeShadowCopyService;
import com.jalvelio.vss.VolumeShadowCopyService;
import com.jalvelio.vss.VssBackupSpec;
import com.jalvelio.vss.VssBackupType;
import com.jalvelio.vss.VssComponentIssueResolver;
import com.jalvelio.vss.VssComponentMessageResolver;
import com.jalvelio.vss.VssOfflineEntityDetector;
import com.jalvelio.vss.VssRequiredCheck;
import com.jalvelio.vss.scan.BackupScanConfigurationSupport;
import com.jalvelio.vss.scan.ScanSelectionModel;
import com.jalvelio.vss.scan.ScanSelectionModelFactory;
import com.jalvelio.vss.scan.VssComponentCheckFactory;
import com.jalvelio.vss.selection.ComponentPathSupport;
import com.jalvelio.vss.selection.DisabledVssSelectionToFileSelection;
import com.jalvelio.vss.selection.EnabledVssExplicitInclusionService;
import com.jalvelio.vss.selection.EnabledVssSelectionToFileSelection;
import com.jalvelio.vss.selection.VssExplicitInclusionServiceFactory;
import com.jalvelio.vss.selection.VssSelectionModelConfiguratorFactory;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.MessageFormat;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ScheduledExecutorService;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds the long-lived services that every configure call needs; apart from these final references
 * it keeps no state, so each call builds fresh tokens, retry status and factories.
 */
class BackupConfigurationProvider {
    private static final Logger LOGGER = LoggerFactory.getLogger(BackupConfigurationProvider.class);

    private final StringResource strRes;
    private final AccountSettingsManager accountSettingsManager;
    private final SecurityServiceProvider securityServiceProvider;
    private final StorageSystemService storageSystemService;
    private final VolumeShadowCopyService volumeShadowCopyService;
    private final DumpServiceRegistry dumpServiceRegistry;
    private final SystemService systemService;
    private final StoragePlatformProvider storagePlatformProvider;
    private final SelectionModelEditorCreator selectionModelEditorCreator;
    private final LayoutService layoutService;
    private final FileService fileService;
    private final ObjectMapper objectMapper;
    private final BackupDownloadServiceFactory backupDownloadServiceFactory;
    private final VssRequiredCheck vssRequiredCheck;
    private final FeatureRegistry featureRegistry;
    private final BackupFinder backupFinder;
    private final VssServiceRegistry vssServiceRegistry;
    private final MetaDataServiceRegistry metaDataServiceRegistry;
    private final ScheduledExecutorService scheduledExecutorService;
    private final BackupConnectionParametersManager connectionParametersManager;
    private final NetworkVolumeManager networkVolumeManager;
    private final FileSelectionRegistry fileSelectionRegistry;
    private final LocalCopyMetadataService localCopyMetadataService;
    private final LogStoragePlatformErrorMessengerService logStoragePlatformErrorMessenger;
    private final PreviousBackupFinderService previousBackupFinderService;
    private final NetworkCredentialsManager networkCredentialsManager;
    private final LocalNetworkConfigurationFactory localNetworkConfigurationFactory;

    /**
     * Only stores the collaborators; nothing is validated or called here, so a null argument only
     * fails later, inside configure.
     */
    BackupConfigurationProvider(StringResource strRes, SystemService systemService, AccountSettingsManager accountSettingsManager,
                                SecurityServiceProvider securityServiceProvider, StoragePlatformProvider storagePlatformProvider,
                                StorageSystemService storageSystemService, VolumeShadowCopyService volumeShadowCopyService,
                                DumpServiceRegistry dumpServiceRegistry, SelectionModelEditorCreator selectionModelEditorCreator,
                                LayoutService layoutService, FileService fileService, ObjectMapper objectMapper,
                                BackupDownloadServiceFactory backupDownloadServiceFactory, VssServiceRegistry vssServiceRegistry,
                                VssRequiredCheck vssRequiredCheck, FeatureRegistry featureRegistry, BackupFinder backupFinder,
                                MetaDataServiceRegistry metaDataServiceRegistry, ScheduledExecutorService scheduledExecutorService,
                                BackupConnectionParametersManager connectionParametersManager, NetworkVolumeManager networkVolumeManager,
                                FileSelectionRegistry fileSelectionRegistry, LocalCopyMetadataService localCopyMetadataService,
                                LogStoragePlatformErrorMessengerService logStoragePlatformErrorMessenger,
                                PreviousBackupFinderService previousBackupFinderService,
                                NetworkCredentialsManager networkCredentialsManager,
                                LocalNetworkConfigurationFactory localNetworkConfigurationFactory) {
        this.strRes = strRes;
        this.systemService = systemService;
        this.accountSettingsManager = accountSettingsManager;
        this.securityServiceProvider = securityServiceProvider;
        this.storageSystemService = storageSystemService;
        this.volumeShadowCopyService = volumeShadowCopyService;
        this.dumpServiceRegistry = dumpServiceRegistry;
        this.storagePlatformProvider = storagePlatformProvider;
        this.selectionModelEditorCreator = selectionModelEditorCreator;
        this.layoutService = layoutService;
        this.fileService = fileService;
        this.objectMapper = objectMapper;
        this.backupDownloadServiceFactory = backupDownloadServiceFactory;
        this.featureRegistry = featureRegistry;
        this.backupFinder = backupFinder;
        this.vssServiceRegistry = vssServiceRegistry;
        this.vssRequiredCheck = vssRequiredCheck;
        this.metaDataServiceRegistry = metaDataServiceRegistry;
        this.scheduledExecutorService = scheduledExecutorService;
        this.connectionParametersManager = connectionParametersManager;
        this.networkVolumeManager = networkVolumeManager;
        this.fileSelectionRegistry = fileSelectionRegistry;
        this.localCopyMetadataService = localCopyMetadataService;
        this.logStoragePlatformErrorMessenger = logStoragePlatformErrorMessenger;
        this.previousBackupFinderService = previousBackupFinderService;
        this.networkCredentialsManager = networkCredentialsManager;
        this.localNetworkConfigurationFactory = localNetworkConfigurationFactory;
    }

    /**
     * Failures to save the profile or user settings are logged and skipped rather than thrown, so
     * the returned configuration can reflect settings that were changed in memory but never
     * persisted.
     */
    public BackupConfiguration configure(Account account, IssueHandler issueHandler, ConnectionContext connectionContext) throws IOException {
        // The profile and licences are pushed before any setting is read, because the user
        // settings, setting store and feature list obtained below come from the same manager.
        try {
            accountSettingsManager.setProfile(account.getProfile());
        } catch (IOException e) {
            LOGGER.error(strRes.getString("could.not.save.profiled.settings"), e);
        }
        accountSettingsManager.setAccountLicences(account.getAccountLicenses());

        final TreePathFactory treePathFactory = storageSystemService.getTreePathFactory();

        UserSettings userSettings = accountSettingsManager.getUserSettings();
        SettingStore settingStore = accountSettingsManager.getSettingStore();
        // The value returned by log() is what is kept as the connection parameters, and its
        // timeout is applied to the connection context before any service is built.
        BackupConnectionParameters connectionParameters = connectionParametersManager.getSafeConnectionParameters(userSettings).log();
        connectionContext.setTimeoutInMillis(connectionParameters.getConnectionTimeoutInMillis());

        // BACKUP_FULL_MODE is a one-shot flag: the true value read here is passed on to the
        // result, while the stored value is reset to false so the next configure call runs in
        // normal mode unless the flag is set again.
        boolean backupFullMode = UserSetting.BACKUP_FULL_MODE.getBoolean(userSettings);
        if (backupFullMode) {
            UserSetting.BACKUP_FULL_MODE.setValue(userSettings, false);
            try {
                accountSettingsManager.saveUserSettings(userSettings);
            } catch (IOException e) {
                LOGGER.error(strRes.getString("could.not.save.user.settings"), e);
            }
        }

        String backupExtraModeText = UserSetting.BACKUP_EXTRA_MODE.getString(userSettings);
        // The comparison ignores case and falls back to AUTO for null or any other text, so
        // "always" or "ALWAYS" gives ALWAYS while "never" or an empty value gives AUTO.
        BackupExtraMode backupExtraMode = backupExtraModeText != null
                && BackupExtraMode.ALWAYS.toString().equalsIgnoreCase(backupExtraModeText) ? BackupExtraMode.ALWAYS : BackupExtraMode.AUTO;
        LOGGER.info(MessageFormat.format(strRes.getString("backup.extra.mode.0"), backupExtraMode));


        final ScanSelectionModelEditorFunction selectionModelEditorFunction = selectionModelEditorCreator.create(settingStore, issueHandler);

        // Adds the Windows event log folder to the System authority layer of the selection; with
        // SystemRoot set to C:\Windows the included node is C:\Windows\System32\winevt\Logs, and
        // when the variable is absent the editor is returned unchanged.
        final SelectionModelEditorFunction overrideLastModifiedSelectionFunction = (selectionModelEditor) -> {
            StandardSelectionEditor editor = selectionModelEditor.getLayerEditor(Authority.System);
            String systemRoot = systemService.getEnvironmentVariable("SystemRoot");
            if (systemRoot != null) {
                String path = systemRoot + "\\System32\\winevt\\Logs";
                TreePath treePath = treePathFactory.parse(path);
                editor.includeNode(treePath);
            }
            return selectionModelEditor;
        };

        // The network volume names are copied into an immutable list now and registered with the
        // storage system only after the backup output has been chosen.
        ImmutableList<String> networkVolumes = ImmutableList.copyOf(networkVolumeManager.getNetworkVolumes());
        // The VSS registry is given an adapter over the raw user settings rather than the account
        // setting store used by the other registries.
        SettingStore initialSettingStore = new UserSettingStoreAdapter(userSettings);
        StorageSystem storageSystem = storageSystemService.getStorageSystem(settingStore);
        // The list returned here is later extended with the enabled VSS services, so it has to
        // accept additions.
        List<FileSelectionEditorService> enabledFileSelectionEditorServices = fileSelectionRegistry.snapBackupServices(storageSystem);

        List<VssBackupService> allVssServices = vssServiceRegistry.snapBackupServices(initialSettingStore);
        // Only services that report a selection count as enabled and are initialised; the full
        // list is still used below for writer ids, the configurator and the checklist factory.
        List<VssBackupService> enabledVssServices = allVssServices.stream().filter(VssBackupService::hasSelection).collect(Collectors.toList());
        for (VssBackupService enabledVssService : enabledVssServices) {
            enabledVssService.initialise();
        }
        enabledFileSelectionEditorServices.addAll(enabledVssServices.stream().map(FileSelectionEditorService.class::cast).collect(Collectors.toList()));

        boolean vssChosen = UserSetting.BACKUP_ENABLE_VSS.getBoolean(userSettings);
        // This reads the injected field, because the local variable of the same name is declared
        // only further down; VSS mode needs platform support and a positive result from the
        // required-check given the user's choice.
        boolean vssMode = volumeShadowCopyService.isSupported() && vssRequiredCheck.process(vssChosen, enabledVssServices);

        // fsrChecks is true if any enabled service asks for it, while backupChecks and
        // restoreChecks are true only when every enabled service agrees; with no enabled services
        // the first is false and the other two are true.
        boolean fsrChecks = enabledVssServices.stream().anyMatch(VssBackupService::fsrChecks);
        boolean backupChecks = !enabledVssServices.stream().anyMatch(service -> !service.backupChecks());
        boolean restoreChecks = !enabledVssServices.stream().anyMatch(service -> !service.restoreChecks());
        final boolean enableBackupBootableSystemState = enabledVssServices.stream().anyMatch(VssServiceSnap::enableBackupBootableSystemState);
        // This local shadows the field from here on, so the support check and scan configuration
        // below use whichever service the branch selects.
        final VolumeShadowCopyService volumeShadowCopyService;
        final VssOfflineEntityDetector vssOfflineEntityDetector;
        final VssExplicitInclusionServiceFactory vssExplicitInclusionServiceFactory;
        final VssSelectionModelConfiguratorFactory vssSelectionModelConfiguratorFactory;
        final ScanSelectionModelFactory scanSelectionModelFactory;
        final VssBackupType vssBackupType;
        // In VSS mode each factory uses the real implementations built from the enabled services;
        // otherwise disabled or empty versions are used and the backup type is UNDEFINED.
        if (vssMode) {
            volumeShadowCopyService = this.volumeShadowCopyService;
            // Only services that return an offline detector contribute; empty Optionals are
            // dropped before the list is combined.
            vssOfflineEntityDetector = VssOfflineEntityDetector.fromList(enabledVssServices.stream()
                    .map(VssBackupService::offlineForBackup).filter(Optional::isPresent).map(Optional::get).collect(Collectors.toList()));
            vssExplicitInclusionServiceFactory = EnabledVssExplicitInclusionService::new;
            // The lambda captures the check flags computed above, so every configurator it creates
            // shares the same check settings for this configuration.
            vssSelectionModelConfiguratorFactory = (vssWriterSelectionModel, vssDisabledUnchangedOptimizationSet, backupType) ->
                new EnabledVssSelectionToFileSelection(vssWriterSelectionModel, vssDisabledUnchangedOptimizationSet, backupType, treePathFactory,
                        systemService, issueHandler, strRes, fsrChecks, backupChecks, restoreChecks);
            scanSelectionModelFactory = new BackupScanSelectionModelFactory(enabledVssServices, issueHandler);

            // A missing or unrecognised VSS_BACKUP_TYPE name falls back to FULL.
            vssBackupType = VssBackupType.fromName(UserSetting.VSS_BACKUP_TYPE.getString(userSettings)).orElse(VssBackupType.FULL);
        } else {
            vssBackupType = VssBackupType.UNDEFINED;
            volumeShadowCopyService = new DisabledVolumeShadowCopyService();
            vssOfflineEntityDetector = VssOfflineEntityDetector.EMPTY;
            vssExplicitInclusionServiceFactory = VssExplicitInclusionServiceFactory.empty();
            vssSelectionModelConfiguratorFactory = VssSelectionModelConfiguratorFactory.constant(new DisabledVssSelectionToFileSelection());
            scanSelectionModelFactory = ScanSelectionModel::new;
        }

        // Logging here follows the service chosen by the branch above, not the injected one.
        if (volumeShadowCopyService.isSupported()) {
            LOGGER.info(strRes.getString("volume.shadow.copy.service.enabled"));
            LOGGER.info(MessageFormat.format(strRes.getString("volume.shadow.copy.service.backup.type.0"), vssBackupType));
        } else {
            LOGGER.info(strRes.getString("volume.shadow.copy.service.disabled"));
        }

        // Backup history lives in a "history" folder under the configured database directory, so a
        // DB_DIR of D:\data gives D:\data\history.
        final Path applicationStoragePath = Paths.get(UserSetting.DB_DIR.getString(userSettings));
        final Path backupHistoryPath = applicationStoragePath.resolve("history");
        boolean cacheRetrievalEnabled = UserSetting.BACKUP_CACHE_RETRIEVAL_ENABLED.getBoolean(userSettings);
        if (cacheRetrievalEnabled) {
            LOGGER.info(strRes.getString("auto.cache.recovery.enabled"));
        } else {
            LOGGER.info(strRes.getString("auto.cache.recovery.disabled"));
        }

        // The enabled features are both searched for the local-copy service below and passed
        // unchanged into the result.
        List<Feature> features = featureRegistry.allEnabled(settingStore);

        // feature id 80 identifies the local copy feature
        Optional<LocalCopyFeatureService> localCopyFeatureServiceOptional = features.stream()
                .filter(IdentifiableFeature.class::isInstance)
                .map(IdentifiableFeature.class::cast)
                .filter(feature -> feature.getId() == 80)
                .map(LocalCopyFeatureService.class::cast)
                .findFirst();

        // When the local-copy feature is absent, the service Optional is empty and the local-copy
        // token becomes AbortionToken.DISABLED.
        LocalCopyBackupContextFactory localCopyBackupContextFactory = new LocalCopyBackupContextFactory(strRes, securityServiceProvider,
                fileService, localCopyMetadataService);
        Optional<LocalCopyBackupService> localCopyBackupService = localCopyFeatureServiceOptional.map(this::createLocalCopyBackupService);
        // The token is created before the service reaches the context factory, because the
        // adapter's network configuration method reads the token this call stores.
        AbortionToken localCopyAbortionToken = localCopyBackupService.<AbortionToken>map(service -> service.createLocalCopyAbortionToken(issueHandler, "localcopy.failed.0", strRes, logStoragePlatformErrorMessenger))
                .orElse(AbortionToken.DISABLED);
        // The main token wraps the local-copy token and is handed to both the location factory and
        // the context factory, so both watch the same abort state.
        AbortionToken mainAbortionToken = new AbortionTokenService(ImmutableList.of(localCopyAbortionToken));

        LocalCopyBackupFactory localCopyBackupFactory = localCopyBackupContextFactory.createLocalCopyBackupContext(localCopyBackupService, localCopyAbortionToken);
        Optional<Path> localCopyPath = localCopyBackupFactory.getLocalCopyPath();
        // The list is mutable because the snapshot branch appends to it; with local copy and a DR
        // backup it ends with two channels, the local copy path with flag false followed by the
        // snapshot path with flag true.
        List<Channel> payloadPaths =  localCopyPath.map(path -> Lists.newArrayList(new Channel(path, false))).orElseGet(Lists::newArrayList);

        final BackupLocationFactory backupLocationFactory;
        final BackupContextFactory backupContextFactory;
        // DR_BACKUP is also one-shot: when set it selects the snapshot location and output for
        // this run only, and is then reset to false and saved.
        final boolean drBackup = UserSetting.DR_BACKUP.getBoolean(userSettings);
        if (drBackup) {
            String snapshotBackupPath = UserSetting.DR_DISK_BACKUP_PATH.getString(userSettings);
            payloadPaths.add(new Channel(Paths.get(snapshotBackupPath), true));
            LOGGER.info(MessageFormat.format(strRes.getString("creating.snapshot.backup.in.0"), snapshotBackupPath));

            backupLocationFactory = new SnapshotBackupLocationFactory(backupHistoryPath, payloadPaths, mainAbortionToken, localCopyAbortionToken);

            backupContextFactory = new SnapshotBackupOutputFactory(strRes, treePathFactory, securityServiceProvider, mainAbortionToken);

            UserSetting.DR_BACKUP.setValue(userSettings, false);
            try {
                accountSettingsManager.saveUserSettings(userSettings);
            } catch (IOException e) {
                LOGGER.error(strRes.getString("could.not.save.user.settings"), e);
            }
        } else {
            // The location factory is assigned first because the online context factory takes it
            // as an argument, along with pool size, heartbeat and network utilisation from the
            // connection parameters.
            backupLocationFactory = new InternalBackupLocationFactory(backupHistoryPath, payloadPaths, mainAbortionToken, localCopyAbortionToken);
            backupContextFactory = new OnlineBackupContextFactory(
                    strRes,
                    treePathFactory,
                    securityServiceProvider,
                    layoutService,
                    fileService,
                    objectMapper,
                    backupFinder,
                    backupLocationFactory,
                    connectionParameters.getConnectionPoolSize(),
                    connectionParameters.getHeartbeatTimeoutInMillis(),
                    mainAbortionToken,
                    connectionParameters.getNetworkUtilisationProvider(),
                    scheduledExecutorService);
        }

        // Each network volume is added to the storage system that the scan, restore location
        // policy and download service were built from.
        registerNetworkVolumes(issueHandler, storageSystem, networkVolumes);

        List<DumpService> dumpServices = dumpServiceRegistry.allReady(settingStore, issueHandler);

        List<MetaDataService> metaDataServices = metaDataServiceRegistry.allEnabled(settingStore);

        // A new retry status is created for every configure call, and the restore context uses the
        // same retry count and delay as the backup itself, with cancellation disabled.
        RetryStatus retryStatus = new RetryStatus();
        RestoreContextFactory restoreContextFactory = new RestoreContextFactory(
                settingStore,
                storagePlatformProvider,
                connectionParameters.getMaximumRetryCount(),
                connectionParameters.getRetryDelayInMillis(),
                CancellationToken.DISABLED,
                retryStatus,
                strRes,
                accountSettingsManager,
                fileService);

        final OriginalRestoreLocationPolicy restoreLocationPolicy = new OriginalRestoreLocationPolicy(storageSystem);
        BackupDownloadService backupDownloadService = backupDownloadServiceFactory.createService(storageSystem, restoreContextFactory);

        // Each resolver collects only the messages that enabled services actually supply; services
        // that return an empty Optional add nothing.
        final VssComponentMessageResolver componentAddedMessageResolver = DefaultVssComponentMessageResolver.backupComponentAdded(strRes,
                enabledVssServices.stream().map(VssBackupService::backupAdded).filter(Optional::isPresent).map(Optional::get).collect(Collectors.toList()));
        final VssComponentMessageResolver componentSucceededMessageResolver = DefaultVssComponentMessageResolver.backupComponentSucceeded(strRes,
                enabledVssServices.stream().map(VssBackupService::backupSuccess).filter(Optional::isPresent).map(Optional::get).collect(Collectors.toList()));
        final VssComponentIssueResolver componentIssueResolver = DefaultVssComponentIssueResolver.backupFailed(
                enabledVssServices.stream().map(VssBackupService::backupFailed).filter(Optional::isPresent).map(Optional::get).collect(Collectors.toList()));

        // A set is used so that an item supplied by both a metadata service and the selection
        // editor creator appears only once.
        Set<MetaDataItem> metaDataItemSet = new HashSet<>();

        metaDataItemSet.addAll(metaDataServices.stream().map(MetaDataService::metaData).filter(Optional::isPresent).map(Optional::get).collect(Collectors.toList()));
        metaDataItemSet.addAll(selectionModelEditorCreator.getMetaDataItems());

        // The backup spec takes writer ids from every VSS service, while the scan support below
        // takes ids from enabled services only; with one enabled service on writer A and one
        // disabled service on writer B, the spec holds A and B and the scan support holds A.
        Set<UUID> writerClassIds = getVssWriterClassIds(allVssServices);
        // The third argument is true whenever at least one writer id was found.
        VssBackupSpec vssBackupSpecification = new VssBackupSpec(vssBackupType, enableBackupBootableSystemState, !writerClassIds.isEmpty(), writerClassIds.toArray(new UUID[writerClassIds.size()]));
        BackupScanConfiguration scanConfiguration = new BackupScanConfiguration(
                UUID.fromString(account.getId()),
                new BackupScanConfigurationSupport(
                        strRes,
                        new ComponentPathSupport(treePathFactory),
                        getVssWriterClassIds(enabledVssServices),
                        scanSelectionModelFactory,
                        volumeShadowCopyService,
                        vssExplicitInclusionServiceFactory,
                        vssSelectionModelConfiguratorFactory,
                        vssOfflineEntityDetector),
                selectionModelEditorFunction,
                overrideLastModifiedSelectionFunction,
                enabledFileSelectionEditorServices,
                componentAddedMessageResolver,
                componentSucceededMessageResolver,
                componentIssueResolver,
                VssComponentsCompletedHandler.from(enabledVssServices),
                metaDataItemSet,
                new BackupVssServiceConfigurator(allVssServices, enabledVssServices),
                vssBackupSpecification,
                new BackupVssServiceSelectionModelCheckListFactory(allVssServices),
                VssComponentCheckFactory.fromList(VssBackupService.getVssComponentCheckFactories(enabledVssServices)),
                networkCredentialsManager,
                localCopyBackupFactory.getLocalNetworkConfiguration(),
                issueHandler);

        // History is read from the path the location factory reports, which is built from the
        // backup history path passed to it above.
        BackupHistory backupHistory = new BackupHistory(backupLocationFactory.getBackupHistoryPath(), backupFinder, strRes, layoutService, fileService, objectMapper);
        // Retry count and delay from the connection parameters appear both here and in the restore
        // context, so backup and restore follow the same retry settings.
        return new BackupConfiguration(
                settingStore,
                storageSystem,
                features,
                dumpServices,
                scanConfiguration,
                backupLocationFactory,
                backupContextFactory,
                backupFullMode,
                backupExtraMode,
                connectionParameters.getMaximumRetryCount(),
                connectionParameters.getRetryDelayInMillis(),
                connectionParameters.getMaximumConcurrentDevices(),
                backupFinder,
                backupDownloadService,
                account.getSmallFileThreshold(),
                metaDataItemSet,
                (context, copyBaseInfo) -> new PreviousBackupMountFactory(cacheRetrievalEnabled, context, strRes, copyBaseInfo),
                localCopyBackupFactory,
                backupHistory,
                logStoragePlatformErrorMessenger,
                previousBackupFinderService);
    }

    /**
     * Issues reported while adding a volume go through a LogIssueHandler that wraps the caller's
     * handler, and each name is added one at a time in list order.
     */
    private void registerNetworkVolumes(IssueHandler issueHandler, StorageSystem storageSystem, ImmutableList<String> networkVolumes) {
        LogIssueHandler logIssueHandler = new LogIssueHandler(strRes, LOGGER, issueHandler);
        networkVolumes.forEach(name -> storageSystem.addNetworkVolume(name, logIssueHandler));
    }

    /**
     * Returns the union of the services' writer ids; a writer shared by two services appears once,
     * and an empty service list gives an empty set.
     */
    private Set<UUID> getVssWriterClassIds(List<VssBackupService> vssServices) {
        Set<UUID> writerClassIds = Sets.newHashSet();
        vssServices.forEach(service -> writerClassIds.addAll(service.getWriterIds()));
        return writerClassIds;
    }

    /**
     * Adapts the local-copy feature to LocalCopyBackupService; the model is read once here, so
     * path and threshold come from the model as it was at creation.
     */
    private LocalCopyBackupService createLocalCopyBackupService(LocalCopyFeatureService localCopyFeatureService) {
        LocalCopyModel model = localCopyFeatureService.getModel();
        return new LocalCopyBackupService() {

            // Set only by createLocalCopyAbortionToken and read by
            // createLocalNetworkConfigurationService, so the token must be created first; until
            // then the field is null.
            private AbortionToken abortionToken;

            @Override
            public Path getLocalCopyPath() {
                // A new Path is built from the model's path string on every call, and the abortion
                // token below uses it as its local-copy path.
                return Paths.get(model.getPath());
            }

            @Override
            public long getGlobalThreshold() {
                return model.getGlobalThreshold();
            }

            @Override
            public Optional<LocalCopyBaseModel> findLocalBase(UUID accountId, String backupDate) {
                return localCopyFeatureService.findLocalBase(accountId, backupDate);
            }

            @Override
            public LocalCopyAbortionToken createLocalCopyAbortionToken(IssueHandler issueHandler, String contextResource, StringResource strRes, LogStoragePlatformErrorMessengerService logStoragePlatformErrorMessengerService) {
                // Each call builds a token with its own AbortionTokenService and replaces the
                // stored one, so the network configuration uses the token from the most recent
                // call.
                LocalCopyAbortionToken localCopyAbortionToken = new LocalCopyAbortionToken(new AbortionTokenService(), issueHandler, contextResource, strRes, getLocalCopyPath(), logStoragePlatformErrorMessengerService);
                this.abortionToken = localCopyAbortionToken;
                return localCopyAbortionToken;
            }

            @Override
            public Optional<LocalNetworkConfigurationService> createLocalNetworkConfigurationService() {
                // The network configuration gets the model, the feature's credentials and the
                // stored token, and may return empty when the factory does not create a service.
                return localNetworkConfigurationFactory.createLocalNetworkConfigurationService(model, localCopyFeatureService.getCredentials(), abortionToken);
            }
        };
    }

}
