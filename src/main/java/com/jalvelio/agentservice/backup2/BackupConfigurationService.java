/*
 * Builds the configuration for one backup run: one provider factory serves non-Windows hosts and
 * one serves Windows, and Spring registers only the one whose platform condition matches. Each
 * provider's configure first calls getCommonBackupTaskConfig, which reads the setting store and
 * builds the storage system, file selections, location and context factories, stage manager and
 * metadata set. It then adds a platform-specific scan configuration and a
 * BackupScanCalculatorFactory, and getBackupTaskConfiguration packs everything into a
 * BackupConfiguration. The Windows path also decides whether Volume Shadow Copy is used and wires
 * the enabled VSS services into the scan. The full-mode and snapshot settings are one-shot and are
 * cleared once consumed, and a single FileRedirectTracker is shared by every configuration this
 * bean produces.
 */
package com.jalvelio.agentservice.backup2;

import com.jalvelio.NetworkCredentialsManager;
import com.jalvelio.ProgressTracker;
import com.jalvelio.agentservice.account.AccountSettingsManager;
import com.jalvelio.agentservice.localcopy.LocalCopyBackupContextFactory;
import com.jalvelio.agentservice.localcopy.LocalCopyBackupService;
import com.jalvelio.agentservice.localcopy.LocalCopyFailureToken;
import com.jalvelio.agentservice.selection.SelectionModelEditorCreator;
import com.jalvelio.backup.BackupAnalysisIssueConsolidator;
import com.jalvelio.backup.BackupContext;
import com.jalvelio.backup.BackupContextFactory;
import com.jalvelio.backup.BackupExtraMode;
import com.jalvelio.backup.BackupFinder;
import com.jalvelio.backup.BackupHistory;
import com.jalvelio.backup.BackupInfo;
import com.jalvelio.backup.BackupLocationFactory;
import com.jalvelio.backup.BackupProgress;
import com.jalvelio.backup.BackupSelectionSpecFactory;
import com.jalvelio.backup.BackupVssServiceConfigurator;
import com.jalvelio.backup.BaseBackupInfo;
import com.jalvelio.backup.CbtSupplierService;
import com.jalvelio.backup.GeneralBackupCalculatorScanConfiguration;
import com.jalvelio.backup.MountPointBackupMountOutputControlFactory;
import com.jalvelio.backup.InternalBackupLocationFactory;
import com.jalvelio.backup.OnlineBackupLocationFactory;
import com.jalvelio.backup.PreviousBackupMountFactory;
import com.jalvelio.backup.UnixBackupScanConfiguration;
import com.jalvelio.backup.WindowsBackupScanConfiguration;
import com.jalvelio.backup.calculator.BackupCalculatorExecutorFactory;
import com.jalvelio.backup.calculator.BackupCalculatorFunctions;
import com.jalvelio.backup.calculator.UnixSnapshotBackupCalculator;
import com.jalvelio.backup.calculator.WindowsBackupCalculator;
import com.jalvelio.backup.check.SelectionModelCheckService;
import com.jalvelio.backup.estimation.BackupEntryScanSettings;
import com.jalvelio.backup.layout.LayoutService;
import com.jalvelio.backup.localcopy.LocalCopyBackupFactory;
import com.jalvelio.backup.online.OnlineBackupContextFactory;
import com.jalvelio.backup.payload.UnselectedLinkIndexEntryEvaluator;
import com.jalvelio.backup.snapshot.GlobalThreshold;
import com.jalvelio.backup.snapshot.SnapshotBackupLocationFactory;
import com.jalvelio.backup.snapshot.SnapshotBackupOutputFactory;
import com.jalvelio.backup.BackupAccumulator;
import com.jalvelio.backup.statistics.BackupResult;
import com.jalvelio.backup.tracking.FeatureStatsAccumulatorService;
import com.jalvelio.check.VolumeCheck;
import com.jalvelio.cloud.Account;
import com.jalvelio.cloud.BackupAnalysis;
import com.jalvelio.cloud.ConnectionContext;
import com.jalvelio.cloud.RetryStatus;
import com.jalvelio.common.AbortionToken;
import com.jalvelio.common.AbortionTokenService;
import com.jalvelio.common.CancellationToken;
import com.jalvelio.common.FailureToken;
import com.jalvelio.common.FileRedirectTracker;
import com.jalvelio.common.IndexCustomizer;
import com.jalvelio.common.SelectionModelCustomizer;
import com.jalvelio.common.StatusText;
import com.jalvelio.common.StringResource;
import com.jalvelio.common.channel.Channel;
import com.jalvelio.common.feature.Feature;
import com.jalvelio.common.feature.FeatureRegistry;
import com.jalvelio.common.feature.FeatureType;
import com.jalvelio.common.feature.IdentifiableFeature;
import com.jalvelio.common.file.FeatureFileSelections;
import com.jalvelio.common.file.FileSelectionEditorService;
import com.jalvelio.common.file.FileSelectionRegistry;
import com.jalvelio.common.file.FileService;
import com.jalvelio.common.format.ByteSizeFormatter;
import com.jalvelio.common.issue.IssueHandler;
import com.jalvelio.common.meta.MetaDataItem;
import com.jalvelio.common.meta.MetaDataService;
import com.jalvelio.common.meta.MetaDataServiceRegistry;
import com.jalvelio.common.system.SystemService;
import com.jalvelio.common.TreePath;
import com.jalvelio.common.TreePathFactory;
import com.jalvelio.common.vss.DefaultVssComponentIssueResolver;
import com.jalvelio.common.vss.DefaultVssComponentMessageResolver;
import com.jalvelio.common.vss.VssBackupService;
import com.jalvelio.common.vss.VssComponentsCompletedHandler;
import com.jalvelio.common.vss.VssServiceSnap;
import com.jalvelio.config.NotWindowsCondition;
import com.jalvelio.config.WindowsCondition;
import com.jalvelio.disk.HardLinkSupport;
import com.jalvelio.disk.NetworkConnectionManager;
import com.jalvelio.disk.StorageSystem;
import com.jalvelio.disk.StorageSystemService;
import com.jalvelio.disk.TreeWalkerFactory;
import com.jalvelio.dto.localcopy.LocalCopyBaseModel;
import com.jalvelio.dto.localcopy.LocalCopyModel;
import com.jalvelio.dto.tasks.TaskProgressStageInfo;
import com.jalvelio.dump.DumpService;
import com.jalvelio.dump.DumpServiceRegistry;
import com.jalvelio.index.ExtraDataKeyFilterService;
import com.jalvelio.indexio.ExtraDataKeyFilter;
import com.jalvelio.network.NetworkConnectionManagerFactory;
import com.jalvelio.restore.snapshot.SnapshotBackupMountPayloadInputProviderFactory;
import com.jalvelio.scan.FileSelectionModelEditorFunction;
import com.jalvelio.scan.ScanCompletionServiceFactory;
import com.jalvelio.scan.ScanExecutorServiceFactory;
import com.jalvelio.scan.SelectionModelEditorFunction;
import com.jalvelio.scan.Volume;
import com.jalvelio.scan.calculator.Calculator;
import com.jalvelio.scan.calculator.CalculatorFunctions;
import com.jalvelio.scan.calculator.CalculatorFunctionsFactory;
import com.jalvelio.scan.calculator.ScanCalculator;
import com.jalvelio.scan.calculator.ScanCalculatorImpl;
import com.jalvelio.security.SecurityServiceProvider;
import com.jalvelio.selection.Authority;
import com.jalvelio.selection.ItemNameFilter;
import com.jalvelio.selection.SelectionModel;
import com.jalvelio.selection.StandardSelectionEditor;
import com.jalvelio.selection.WildcardPattern;
import com.jalvelio.selection.basic.BasicLayeredSelectionModelEditor;
import com.jalvelio.selection.basic.BasicSelectionSpec;
import com.jalvelio.service.backup.BackupConnectionParameters;
import com.jalvelio.service.backup.BackupDownloadService;
import com.jalvelio.service.backup.BackupDownloadServiceFactory;
import com.jalvelio.service.backup.BackupVssServiceSelectionModelCheckListFactory;
import com.jalvelio.service.cbtvss.VssCbtFeatureService;
import com.jalvelio.service.files.NetworkVolumeManager;
import com.jalvelio.service.fsr.common.FsrFeature;
import com.jalvelio.service.local.copy.LocalCopyFeatureService;
import com.jalvelio.service.restore.RestoreContextFactory;
import com.jalvelio.service.restore.RestoreContextService;
import com.jalvelio.service.vss.VssServiceRegistry;
import com.jalvelio.settings.SettingStore;
import com.jalvelio.shared.backup.PatchOpenFilesMode;
import com.jalvelio.shared.settings.AlwaysProcessPathsSetting;
import com.jalvelio.shared.settings.AlwaysProcessWildcardSetting;
import com.jalvelio.shared.settings.BackupCacheRetrievalEnabledSetting;
import com.jalvelio.shared.settings.BackupExtraModeSetting;
import com.jalvelio.shared.settings.BackupFullModeSetting;
import com.jalvelio.shared.settings.BackupPatchOpenFilesSetting;
import com.jalvelio.shared.settings.DataDirectorySetting;
import com.jalvelio.shared.settings.DeduplicateBackupSetting;
import com.jalvelio.shared.settings.SnapshotBackupEnabledSetting;
import com.jalvelio.shared.settings.VssBackupTypeSetting;
import com.jalvelio.shared.settings.VssEnabledSetting;
import com.jalvelio.shared.settings.VssWriterOfflineSetting;
import com.jalvelio.shared.utils.SettingUtils;
import com.jalvelio.stage.manager.factories.BackupStageManagerFactory;
import com.jalvelio.stage.manager.factories.StagedBackupManagerServiceFactory;
import com.jalvelio.stage.manager.factories.StreamBackupManagerServiceFactory;
import com.jalvelio.volsnap.VolumeSnapshotDecoratorServiceRegistry;
import com.jalvelio.vss.VolumeShadowCopyService;
import com.jalvelio.vss.VssBackupSet;
import com.jalvelio.vss.VssBackupSpec;
import com.jalvelio.vss.VssComponentMessageResolver;
import com.jalvelio.vss.VssOfflineEntityDetector;
import com.jalvelio.vss.VssRequiredCheck;
import com.jalvelio.vss.model.VssPathResolver;
import com.jalvelio.vss.model.VssPathResolverProvider;
import com.jalvelio.vss.scan.BackupScanConfigurationSupport;
import com.jalvelio.vss.scan.SelectionSpecFactory;
import com.jalvelio.vss.scan.VolumeShadowCopyServiceStatusDecorator;
import com.jalvelio.vss.scan.VssComponentCheck;
import com.jalvelio.vss.scan.VssComponentCheckFactory;
import com.jalvelio.vss.selection.ComponentPathSupport;
import com.jalvelio.vss.selection.DisabledVssSelectionToFileSelection;
import com.jalvelio.vss.selection.EnabledVssExplicitInclusionService;
import com.jalvelio.vss.selection.EnabledVssSelectionToFileSelection;
import com.jalvelio.vss.selection.VssExplicitInclusionServiceFactory;
import com.jalvelio.vss.selection.VssSelectionModelConfiguratorFactory;
import com.jalvelio.vss.VssBackupType;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.Splitter;
import com.google.common.base.Strings;
import com.google.common.collect.Sets;
import com.talrotro.archiving.backup.RehydrationServiceBackupInstaller;
import com.talrotro.archiving.backup.RehydrationServiceBackupInstallerFactory;
import com.talrotro.telemetry.TelemetrySession;
import com.talrotro.volsnap.SnapshotClient;
import com.talrotro.volsnap.SnapshotSet;
import com.talrotro.volsnap.snapshot.BackupSnapshotSet;
import com.talrotro.volsnap.snapshot.SnapshotSetFactory;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.MessageFormat;
import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ScheduledExecutorService;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Conditional;
import org.springframework.stereotype.Component;

/**
 * A single Spring bean. The provider factories nested in it are inner, not static, classes, so
 * they read this bean's injected fields such as settingStore, strRes and treeWalkerFactory
 * directly, without passing them along.
 */
@Component
class BackupConfigurationService {

    /**
     * Staging is chosen only when deduplication is switched on and the backup is not a snapshot.
     * For example, deduplication true with a snapshot path gives false, and deduplication true
     * without one gives true. getStageManagerServiceFactory and getTotalStageCount both follow
     * this result.
     */
    private boolean isStageBackup(final SettingStore settingStore, final boolean isSnapshotBackup) {

        return (deduplicateBackupSetting.getValue(settingStore) && !isSnapshotBackup);
    }

    /**
     * Register any network volumes that have been configured into the accumulated storage system
     *
     * @param storageSystem  to which the network volumes should be registered
     * @param networkVolumes to be registered in the storage system
     * @param issueHandler   to which problems adding a volume are reported
     */
    private void registerNetworkVolumes(final StorageSystem storageSystem, final List<String> networkVolumes, final IssueHandler issueHandler) {

        // Each name is handed to the storage system in list order, one call per name, with the
        // issue handler for reporting. An empty list leaves the storage system untouched.
        networkVolumes.forEach(name -> storageSystem.addNetworkVolume(name, issueHandler));
    }

    /**
     * Platform hook that supplies the function stored as overrideLastModifiedSelectionFunction in
     * CommonBackupTaskConfig. The default implementation returns the editor it is given unchanged,
     * and that is all the non-Windows implementation provides. The treePathFactory parameter lets
     * an implementation build platform paths.
     */
    private interface Configurer {

        default SelectionModelEditorFunction getIgnoreLastModifiedSelectionFunction(final TreePathFactory treePathFactory) {
            return selectionModelEditor -> selectionModelEditor;
        }
    }

    /**
     * Registered only when NotWindowsCondition matches and adds nothing to the interface, so on
     * those hosts the injected Configurer applies the identity edit.
     */
    @Component
    @Conditional(NotWindowsCondition.class)
    private static class NonWindowsConfigurerImpl implements Configurer {
    }

    /**
     * Non-static so that its lambda can reach the outer systemService. It is registered only when
     * WindowsCondition matches.
     */
    @Component
    @Conditional(WindowsCondition.class)
    private class WindowsConfigurerImpl implements Configurer {

        @Override
        public SelectionModelEditorFunction getIgnoreLastModifiedSelectionFunction(final TreePathFactory treePathFactory) {
            // SystemRoot is read each time the returned function runs, not when the function is
            // created. With SystemRoot set to C:\Windows, the function includes
            // C:\Windows\System32\winevt\Logs in the System layer and clears C:\Windows\WinSxS in
            // the ShadowCopyFeature layer, using the factory to parse both strings.
            return selectionModelEditor -> {
                // access the environment variable and create a tree path out of it
                final String systemRoot = systemService.getEnvironmentVariable("SystemRoot");
                // Without the variable no absolute path can be built, so the editor passes through
                // with no edits at all.
                if (null == systemRoot) {
                    return selectionModelEditor;
                }

                // include System32\winevt\Logs in system layer
                StandardSelectionEditor systemEditor = selectionModelEditor.getLayerEditor(Authority.System);
                systemEditor.includeNode(treePathFactory.parse(systemRoot + "\\System32\\winevt\\Logs"));

                // clear WinSxS in shadow copy feature layer
                StandardSelectionEditor shadowEditor = selectionModelEditor.getLayerEditor(Authority.ShadowCopyFeature);
                shadowEditor.clearNode(treePathFactory.parse(systemRoot + "\\WinSxS"));

                // The same editor instance is returned after being changed in place, matching the
                // identity default, so callers can treat both implementations alike.
                return selectionModelEditor;
            };
        }
    }

    /**
     * Non-Windows provider factory. Its providers build a UnixBackupScanConfiguration and a
     * UnixSnapshotBackupCalculator, pass false for vssEnabled and give each snapshot client an
     * empty VSS component check.
     */
    @Component
    @Conditional(NotWindowsCondition.class)
    class ForNonWindows implements BackupTaskConfigurationProvider.NonVssProviderFactory {

        private final Configurer configurer;
        /**
         * Looked up once per snapshot set created by the Unix calculator, to get that set's
         * decorator under the current settings.
         */
        private final VolumeSnapshotDecoratorServiceRegistry<BackupSnapshotSet> snapshotDecoratorServiceRegistry;
        /**
         * Handed to each UnixSnapshotBackupCalculator, which uses it for its snapshot sets.
         */
        private final SnapshotSetFactory snapshotSetFactory;

        ForNonWindows(final Configurer configurer, final VolumeSnapshotDecoratorServiceRegistry<BackupSnapshotSet> snapshotDecoratorServiceRegistry, final SnapshotSetFactory snapshotSetFactory) {
            this.configurer = configurer;
            this.snapshotDecoratorServiceRegistry = snapshotDecoratorServiceRegistry;
            this.snapshotSetFactory = snapshotSetFactory;
        }

        @Override
        public BackupTaskConfigurationProvider createProvider(final NetworkConnectionManagerFactory networkConnectionManagerFactory,
                                                              final String snapshotPath) {

            // A regular backup passes null import parameters. In getCommonBackupTaskConfig this
            // leaves fakeRoots null when the storage system is requested.
            return new BackupConfigurationProvider(networkConnectionManagerFactory, snapshotPath, null);
        }

        @Override
        public BackupTaskConfigurationProvider createImportProvider(final NetworkConnectionManagerFactory networkConnectionManagerFactory, final String snapshotPath, final BackupImportParameters importParameters) {

            // The import parameters only seed the storage system's fake roots. Whether everything
            // is selected for an import depends on the separate importTask flag given to
            // configure.
            return new BackupConfigurationProvider(networkConnectionManagerFactory, snapshotPath, importParameters);
        }

        /**
         * Holds the network manager factory, snapshot path and optional import parameters for one
         * provider. Each configure call builds a fresh configuration from them, together with the
         * account and analysis it is given.
         */
        class BackupConfigurationProvider implements BackupTaskConfigurationProvider {

            private final NetworkConnectionManagerFactory networkConnectionManagerFactory;
            private final String snapshotPath;
            private final BackupImportParameters importParameters;

            BackupConfigurationProvider(final NetworkConnectionManagerFactory networkConnectionManagerFactory, final String snapshotPath, final BackupImportParameters importParameters) {
                this.networkConnectionManagerFactory = networkConnectionManagerFactory;
                this.snapshotPath = snapshotPath;
                this.importParameters = importParameters;
            }

            @Override
            public BackupTaskConfiguration configure(final Account account,
                                                     final IssueHandler issueHandler,
                                                     final CancellationToken cancellationToken,
                                                     final ConnectionContext connectionContext,
                                                     final BackupAnalysis analysis,
                                                     final boolean importTask,
                                                     final TelemetrySession telemetrySession)
            {
                // configure the common parts first
                final CommonBackupTaskConfig commonBackupTaskConfig = getCommonBackupTaskConfig(account, issueHandler, cancellationToken, connectionContext,
                        analysis, importTask, telemetrySession, snapshotPath, configurer, importParameters, networkConnectionManagerFactory);

                // The account id must be a UUID string, because UUID.fromString throws
                // IllegalArgumentException otherwise. Both suppliers call
                // networkConnectionManagerFactory.create(false) each time they are asked, so every
                // request yields a separate manager. The feature statistics and selection check
                // services are new for every configure call.
                final UnixBackupScanConfiguration scanConfiguration = new UnixBackupScanConfiguration(
                        UUID.fromString(account.getId()),
                        commonBackupTaskConfig.selectionModelEditorFunction,
                        commonBackupTaskConfig.overrideLastModifiedSelectionFunction,
                        buildMandatoryPatchingFunction(commonBackupTaskConfig.treePathFactory),
                        commonBackupTaskConfig.enabledFileSelectionEditorServices,
                        commonBackupTaskConfig.metaDataItemSet,
                        () -> networkConnectionManagerFactory.create(false),
                        () -> networkConnectionManagerFactory.create(false),
                        strRes,
                        commonBackupTaskConfig.stageManagerServiceFactory,
                        fileRedirectTracker,
                        new FeatureStatsAccumulatorService(strRes),
                        new SelectionModelCheckService(strRes));

                // configure specifics for non-windows machine
                final BackupScanCalculatorFactory scanCalculatorFactory = createScanCalculatorFactory(scanConfiguration);

                // configure common parts and rest of the specifics
                return getBackupTaskConfiguration(account, commonBackupTaskConfig, scanConfiguration, scanCalculatorFactory, false);
            }

            /**
             * Only returns a factory lambda; nothing is built until the lambda runs. Every run of
             * the lambda creates its own key filter, CalculatorFunctions,
             * BackupCalculatorFunctions and Unix calculator, so separate scans do not share these
             * objects. They do share the captured scan configuration and snapshotPath.
             */
            private BackupScanCalculatorFactory createScanCalculatorFactory(final UnixBackupScanConfiguration scanConfiguration) {
                return (telemetrySession,
                        backupExtraMode,
                        patchOpenFilesMode,
                        issueHandler,
                        storageSystem,
                        volumeChecksFunction,
                        mountPointOutputFactory,
                        lastBackupInfo,
                        backupContext,
                        cancellationToken,
                        indexCustomizer,
                        scanExecutorServiceFactory,
                        scanCompletionServiceFactory,
                        previousBackupMountFactory,
                        networkConnectionManagerService,
                        baseBackupInfo,
                        progressTracker,
                        taskProgressStageInfo,
                        statusText,
                        backupLocationFactory,
                        localCopyEnabled,
                        importRedirectionFunction,
                        backupDate) -> {

                    // A new filter is built from the current settings for each scan. It is
                    // separate from the ExtraDataKeyFilterService that getCommonBackupTaskConfig
                    // made for the stage manager.
                    final ExtraDataKeyFilterService extraDataKeyFilterService = new ExtraDataKeyFilterService(settingStore, strRes);
                    // Bound to this scan's storage system and issue handler. The same instance
                    // goes to the Unix calculator and to createScanCalculator, so both work
                    // through one set of calculator functions.
                    final CalculatorFunctions calculatorFunctions = calculatorFunctionsFactory.create(storageSystem, issueHandler);
                    // The calculator functions receive the captured Unix scan configuration, this
                    // bean's shared services and the run's local-copy flag and import redirection
                    // function.
                    final BackupCalculatorFunctions backupCalculatorFunctions = getBackupCalculatorFunctions(
                            telemetrySession,
                            backupExtraMode,
                            patchOpenFilesMode,
                            issueHandler,
                            storageSystem,
                            scanConfiguration,
                            mountPointOutputFactory,
                            securityServiceProvider,
                            backupContext,
                            cancellationToken,
                            previousBackupMountFactory,
                            networkConnectionManagerService,
                            backupLocationFactory,
                            hardLinkSupport,
                            backupEntryScanSettings,
                            localCopyEnabled,
                            importRedirectionFunction,
                            treeWalkerFactory,
                            extraDataKeyFilterService
                    );

                    // The final argument is a function, evaluated once for each snapshot set
                    // rather than now. It asks the registry for that set's decorator, using the
                    // setting store, this scan's issue handler and its cancellation token.
                    final UnixSnapshotBackupCalculator unixSnapshotBackupCalculator = new UnixSnapshotBackupCalculator(
                            telemetrySession,
                            issueHandler,
                            storageSystem,
                            scanConfiguration,
                            volumeChecksFunction,
                            mountPointOutputFactory,
                            lastBackupInfo,
                            securityServiceProvider,
                            backupContext,
                            cancellationToken,
                            strRes,
                            indexCustomizer,
                            previousBackupMountFactory,
                            snapshotPath,
                            baseBackupInfo,
                            calculatorFunctions,
                            progressTracker,
                            backupCalculatorFunctions,
                            snapshotSetFactory,
                            backupDate,
                            snapshotSet -> snapshotDecoratorServiceRegistry.forSnapshotSet(
                                    settingStore,
                                    issueHandler,
                                    cancellationToken,
                                    snapshotSet
                            )
                    );

                    // Unix scans have no VSS writers, so every snapshot client gets
                    // VssComponentCheck.empty().
                    return createScanCalculator(storageSystem, cancellationToken, scanExecutorServiceFactory, scanCompletionServiceFactory, unixSnapshotBackupCalculator, calculatorFunctions, client -> VssComponentCheck.empty(), progressTracker, taskProgressStageInfo, statusText);
                };
            }
        }
    }

    /**
     * Creates a new BackupHistory rooted at the location factory's history path on every call.
     * getBackupTaskConfiguration calls it once per configuration.
     */
    private BackupHistory createBackupHistory(final BackupLocationFactory backupLocationFactory) {

        return new BackupHistory(backupLocationFactory.getBackupHistoryPath(), backupFinder, strRes, layoutService, fileService, objectMapper);
    }

    /**
     * The stream is lazy, so the cancellation check runs just before each service is queried. Once
     * the token is cancelled, the remaining services are skipped, while results already gathered
     * are kept. Empty results are dropped before flattening, and the set merges equal items, so
     * two services returning the same item yield one entry.
     */
    private Set<MetaDataItem> gatherMetaDataItemSet(final CancellationToken cancellationToken, final List<MetaDataService> metaDataServices) {
        LOGGER.debug("gathering metaData items");

        return metaDataServices.stream()
                .filter(e -> !cancellationToken.isCancelled())
                .map(service -> service.metaData(cancellationToken))
                .filter(data -> !data.isEmpty())
                .flatMap(Collection::stream)
                .collect(Collectors.toSet());
    }

    /**
     * Windows provider factory. For each configure call its providers decide whether Volume Shadow
     * Copy is used, then build a WindowsBackupScanConfiguration and a WindowsBackupCalculator to
     * match.
     */
    @Component
    @Conditional(WindowsCondition.class)
    class ForWindows implements BackupTaskConfigurationProvider.VssProviderFactory {

        private final Configurer configurer;
        /**
         * Looked up once per VSS backup set inside each WindowsBackupCalculator, to get that set's
         * decorator.
         */
        private final VolumeSnapshotDecoratorServiceRegistry<VssBackupSet> vssDecoratorServiceRegistry;
        /**
         * Used only as the last argument of the Windows scan configuration.
         */
        private final NetworkCredentialsManager networkCredentialsManager;

        ForWindows(final Configurer configurer, final VolumeSnapshotDecoratorServiceRegistry<VssBackupSet> vssDecoratorServiceRegistry,
                   final NetworkCredentialsManager networkCredentialsManager) {
            this.configurer = configurer;
            this.vssDecoratorServiceRegistry = vssDecoratorServiceRegistry;
            this.networkCredentialsManager = networkCredentialsManager;
        }

        @Override
        public BackupTaskConfigurationProvider createProvider(
                final VolumeShadowCopyServiceStatusDecorator volumeShadowCopyServiceStatusDecorator,
                final NetworkConnectionManagerFactory networkConnectionManagerFactory,
                final String snapshotPath)
        {
            // The status decorator is cast to VolumeShadowCopyService, so callers must pass an
            // object of that type; any other implementation fails here with ClassCastException. A
            // regular backup passes null import parameters.
            return new BackupConfigurationProvider(
                    (VolumeShadowCopyService) volumeShadowCopyServiceStatusDecorator,
                    networkConnectionManagerFactory,
                    snapshotPath,
                    null
            );
        }

        @Override
        public BackupTaskConfigurationProvider createImportProvider(
                final VolumeShadowCopyServiceStatusDecorator volumeShadowCopyServiceStatusDecorator,
                final NetworkConnectionManagerFactory networkConnectionManagerFactory,
                final String snapshotPath,
                final BackupImportParameters importParameters)
        {
            // Same cast rule as createProvider. The import parameters travel with the provider and
            // only reach the storage system as fake roots.
            return new BackupConfigurationProvider(
                    (VolumeShadowCopyService) volumeShadowCopyServiceStatusDecorator,
                    networkConnectionManagerFactory,
                    snapshotPath,
                    importParameters
            );
        }

        /**
         * Holds the shadow copy service, network manager factory, snapshot path and optional
         * import parameters. Each configure call decides VSS use from these together with the
         * current settings.
         */
        class BackupConfigurationProvider implements BackupTaskConfigurationProvider {

            /**
             * The service as it was passed in. configure uses it when VSS is enabled and checks it
             * for platform support when VSS is not enabled.
             */
            private final VolumeShadowCopyService volumeShadowCopyService;
            private final NetworkConnectionManagerFactory networkConnectionManagerFactory;
            private final String snapshotPath;
            private final BackupImportParameters importParameters;

            BackupConfigurationProvider(
                    final VolumeShadowCopyService volumeShadowCopyService,
                    final NetworkConnectionManagerFactory networkConnectionManagerFactory,
                    final String snapshotPath,
                    final BackupImportParameters importParameters)
            {
                this.volumeShadowCopyService = volumeShadowCopyService;
                this.networkConnectionManagerFactory = networkConnectionManagerFactory;
                this.snapshotPath = snapshotPath;
                this.importParameters = importParameters;
            }

            @Override
            public BackupTaskConfiguration configure(final Account account,
                                                     final IssueHandler issueHandler,
                                                     final CancellationToken cancellationToken,
                                                     final ConnectionContext connectionContext,
                                                     final BackupAnalysis analysis,
                                                     final boolean importTask,
                                                     final TelemetrySession telemetrySession) throws IOException
            {
                // configure the common parts first
                final CommonBackupTaskConfig commonBackupTaskConfig = getCommonBackupTaskConfig(account,
                        issueHandler,
                        cancellationToken,
                        connectionContext,
                        analysis,
                        importTask,
                        telemetrySession,
                        snapshotPath,
                        configurer,
                        importParameters,
                        networkConnectionManagerFactory
                );

                // configure specifics for windows
                final Iterable<Volume> volumes = commonBackupTaskConfig.storageSystem.listVolumes();
                // Built from the volumes the storage system lists after the common step has
                // registered network volumes into it. Only the enabled-VSS selection converter
                // uses this resolver.
                final VssPathResolver vssPathResolver = vssPathResolverProvider.create(volumes);
                // All VSS backup services for the current settings. This full list, not just the
                // enabled services, feeds the VssBackupSpec writer ids, the
                // BackupVssServiceConfigurator, the check-list factory and the scan configuration.
                final List<VssBackupService> allVssServices = vssServiceRegistry.snapBackupServices(
                        settingStore
                );

                // A service counts as enabled only if it has a selection. Each enabled service is
                // initialised before it joins the file selection editors and before its checks,
                // messages and writer ids are read below.
                final List<VssBackupService> enabledVssServices = allVssServices.stream()
                        .filter(VssServiceSnap::hasSelection)
                        .collect(Collectors.toList());
                for (VssBackupService enabledVssService : enabledVssServices) {
                    enabledVssService.initialise();
                }

                // add all enabled vss services to the file selections
                commonBackupTaskConfig.enabledFileSelectionEditorServices.addAll(
                        enabledVssServices.stream()
                                .map(FileSelectionEditorService.class::cast) // cast to lowest type
                                .collect(Collectors.toList())
                );

                // are we using VSS or native windows backups?
                final boolean vssEnabled =
                        volumeShadowCopyService.isSupported()
                        && vssRequiredCheck.process(vssEnabledSetting.getValue(settingStore), enabledVssServices)
                        && !importTask;

                // vssEnabled above needs three things: platform support, a pass from
                // VssRequiredCheck on the setting and the enabled services, and a task that is not
                // an import, so import tasks never use VSS. Of the flags here, fsrChecks needs at
                // least one enabled service to ask for it, while backupChecks and restoreChecks
                // need all enabled services to agree. With no enabled services the three come out
                // false, true and true.
                final boolean fsrChecks = enabledVssServices.stream().anyMatch(VssBackupService::fsrChecks);
                final boolean backupChecks = enabledVssServices.stream().allMatch(VssBackupService::backupChecks);
                final boolean restoreChecks = enabledVssServices.stream().allMatch(VssBackupService::restoreChecks);
                // Bootable system state is requested as soon as any enabled service asks for it.
                // With no enabled services it is false.
                final boolean enableBackupBootableSystemState = enabledVssServices.stream().anyMatch(VssServiceSnap::enableBackupBootableSystemState);

                // additional checks
                final Set<UUID> vssAllowedOfflineWriters = vssWriterOfflineSetting.getAllowedOfflineWriters(settingStore);

                // configure the remaining parts based on whether VSS is used or not
                final VssBackupType vssBackupType;
                // This local shadows the field of the same name. It holds the real service when
                // VSS is used and the DISABLED sentinel otherwise, and it is this local that
                // reaches the scan configuration support.
                final VolumeShadowCopyService volumeShadowCopyService;
                final VssOfflineEntityDetector vssOfflineEntityDetector;
                final VssExplicitInclusionServiceFactory vssExplicitInclusionServiceFactory;
                final VssSelectionModelConfiguratorFactory vssSelectionModelConfiguratorFactory;
                final SelectionSpecFactory selectionSpecFactory;
                // Every collaborator declared above is assigned in both branches, so the final
                // locals are always definitely assigned before they are used.
                if (vssEnabled) {
                    volumeShadowCopyService = this.volumeShadowCopyService;
                    // Collects the offline-for-backup definitions that enabled services provide.
                    // Services returning an empty Optional add nothing, so with none present the
                    // detector is built from an empty list.
                    vssOfflineEntityDetector = VssOfflineEntityDetector.fromList(
                            enabledVssServices.stream()
                                    .map(VssBackupService::offlineForBackup)
                                    .filter(Optional::isPresent)
                                    .map(Optional::get)
                                    .collect(Collectors.toList())
                    );
                    // Each use of the factory creates an EnabledVssExplicitInclusionService
                    // through its constructor.
                    vssExplicitInclusionServiceFactory = EnabledVssExplicitInclusionService::new;
                    // The configurator factory captures the path resolver, the issue handler and
                    // the three check flags computed above. Every converter it creates therefore
                    // applies the same fsr, backup and restore check decisions for this
                    // configuration.
                    vssSelectionModelConfiguratorFactory = (vssWriterSelectionModel, vssDisabledUnchangedOptimizationSet, backupType) -> new EnabledVssSelectionToFileSelection(
                            vssWriterSelectionModel,
                            vssDisabledUnchangedOptimizationSet,
                            backupType,
                            commonBackupTaskConfig.treePathFactory,
                            vssPathResolver,
                            issueHandler,
                            strRes,
                            fsrChecks,
                            backupChecks,
                            restoreChecks
                    );
                    // Selection specs are built from the enabled services and report through this
                    // run's issue handler.
                    selectionSpecFactory = new BackupSelectionSpecFactory(enabledVssServices, issueHandler);
                    // The type comes from the setting's text through VssBackupType.fromName. When
                    // fromName returns an empty Optional, for example for text matching no type,
                    // FULL is used, and the chosen type is logged.
                    vssBackupType = VssBackupType.fromName(vssBackupTypeSetting.getValue(settingStore))
                            .orElse(VssBackupType.FULL);

                    LOGGER.info(strRes.getString("volume.shadow.copy.service.enabled"));
                    LOGGER.info(MessageFormat.format(strRes.getString("volume.shadow.copy.service.backup.type.0"), vssBackupType));
                } else {
                    // Each VSS collaborator gets an inert counterpart: an UNDEFINED type, the
                    // DISABLED service, an empty offline detector and inclusion factory, a
                    // constant disabled selection converter and a plain BasicSelectionSpec.
                    vssBackupType = VssBackupType.UNDEFINED;
                    volumeShadowCopyService = VolumeShadowCopyService.DISABLED;
                    vssOfflineEntityDetector = VssOfflineEntityDetector.EMPTY;
                    vssExplicitInclusionServiceFactory = VssExplicitInclusionServiceFactory.empty();
                    vssSelectionModelConfiguratorFactory = VssSelectionModelConfiguratorFactory.constant(new DisabledVssSelectionToFileSelection());
                    selectionSpecFactory = BasicSelectionSpec::new;

                    // The field is checked here, not the shadowing local. The disabled message
                    // therefore appears only when the platform supports VSS but the setting, the
                    // required check or an import turned it off.
                    if (this.volumeShadowCopyService.isSupported()) {
                        LOGGER.info(strRes.getString("volume.shadow.copy.service.disabled"));
                    }
                }

                // Each resolver keeps only the messages that enabled services actually provide.
                // Services returning an empty Optional contribute nothing to it.
                final VssComponentMessageResolver componentAddedMessageResolver = DefaultVssComponentMessageResolver.backupComponentAdded(
                        strRes,
                        enabledVssServices.stream()
                                .map(VssBackupService::backupAdded)
                                .filter(Optional::isPresent)
                                .map(Optional::get)
                                .collect(Collectors.toList())
                );

                // Built the same way as the added-message resolver, but from the success messages
                // of the enabled services.
                final VssComponentMessageResolver componentSucceededMessageResolver = DefaultVssComponentMessageResolver.backupComponentSucceeded(
                        strRes,
                        enabledVssServices.stream()
                                .map(VssBackupService::backupSuccess)
                                .filter(Optional::isPresent)
                                .map(Optional::get)
                                .collect(Collectors.toList())
                );

                // Gathers the failure handling that enabled services provide; it is handed to the
                // scan configuration as its issue resolver.
                final DefaultVssComponentIssueResolver resolver = DefaultVssComponentIssueResolver.backupFailed(
                        enabledVssServices.stream()
                                .map(VssBackupService::backupFailed)
                                .filter(Optional::isPresent)
                                .map(Optional::get)
                                .collect(Collectors.toList())
                );

                // Uses all services, enabled or not. When no service selects a writer, the spec's
                // third argument is false and its writer id array is empty. One selected writer
                // turns the argument true and gives an array of one id.
                final Set<UUID> writerClassIds = getVssWriterClassIds(allVssServices);
                // The bootable-state flag and the backup type computed above go straight into the
                // spec.
                final VssBackupSpec vssBackupSpecification = new VssBackupSpec(
                        vssBackupType,
                        enableBackupBootableSystemState,
                        !writerClassIds.isEmpty(),
                        writerClassIds.toArray(new UUID[0])
                );

                // Unlike the spec above, the scan configuration support gets writer ids from the
                // enabled services only. The account id must be a UUID string here too, and each
                // supplier call creates a separate network connection manager.
                final WindowsBackupScanConfiguration scanConfiguration = new WindowsBackupScanConfiguration(
                        UUID.fromString(account.getId()),
                        new BackupScanConfigurationSupport(
                                strRes,
                                new ComponentPathSupport(commonBackupTaskConfig.treePathFactory),
                                getVssWriterClassIds(enabledVssServices),
                                vssAllowedOfflineWriters,
                                selectionSpecFactory,
                                volumeShadowCopyService,
                                vssExplicitInclusionServiceFactory,
                                vssSelectionModelConfiguratorFactory,
                                vssOfflineEntityDetector
                        ),
                        commonBackupTaskConfig.selectionModelEditorFunction,
                        commonBackupTaskConfig.overrideLastModifiedSelectionFunction,
                        buildMandatoryPatchingFunction(commonBackupTaskConfig.treePathFactory),
                        commonBackupTaskConfig.enabledFileSelectionEditorServices,
                        componentAddedMessageResolver,
                        componentSucceededMessageResolver,
                        resolver,
                        VssComponentsCompletedHandler.from(enabledVssServices),
                        commonBackupTaskConfig.metaDataItemSet,
                        new BackupVssServiceConfigurator(allVssServices, enabledVssServices),
                        vssBackupSpecification,
                        new BackupVssServiceSelectionModelCheckListFactory(allVssServices),
                        VssComponentCheckFactory.fromList(VssBackupService.getVssComponentCheckFactories(enabledVssServices)),
                        () -> networkConnectionManagerFactory.create(false),
                        () -> networkConnectionManagerFactory.create(false),
                        strRes,
                        commonBackupTaskConfig.stageManagerServiceFactory,
                        fileRedirectTracker,
                        new FeatureStatsAccumulatorService(strRes),
                        allVssServices,
                        new SelectionModelCheckService(strRes),
                        networkCredentialsManager
                );

                // configure specifics for windows machine
                final BackupScanCalculatorFactory scanCalculatorFactory = createScanCalculatorFactory(scanConfiguration);

                // configure common parts and rest of the specifics
                return getBackupTaskConfiguration(account, commonBackupTaskConfig, scanConfiguration, scanCalculatorFactory, vssEnabled);
            }

            /**
             * The Windows counterpart of the non-Windows calculator factory. Every run of the
             * lambda builds new calculator functions, a new key filter and a new
             * WindowsBackupCalculator around the captured scan configuration and snapshotPath.
             */
            private BackupScanCalculatorFactory createScanCalculatorFactory(final WindowsBackupScanConfiguration scanConfiguration) {
                return (telemetrySession, backupExtraMode, patchOpenFilesMode, issueHandler, storageSystem, volumeChecksFunction, mountPointOutputFactory, lastBackupInfo, backupContext, cancellationToken, indexCustomizer, scanExecutorServiceFactory, scanCompletionServiceFactory, previousBackupMountFactory, networkConnectionManagerService, baseBackupInfo, progressTracker, taskProgressStageInfo, statusText, backupLocationFactory, localCopyEnabled, importRedirectionFunction, backupDate) -> {
                    // Bound to this scan's storage system and issue handler, and shared by the
                    // Windows calculator and the ScanCalculatorImpl.
                    final CalculatorFunctions calculatorFunctions = calculatorFunctionsFactory.create(storageSystem, issueHandler);
                    // A new key filter is built from the current settings for each scan, separate
                    // from the one used by the stage manager.
                    final ExtraDataKeyFilterService extraDataKeyFilterService = new ExtraDataKeyFilterService(settingStore, strRes);
                    final BackupCalculatorFunctions backupCalculatorFunctions = getBackupCalculatorFunctions(
                            telemetrySession,
                            backupExtraMode,
                            patchOpenFilesMode,
                            issueHandler,
                            storageSystem,
                            scanConfiguration,
                            mountPointOutputFactory,
                            securityServiceProvider,
                            backupContext,
                            cancellationToken,
                            previousBackupMountFactory,
                            networkConnectionManagerService,
                            backupLocationFactory,
                            hardLinkSupport,
                            backupEntryScanSettings,
                            localCopyEnabled,
                            importRedirectionFunction,
                            treeWalkerFactory,
                            extraDataKeyFilterService
                    );

                    // Built through the helper below, which adds strRes, the snapshot-set
                    // decorator function and the CBT flag.
                    final WindowsBackupCalculator backupCalculator = getWindowsBackupCalculator(telemetrySession,
                            issueHandler,
                            storageSystem,
                            scanConfiguration,
                            volumeChecksFunction,
                            mountPointOutputFactory,
                            lastBackupInfo,
                            securityServiceProvider,
                            backupContext,
                            cancellationToken,
                            indexCustomizer,
                            previousBackupMountFactory,
                            snapshotPath,
                            baseBackupInfo,
                            statusText,
                            settingStore,
                            calculatorFunctions,
                            backupCalculatorFunctions,
                            progressTracker);

                    // The VSS component check is derived for each snapshot client from that
                    // client's writer model, through this scan's calculator.
                    return createScanCalculator(storageSystem, cancellationToken, scanExecutorServiceFactory, scanCompletionServiceFactory, backupCalculator, calculatorFunctions, client -> backupCalculator.createComponentCheck(client.getWriterModel()), progressTracker, taskProgressStageInfo, statusText);
                };
            }

            /**
             * Thin wrapper around the WindowsBackupCalculator constructor. It adds this bean's
             * strRes, turns the given settings into a decorator lookup for each VSS backup set,
             * and reads the CBT flag from vssCbtFeatureService each time a calculator is created.
             */
            private WindowsBackupCalculator getWindowsBackupCalculator(final TelemetrySession telemetrySession,
                                                                       final IssueHandler issueHandler,
                                                                       final StorageSystem storageSystem,
                                                                       final WindowsBackupCalculator.ScanConfiguration configuration,
                                                                       final Function<SelectionModel, VolumeCheck> volumeChecksFunction,
                                                                       final MountPointBackupMountOutputControlFactory mountPointOutputFactory,
                                                                       final Optional<BackupInfo> lastBackupInfo,
                                                                       final SecurityServiceProvider securityServiceProvider,
                                                                       final BackupContext backupContext,
                                                                       final CancellationToken cancellationToken,
                                                                       final IndexCustomizer indexCustomizer,
                                                                       final PreviousBackupMountFactory previousBackupMountFactory,
                                                                       final String snapshotPath,
                                                                       final BaseBackupInfo baseBackupInfo,
                                                                       final StatusText statusText,
                                                                       final SettingStore settingStore,
                                                                       final CalculatorFunctions calculatorFunctions,
                                                                       final BackupCalculatorFunctions backupCalculatorFunctions,
                                                                       final ProgressTracker<BackupProgress> progressTracker) {
                return new WindowsBackupCalculator(telemetrySession,
                        issueHandler,
                        storageSystem,
                        configuration,
                        volumeChecksFunction,
                        mountPointOutputFactory,
                        lastBackupInfo,
                        securityServiceProvider,
                        backupContext,
                        cancellationToken,
                        strRes,
                        indexCustomizer,
                        previousBackupMountFactory,
                        snapshotPath,
                        baseBackupInfo,
                        statusText,
                        calculatorFunctions,
                        progressTracker,
                        backupCalculatorFunctions,
                        snapshotSet -> vssDecoratorServiceRegistry.forSnapshotSet(
                                settingStore,
                                issueHandler,
                                cancellationToken,
                                snapshotSet
                        ),
                        vssCbtFeatureService.isEnabled(settingStore)
                );
            }
        }
    }

    /**
     * Generic over the snapshot client and snapshot set types, so the Unix and Windows calculators
     * share one wrapper. The component check function must accept the same client type that the
     * calculator uses. Every scan built here is named BackupTask.
     */
    private <SNAPSHOT_CLIENT extends SnapshotClient, SNAPSHOT_SET extends SnapshotSet> ScanCalculator<BackupResult> createScanCalculator(final StorageSystem storageSystem, final CancellationToken cancellationToken, final ScanExecutorServiceFactory executorServiceFactory, final ScanCompletionServiceFactory<BackupProgress, BackupResult> completionServiceFactory, final Calculator<BackupProgress, BackupResult, BackupAccumulator, SNAPSHOT_SET, SNAPSHOT_CLIENT> calculator, final CalculatorFunctions calculatorFunctions, final Function<SNAPSHOT_CLIENT, VssComponentCheck> vssComponentCheck, final ProgressTracker<BackupProgress> progressTracker, final TaskProgressStageInfo taskProgressStageInfo, final StatusText statusText) {
        return new ScanCalculatorImpl<>("BackupTask", storageSystem, cancellationToken, strRes, executorServiceFactory, completionServiceFactory, calculator,
                calculatorFunctions, vssComponentCheck, progressTracker, taskProgressStageInfo, statusText);
    }

    /**
     * Adds this bean's strRes, objectMapper and fileService to the inputs of each scan. The
     * constructor takes its arguments in a different order from this method's parameters, so a new
     * argument must be placed by the constructor's positions, not by this list.
     */
    private BackupCalculatorFunctions getBackupCalculatorFunctions(final TelemetrySession telemetrySession,
                                                                   final BackupExtraMode backupExtraMode,
                                                                   final PatchOpenFilesMode patchOpenFilesMode,
                                                                   final IssueHandler issueHandler,
                                                                   final StorageSystem storageSystem,
                                                                   final BackupCalculatorFunctions.ScanConfiguration configuration,
                                                                   final MountPointBackupMountOutputControlFactory mountPointOutputFactory,
                                                                   final SecurityServiceProvider securityServiceProvider,
                                                                   final BackupContext backupContext,
                                                                   final CancellationToken cancellationToken,
                                                                   final PreviousBackupMountFactory previousBackupMountFactory,
                                                                   final NetworkConnectionManager networkConnectionManagerService,
                                                                   final BackupLocationFactory backupLocationFactory,
                                                                   final HardLinkSupport hardLinkSupport,
                                                                   final BackupEntryScanSettings backupEntryScanSettings,
                                                                   final boolean localCopyEnabled,
                                                                   final Function<TreePath, TreePath> importRedirectionFunction,
                                                                   final TreeWalkerFactory treeWalkerFactory,
                                                                   final ExtraDataKeyFilter extraDataKeyFilterService) {
        return new BackupCalculatorFunctions(
                telemetrySession,
                strRes,
                storageSystem,
                patchOpenFilesMode,
                objectMapper,
                issueHandler,
                backupContext,
                networkConnectionManagerService,
                cancellationToken,
                securityServiceProvider,
                previousBackupMountFactory,
                configuration,
                localCopyEnabled,
                backupLocationFactory,
                fileService,
                mountPointOutputFactory,
                backupExtraMode,
                hardLinkSupport,
                backupEntryScanSettings,
                importRedirectionFunction,
                treeWalkerFactory,
                extraDataKeyFilterService
        );
    }

    private static final Logger LOGGER = LoggerFactory.getLogger(BackupConfigurationService.class);

    private final CalculatorFunctionsFactory calculatorFunctionsFactory;
    private final TreeWalkerFactory treeWalkerFactory;
    /**
     * Message source for every log line and issue text built in this bean and its providers.
     */
    private final StringResource strRes;
    private final AccountSettingsManager accountSettingsManager;
    private final SecurityServiceProvider securityServiceProvider;
    private final StorageSystemService storageSystemService;
    private final DumpServiceRegistry dumpServiceRegistry;
    private final SystemService systemService;
    private final SelectionModelEditorCreator selectionModelEditorCreator;
    private final LayoutService layoutService;
    private final FileService fileService;
    private final CbtSupplierService cbtSupplierService;
    private final ObjectMapper objectMapper;
    private final BackupDownloadServiceFactory backupDownloadServiceFactory;
    private final VssRequiredCheck vssRequiredCheck;
    private final FeatureRegistry featureRegistry;
    private final BackupFinder backupFinder;
    private final VssServiceRegistry vssServiceRegistry;
    private final MetaDataServiceRegistry metaDataServiceRegistry;
    /**
     * Passed to each OnlineBackupContextFactory that a non-snapshot backup creates.
     */
    private final ScheduledExecutorService scheduledExecutorService;
    private final BackupConnectionParametersManager connectionParametersManager;
    private final NetworkVolumeManager networkVolumeManager;
    private final FileSelectionRegistry fileSelectionRegistry;
    private final PreviousBackupFinderService previousBackupFinderService;
    private final LocalCopyBackupContextFactory localCopyBackupContextFactory;
    private final RestoreContextService restoreContextService;
    private final VssPathResolverProvider vssPathResolverProvider;
    private final ByteSizeFormatter byteSizeFormatter;
    private final BackupFullModeSetting backupFullModeSetting;
    private final BackupExtraModeSetting backupExtraModeSetting;
    private final BackupPatchOpenFilesSetting backupPatchOpenFilesSetting;
    private final VssEnabledSetting vssEnabledSetting;
    private final VssBackupTypeSetting vssBackupTypeSetting;
    private final VssCbtFeatureService vssCbtFeatureService;
    private final VssWriterOfflineSetting vssWriterOfflineSetting;
    private final DataDirectorySetting dataDirectorySetting;
    private final BackupCacheRetrievalEnabledSetting backupCacheRetrievalEnabledSetting;
    private final SnapshotBackupEnabledSetting snapshotBackupEnabledSetting;
    private final DeduplicateBackupSetting deduplicateBackupSetting;
    private final HardLinkSupport hardLinkSupport;
    private final BackupAnalysisIssueConsolidator backupAnalysisIssueConsolidator;
    private final BackupEntryScanSettings backupEntryScanSettings;
    /**
     * The one tracker this bean owns, shared by every Unix and Windows scan configuration it
     * builds and returned through backupConfigScanConfig.
     */
    private final FileRedirectTracker fileRedirectTracker;
    private final BackupCalculatorExecutorFactory backupCalculatorExecutorFactory;
    private UnselectedLinkIndexEntryEvaluator.Factory unselectedLinkIndexEntryEvaluatorFactory;
    /**
     * Settings source used by nearly every step. Some values, such as the always-process paths and
     * wildcards, are read only when the lambdas built here run, not at configure time.
     */
    private final SettingStore settingStore;
    private final AlwaysProcessPathsSetting alwaysProcessPathsSetting;
    private final AlwaysProcessWildcardSetting alwaysProcessWildcardSetting;
    private final RehydrationServiceBackupInstallerFactory rehydrationServiceBackupInstallerFactory;

    /**
     * Spring supplies every dependency. Each field except fileRedirectTracker is assigned straight
     * from a constructor argument.
     */
    @Autowired
    BackupConfigurationService(final CalculatorFunctionsFactory calculatorFunctionsFactory,
                               final TreeWalkerFactory treeWalkerFactory,
                               final StringResource strRes,
                               final SystemService systemService,
                               final AccountSettingsManager accountSettingsManager,
                               final SecurityServiceProvider securityServiceProvider,
                               final StorageSystemService storageSystemService,
                               final DumpServiceRegistry dumpServiceRegistry,
                               final SelectionModelEditorCreator selectionModelEditorCreator,
                               final LayoutService layoutService,
                               final FileService fileService,
                               final CbtSupplierService cbtSupplierService,
                               final ObjectMapper objectMapper,
                               final BackupDownloadServiceFactory backupDownloadServiceFactory,
                               final VssServiceRegistry vssServiceRegistry,
                               final VssRequiredCheck vssRequiredCheck,
                               final VssPathResolverProvider vssPathResolverProvider,
                               final FeatureRegistry featureRegistry,
                               final BackupFinder backupFinder,
                               final MetaDataServiceRegistry metaDataServiceRegistry,
                               final ScheduledExecutorService scheduledExecutorService,
                               final BackupConnectionParametersManager connectionParametersManager,
                               final NetworkVolumeManager networkVolumeManager,
                               final FileSelectionRegistry fileSelectionRegistry,
                               final PreviousBackupFinderService previousBackupFinderService,
                               final LocalCopyBackupContextFactory localCopyBackupContextFactory,
                               final RestoreContextService restoreContextService,
                               final ByteSizeFormatter byteSizeFormatter,
                               final BackupFullModeSetting backupFullModeSetting,
                               final BackupExtraModeSetting backupExtraModeSetting,
                               final BackupPatchOpenFilesSetting backupPatchOpenFilesSetting,
                               final VssEnabledSetting vssEnabledSetting,
                               final VssCbtFeatureService vssCbtFeatureService,
                               final VssWriterOfflineSetting vssWriterOfflineSetting,
                               final VssBackupTypeSetting vssBackupTypeSetting,
                               final DataDirectorySetting dataDirectorySetting,
                               final BackupCacheRetrievalEnabledSetting backupCacheRetrievalEnabledSetting,
                               final SnapshotBackupEnabledSetting snapshotBackupEnabledSetting,
                               final DeduplicateBackupSetting deduplicateBackupSetting,
                               final HardLinkSupport hardLinkSupport,
                               final BackupAnalysisIssueConsolidator backupAnalysisIssueConsolidator,
                               final BackupEntryScanSettings backupEntryScanSettings,
                               final BackupCalculatorExecutorFactory backupCalculatorExecutorFactory,
                               final UnselectedLinkIndexEntryEvaluator.Factory unselectedLinkIndexEntryEvaluatorFactory,
                               final SettingStore settingStore,
                               final AlwaysProcessPathsSetting alwaysProcessPathsSetting,
                               final AlwaysProcessWildcardSetting alwaysProcessWildcardSetting,
                               final RehydrationServiceBackupInstallerFactory rehydrationServiceBackupInstallerFactory
    ) {

        this.calculatorFunctionsFactory = calculatorFunctionsFactory;
        this.treeWalkerFactory = treeWalkerFactory;
        this.strRes = strRes;
        this.accountSettingsManager = accountSettingsManager;
        this.securityServiceProvider = securityServiceProvider;
        this.storageSystemService = storageSystemService;
        this.dumpServiceRegistry = dumpServiceRegistry;
        this.systemService = systemService;
        this.selectionModelEditorCreator = selectionModelEditorCreator;
        this.layoutService = layoutService;
        this.fileService = fileService;
        this.cbtSupplierService = cbtSupplierService;
        this.objectMapper = objectMapper;
        this.backupDownloadServiceFactory = backupDownloadServiceFactory;
        this.vssRequiredCheck = vssRequiredCheck;
        this.featureRegistry = featureRegistry;
        this.backupFinder = backupFinder;
        this.vssServiceRegistry = vssServiceRegistry;
        this.metaDataServiceRegistry = metaDataServiceRegistry;
        this.scheduledExecutorService = scheduledExecutorService;
        this.connectionParametersManager = connectionParametersManager;
        this.networkVolumeManager = networkVolumeManager;
        this.fileSelectionRegistry = fileSelectionRegistry;
        this.previousBackupFinderService = previousBackupFinderService;
        this.localCopyBackupContextFactory = localCopyBackupContextFactory;
        this.restoreContextService = restoreContextService;
        this.vssPathResolverProvider = vssPathResolverProvider;
        this.byteSizeFormatter = byteSizeFormatter;
        this.backupFullModeSetting = backupFullModeSetting;
        this.backupExtraModeSetting = backupExtraModeSetting;
        this.backupPatchOpenFilesSetting = backupPatchOpenFilesSetting;
        this.vssEnabledSetting = vssEnabledSetting;
        this.vssCbtFeatureService = vssCbtFeatureService;
        this.vssWriterOfflineSetting = vssWriterOfflineSetting;
        this.vssBackupTypeSetting = vssBackupTypeSetting;
        this.dataDirectorySetting = dataDirectorySetting;
        this.backupCacheRetrievalEnabledSetting = backupCacheRetrievalEnabledSetting;
        this.snapshotBackupEnabledSetting = snapshotBackupEnabledSetting;
        this.deduplicateBackupSetting = deduplicateBackupSetting;
        this.hardLinkSupport = hardLinkSupport;
        this.backupAnalysisIssueConsolidator = backupAnalysisIssueConsolidator;
        this.backupEntryScanSettings = backupEntryScanSettings;
        this.backupCalculatorExecutorFactory = backupCalculatorExecutorFactory;
        this.unselectedLinkIndexEntryEvaluatorFactory = unselectedLinkIndexEntryEvaluatorFactory;
        this.settingStore = settingStore;
        this.alwaysProcessPathsSetting = alwaysProcessPathsSetting;
        this.alwaysProcessWildcardSetting = alwaysProcessWildcardSetting;
        this.rehydrationServiceBackupInstallerFactory = rehydrationServiceBackupInstallerFactory;
        // Created here rather than injected, so the tracker lives as long as this bean and is not
        // shared with other beans.
        fileRedirectTracker = new FileRedirectTracker();
    }

    /**
     * total stage count for a staged or streamed backup
     */
    private int getTotalStageCount(final boolean isStageBackup) {
        // A staged run reports 6 stages and a streamed run reports 4, as declared in BackupType.
        return isStageBackup ? BackupType.STAGED.getTotalStageCount() : BackupType.STREAM.getTotalStageCount();
    }

    private StagedBackupLoggerFactory getStagedBackupLoggerFactory(final boolean isStageBackup) {
        // Streamed backups get the empty logger factory, so stage logging happens only for staged
        // backups.
        return isStageBackup ? new StagedBackupLoggerImplFactory(strRes) : new StagedBackupEmptyLoggerImplFactory();
    }

    /**
     * Returns the staged factory only when staging is requested and the backup is not a snapshot.
     * Both factories receive identical arguments, so only the class differs. localCopyEnable tells
     * the factory whether a local copy path exists.
     */
    private BackupStageManagerFactory getStageManagerServiceFactory(final boolean isStageBackup, final Account account, final IssueHandler issueHandler, final BackupAnalysis analysis, final BackupExtraMode backupExtraMode, final BackupLocationFactory backupLocationFactory, final boolean isSnapshot, final boolean localCopyEnable, final ExtraDataKeyFilter extraDataKeyFilter) {
        if (isStageBackup && !isSnapshot) {
            return new StagedBackupManagerServiceFactory(treeWalkerFactory, strRes, byteSizeFormatter, analysis, account, issueHandler, backupExtraMode, fileService, cbtSupplierService, backupLocationFactory, hardLinkSupport, backupEntryScanSettings, localCopyEnable, extraDataKeyFilter, unselectedLinkIndexEntryEvaluatorFactory);
        }

        return new StreamBackupManagerServiceFactory(treeWalkerFactory, strRes, byteSizeFormatter, analysis, account, issueHandler, backupExtraMode, fileService, cbtSupplierService, backupLocationFactory, hardLinkSupport, backupEntryScanSettings, localCopyEnable, extraDataKeyFilter, unselectedLinkIndexEntryEvaluatorFactory);
    }

    /**
     * Union of the writer class ids that each service has selected. Ids selected by several
     * services appear once, and an empty list gives an empty set.
     */
    private Set<UUID> getVssWriterClassIds(final List<VssBackupService> vssServices) {

        final Set<UUID> writerClassIds = Sets.newHashSet();

        vssServices.forEach(service -> writerClassIds.addAll(service.getSelectedWriterClassIds()));

        return writerClassIds;
    }

    /**
     * Adapts the local copy feature into a LocalCopyBackupService that points at the shared backup
     * history path.
     */
    private LocalCopyBackupService createLocalCopyBackupService(final LocalCopyFeatureService localCopyFeatureService, final Path backupHistoryPath) {

        // The model is fetched once here, and every method below reads that same model object.
        final LocalCopyModel model = localCopyFeatureService.getModel();
        return new LocalCopyBackupService() {

            // Set by createFailureToken and read by getBackupLocationFactory, so
            // createFailureToken must run first or the location factory receives null.
            // getCommonBackupTaskConfig calls it right after creating the service.
            private FailureToken failureToken;

            @Override
            public Path getLocalCopyPath() {

                // Parsed from the model's path string on every call, so getBackupLocationFactory
                // and callers see the same path.
                return Paths.get(model.getPath());
            }

            @Override
            public GlobalThreshold getGlobalThreshold() {

                // The model's threshold value is converted with GlobalThreshold.fromBytes on every
                // call.
                return GlobalThreshold.fromBytes(model.getGlobalThreshold());
            }

            @Override
            public Optional<LocalCopyBaseModel> findLocalBase(final UUID accountId, final String backupDate) {

                // Lookup is delegated to the feature service for the given account and backup
                // date.
                return localCopyFeatureService.findLocalBase(accountId, backupDate);
            }

            @Override
            public LocalCopyFailureToken createFailureToken(final IssueHandler issueHandler, final String contextResource, final StringResource strRes) {

                final LocalCopyFailureToken token = new LocalCopyFailureToken(issueHandler, contextResource, strRes);
                // Kept so that a later location factory reports to the same token the caller
                // holds. A second call replaces the stored token.
                failureToken = token;
                return token;
            }

            @Override
            public BackupLocationFactory getBackupLocationFactory() {

                // Returns a new snapshot location factory on every call. It writes the history
                // path to a local copy channel created with the flag false, whereas the snapshot
                // branch of getCommonBackupTaskConfig uses true.
                return new SnapshotBackupLocationFactory(backupHistoryPath, new Channel(getLocalCopyPath(), false), failureToken);
            }
        };
    }

    /**
     * Both settings are read each time the returned function runs, so changed values take effect
     * on the next edit without rebuilding the function. Listed paths are included as both node and
     * item in the ShadowCopyFeature layer. Each wildcard is attached to the root path as an item
     * name filter whose case sensitivity follows the tree path factory.
     */
    private SelectionModelEditorFunction buildMandatoryPatchingFunction(final TreePathFactory treePathFactory) {
        return editor -> {

            // Read through the setting store at the moment of editing, not when
            // buildMandatoryPatchingFunction was called.
            final String pathsToProcess = alwaysProcessPathsSetting.getValue(settingStore);
            final String wildcardsToProcess = alwaysProcessWildcardSetting.getValue(settingStore);

            // A null or empty setting skips this step entirely, and the same holds for the
            // wildcard setting below.
            if (!Strings.isNullOrEmpty(pathsToProcess)) {
                // SettingUtils turns the setting text into tree paths with the given factory. Each
                // path is logged with the platform file separator before it is included.
                SettingUtils.getTreePaths(treePathFactory, pathsToProcess)
                        .forEach(p -> {
                            LOGGER.info(strRes.format("backup.always.process.path.0", p.getFullPath(File.separator)));
                            editor.getLayerEditor(Authority.ShadowCopyFeature).includeNode(p);
                            editor.getLayerEditor(Authority.ShadowCopyFeature).includeItem(p);
                        });
            }

            if (!Strings.isNullOrEmpty(wildcardsToProcess)) {
                // Entries are split on commas, trimmed, and empty entries are skipped. For example,
                // "*.log, *.tmp" yields "*.log" and "*.tmp", and "a,,b" yields "a" and "b".
                Splitter.on(',')
                        .trimResults()
                        .omitEmptyStrings()
                        .split(wildcardsToProcess)
                        .forEach(w -> {
                            LOGGER.info(strRes.format("backup.always.process.wildcard.0", w));
                            // The filter is attached at the root path from
                            // treePathFactory.create(), with a WildcardPattern that is case
                            // sensitive only when the factory is.
                            editor.getLayerEditor(Authority.ShadowCopyFeature)
                                    .includeNode(
                                            treePathFactory.create(),
                                            new ItemNameFilter(new WildcardPattern(w, treePathFactory.isCaseSensitive()))
                                    );
                        });
            }

            // The same editor is returned after being changed in place.
            return editor;
        };
    }

    /**
     * Exposes only four members of the general scan configuration to BackupConfiguration. Each
     * call passes straight through, so customizers set here land on the original scan
     * configuration.
     */
    private BackupConfiguration.ScanConfiguration backupConfigScanConfig(final GeneralBackupCalculatorScanConfiguration scanConfiguration) {

        return new BackupConfiguration.ScanConfiguration() {

            @Override
            public FeatureStatsAccumulatorService getFeatureStatsAccumulatorService() {

                return scanConfiguration.getFeatureStatsAccumulatorService();
            }

            @Override
            public FileRedirectTracker getFileRedirectTracker() {
                return scanConfiguration.getFileRedirectTracker();
            }

            @Override
            public void setFileSelectionModelCustomizers(final Iterable<SelectionModelCustomizer> fileSelectionModelCustomizers) {

                scanConfiguration.setFileSelectionModelCustomizers(fileSelectionModelCustomizers);
            }

            @Override
            public void setOfflineSelectionModelCustomizers(final Iterable<SelectionModelCustomizer> offlineSelectionModelCustomizers) {

                scanConfiguration.setOfflineSelectionModelCustomizers(offlineSelectionModelCustomizers);
            }
        };
    }

    /**
     * Backup types with their total number of stages.
     */
    enum BackupType {
        /**
         * Used when the backup is streamed rather than staged.
         */
        STREAM(4),
        /**
         * Used when deduplication makes the backup staged.
         */
        STAGED(6);

        private final int totalStageCount;

        BackupType(final int totalStageCount) {

            this.totalStageCount = totalStageCount;
        }

        /**
         * Private, yet callable from the enclosing class, which getTotalStageCount relies on.
         */
        private int getTotalStageCount() {

            return totalStageCount;
        }
    }

    /**
     * Carries the platform-independent results of getCommonBackupTaskConfig to the providers and
     * to getBackupTaskConfiguration. Its fields are private, but the enclosing class reads them
     * directly, as Java allows within one top-level class; only storageSystem is public.
     */
    static class CommonBackupTaskConfig {

        private final NetworkConnectionManagerFactory networkConnectionManagerFactory;
        private final RehydrationServiceBackupInstaller rehydrationServiceBackupInstaller;
        public final StorageSystem storageSystem;
        /**
         * Held by reference. The Windows provider appends its enabled VSS services after
         * construction, and the scan configuration receives this same list.
         */
        private final List<FileSelectionEditorService> enabledFileSelectionEditorServices;
        private final TreePathFactory treePathFactory;
        /**
         * Built from the current backup set when the common configuration is created.
         */
        private final FileSelectionModelEditorFunction selectionModelEditorFunction;
        private final SelectionModelEditorFunction overrideLastModifiedSelectionFunction;
        private final BackupStageManagerFactory stageManagerServiceFactory;
        private final List<DumpService> dumpServices;
        private final List<Feature> features;
        private final BackupContextFactory backupContextFactory;
        private final boolean backupFullMode;
        private final BackupExtraMode backupExtraMode;
        private final BackupDownloadService backupDownloadService;
        private final ExtraDataKeyFilter extraDataKeyFilter;
        /**
         * Later decides how each PreviousBackupMountFactory is created in
         * getBackupTaskConfiguration.
         */
        private final boolean cacheRetrievalEnabled;
        private final LocalCopyBackupFactory localCopyBackupFactory;
        private final BackupLocationFactory backupLocationFactory;
        private final BackupConnectionParameters connectionParameters;
        /**
         * Drives the stage count and the stage logger factory chosen in
         * getBackupTaskConfiguration.
         */
        private final boolean isStageBackup;
        private final Set<MetaDataItem> metaDataItemSet;

        /**
         * Purely positional: getCommonBackupTaskConfig passes its values in exactly this order,
         * including backupContextFactory before backupLocationFactory.
         */
        CommonBackupTaskConfig(
                final NetworkConnectionManagerFactory networkConnectionManagerFactory,
                final RehydrationServiceBackupInstaller rehydrationServiceBackupInstaller,
                final StorageSystem storageSystem,
                final List<FileSelectionEditorService> enabledFileSelectionEditorServices,
                final TreePathFactory treePathFactory,
                final FileSelectionModelEditorFunction selectionModelEditorFunction,
                final SelectionModelEditorFunction overrideLastModifiedSelectionFunction,
                final BackupStageManagerFactory stageManagerServiceFactory,
                final List<DumpService> dumpServices,
                final List<Feature> features,
                final BackupContextFactory backupContextFactory,
                final BackupLocationFactory backupLocationFactory,
                final boolean backupFullMode,
                final BackupExtraMode backupExtraMode,
                final BackupDownloadService backupDownloadService,
                final ExtraDataKeyFilter extraDataKeyFilter,
                final boolean cacheRetrievalEnabled,
                final LocalCopyBackupFactory localCopyBackupFactory,
                final BackupConnectionParameters connectionParameters,
                final boolean isStageBackup,
                final Set<MetaDataItem> metaDataItemSet
        ) {
            this.networkConnectionManagerFactory = networkConnectionManagerFactory;
            this.rehydrationServiceBackupInstaller = rehydrationServiceBackupInstaller;
            this.storageSystem = storageSystem;
            this.enabledFileSelectionEditorServices = enabledFileSelectionEditorServices;
            this.treePathFactory = treePathFactory;
            this.selectionModelEditorFunction = selectionModelEditorFunction;
            this.overrideLastModifiedSelectionFunction = overrideLastModifiedSelectionFunction;
            this.stageManagerServiceFactory = stageManagerServiceFactory;
            this.dumpServices = dumpServices;
            this.features = features;
            this.backupContextFactory = backupContextFactory;
            this.backupFullMode = backupFullMode;
            this.backupExtraMode = backupExtraMode;
            this.backupDownloadService = backupDownloadService;
            this.extraDataKeyFilter = extraDataKeyFilter;
            this.cacheRetrievalEnabled = cacheRetrievalEnabled;
            this.localCopyBackupFactory = localCopyBackupFactory;
            this.backupLocationFactory = backupLocationFactory;
            this.connectionParameters = connectionParameters;
            this.isStageBackup = isStageBackup;
            this.metaDataItemSet = metaDataItemSet;
        }
    }

    /**
     * Builds the parts shared by both platforms in a fixed order. The storage system must exist
     * before network volumes are registered and before file selection services are gathered.
     * Location and context factories depend on whether a snapshot path was given, and metadata is
     * gathered last with the task's cancellation token.
     */
    private CommonBackupTaskConfig getCommonBackupTaskConfig(final Account account,
                                                             final IssueHandler issueHandler,
                                                             final CancellationToken cancellationToken,
                                                             final ConnectionContext connectionContext,
                                                             final BackupAnalysis analysis,
                                                             final boolean importTask,
                                                             final TelemetrySession telemetrySession,
                                                             final String snapshotPath,
                                                             final Configurer configurer,
                                                             final BackupImportParameters importParameters,
                                                             final NetworkConnectionManagerFactory networkConnectionManagerFactory) {

        // create a TreePathFactory first
        final TreePathFactory treePathFactory = storageSystemService.getTreePathFactory();

        // load/retrieve connection parameters
        final BackupConnectionParameters connectionParameters = connectionParametersManager.getSafeConnectionParameters(settingStore).log();

        // The full-system flag comes from isFullSystemBackup, which queries enabled features now,
        // apart from the ready feature list gathered further down.
        final RehydrationServiceBackupInstaller rehydrationServiceBackupInstaller = rehydrationServiceBackupInstallerFactory.create(settingStore, isFullSystemBackup(), cancellationToken);

        // update connection context timeout
        connectionContext.setTimeoutInMillis(connectionParameters.getConnectionTimeoutInMillis());

        // Full mode is one-shot. When the setting is on, this run is full and the setting is
        // switched off so the next run is not full.
        final boolean backupFullMode;
        if (!backupFullModeSetting.getValue(settingStore)) {
            backupFullMode = false;
        } else {
            backupFullMode = true;
            // reset for next backup
            backupFullModeSetting.setValue(settingStore, Boolean.FALSE);
            // A failed save is only logged. This run stays in full mode and the in-memory setting
            // is already false, but the persisted store may still hold true.
            try {
                accountSettingsManager.saveSettingsStore();
            } catch (final IOException e) {
                LOGGER.error(strRes.getString("could.not.save.user.settings"), e);
            }
        }

        // Any non-null snapshotPath makes this a snapshot backup, and isStageBackup then returns
        // false.
        final boolean isSnapshotBackup = snapshotPath != null;
        final boolean isStageBackup = isStageBackup(settingStore, isSnapshotBackup);

        // The log text checks snapshot first, then staged, then streamed, matching the way
        // isStageBackup excludes snapshots.
        LOGGER.info(isSnapshotBackup ? strRes.format("backup.is.snapshot.in.0", snapshotPath) :
                isStageBackup ? strRes.getString("backup.is.staged") :
                strRes.getString("backup.is.streamed"));

        // backup extra mode
        final BackupExtraMode backupExtraMode = getBackupExtraMode();

        // gather and customize the files to be backed up
        final FileSelectionModelEditorFunction selectionModelEditorFunction = selectionModelEditorCreator.createFromCurrentBackupSet(settingStore, issueHandler);

        // On Windows this function edits the winevt Logs and WinSxS paths; on other hosts it
        // returns the editor unchanged.
        final SelectionModelEditorFunction overrideLastModifiedSelectionFunction = configurer.getIgnoreLastModifiedSelectionFunction(treePathFactory);

        // create the storage system that manages file information and comes with volumes
        // gather fake roots from import parameters
        final Collection<TreePath> fakeRoots = null == importParameters ? null : importParameters.getFakeRoots();
        // fakeRoots is null for a regular backup; only import parameters supply fake roots.
        final StorageSystem storageSystem = storageSystemService.getStorageSystem(settingStore, fakeRoots);

        // register network volumes
        networkConnectionManagerFactory.registerNetworkVolumes(storageSystem);
        // A second source of network volumes: after those the factory registers, every name from
        // the network volume manager is added as well.
        registerNetworkVolumes(storageSystem, networkVolumeManager.getNetworkVolumes(), issueHandler);

        // prepare all enabled file selections (some may depend on the storage system)
        final List<FileSelectionEditorService> enabledFileSelectionEditorServices = fileSelectionRegistry.snapBackupServices(storageSystem);

        // add network volumes to file selection editors
        enabledFileSelectionEditorServices.forEach(editorService -> editorService.registerNetworkVolumes(storageSystem));

        // for an import we backup everything possible
        if (importTask) {
            // Only the importTask flag triggers this. The extra editor service is added to the
            // same list the scan configuration later uses.
            LOGGER.debug("Selecting everything for backup import");
            enabledFileSelectionEditorServices.add(
                (volumes, liveModel, fileRedirectTracker) -> {
                    // create an editor
                    final BasicLayeredSelectionModelEditor editor = new BasicLayeredSelectionModelEditor();
                    // add all volume roots to the tertiary feature layer
                    for (final Volume v : volumes) {
                        // Every volume passed to the service has its root path included as a node
                        // in the TertiaryFeature layer, and the result is reported as LOCAL_FILES
                        // selections.
                        editor.getLayerEditor(Authority.TertiaryFeature).includeNode(v.getRootPath());
                    }
                    // create the feature selections object
                    return new FeatureFileSelections(FeatureType.LOCAL_FILES, editor);
                }
            );
        }

        // Kept in the common configuration and later handed to every PreviousBackupMountFactory
        // that is created.
        final boolean cacheRetrievalEnabled = backupCacheRetrievalEnabledSetting.getValue(settingStore);

        if (cacheRetrievalEnabled) {
            LOGGER.info(strRes.getString("auto.cache.recovery.enabled"));
        } else {
            LOGGER.info(strRes.getString("auto.cache.recovery.disabled"));
        }

        // prepare all ready features
        final List<Feature> features = featureRegistry.allReady(strRes, settingStore, issueHandler);

        // check local copy feature
        final Optional<LocalCopyFeatureService> localCopyFeatureServiceOptional = features.stream()
                .filter(IdentifiableFeature.class::isInstance)
                .map(IdentifiableFeature.class::cast)
                .filter(feature -> feature.getId() == FeatureType.LOCAL_COPY.getId())
                .map(LocalCopyFeatureService.class::cast)
                .findFirst();

        // backup history root path
        final Path applicationStoragePath = Paths.get(dataDirectorySetting.getValue(settingStore));
        // The history root sits under the data directory; for example, a data directory /var/app
        // gives /var/app/history. Regular, snapshot and local copy locations all use this path.
        final Path backupHistoryPath = applicationStoragePath.resolve("history");

        // setup local copy stuff
        final Optional<LocalCopyBackupService> localCopyBackupService = localCopyFeatureServiceOptional
                .map(localCopyFeatureService -> createLocalCopyBackupService(localCopyFeatureService, backupHistoryPath));

        // When no ready feature has the LOCAL_COPY id, the Optional is empty and the token is
        // FailureToken.DISABLED. Otherwise the token the service creates is also the one its
        // location factory later uses.
        final FailureToken localCopyFailureToken = localCopyBackupService
                .<FailureToken>map(service -> service.createFailureToken(issueHandler, "localcopy.failed.0", strRes))
                .orElse(FailureToken.DISABLED);

        // One abortion token governs the main output. Its failure-token view goes to the location
        // factory and the token itself to the context factory, so both factories share it.
        final AbortionToken mainAbortionToken = new AbortionTokenService();
        final FailureToken mainFailureToken = mainAbortionToken.asFailureToken();

        // Built from the optional local copy service and its failure token. Its local copy path
        // decides the extra channels and the stage manager's local-copy flag below.
        final LocalCopyBackupFactory localCopyBackupFactory = this.localCopyBackupContextFactory.createBackupContext(localCopyBackupService, localCopyFailureToken);

        // Used by the stage manager factory. Each scan builds its own filter from the same
        // settings.
        final ExtraDataKeyFilter extraDataKeyFilter = new ExtraDataKeyFilterService(settingStore, strRes);


        final BackupLocationFactory backupLocationFactory;
        final BackupContextFactory backupContextFactory;

        if (isSnapshotBackup) {

            // A snapshot writes to a channel on the given snapshot path, created with the flag
            // true.
            final Channel channel = new Channel(Paths.get(snapshotPath), true);

            backupLocationFactory = new SnapshotBackupLocationFactory(backupHistoryPath, channel, mainFailureToken);
            backupContextFactory = new SnapshotBackupOutputFactory(strRes, treePathFactory, securityServiceProvider, mainAbortionToken);

            // Snapshot mode is one-shot like full mode: the setting is cleared and saved, and a
            // failed save is only logged.
            snapshotBackupEnabledSetting.setValue(settingStore, Boolean.FALSE);
            try {
                accountSettingsManager.saveSettingsStore();
            } catch (final IOException e) {
                LOGGER.error(strRes.getString("could.not.save.user.settings"), e);
            }

        } else {

            // The history output mirrors indexes and layout to the local copy, which restores read from there.
            backupLocationFactory = new InternalBackupLocationFactory(backupHistoryPath,
                    localCopyBackupFactory.getLocalCopyPath().map(path -> List.of(new Channel(path, false))).orElse(List.of()),
                    new OnlineBackupLocationFactory.FailureAbortionToken(mainFailureToken),
                    new OnlineBackupLocationFactory.FailureAbortionToken(localCopyFailureToken));
            // Connection pool size, heartbeat timeout and network utilisation come from the
            // connection parameters loaded at the start of this method.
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
                    scheduledExecutorService
            );
        }

        // The local-copy flag is true only when the local copy factory reports a path. This feeds
        // the stage manager and the location factory built above.
        final BackupStageManagerFactory stageManagerServiceFactory = getStageManagerServiceFactory(isStageBackup, account, issueHandler, analysis, backupExtraMode, backupLocationFactory, isSnapshotBackup, localCopyBackupFactory.getLocalCopyPath().isPresent(), extraDataKeyFilter);

        // prepare all dump services
        final List<DumpService> dumpServices = dumpServiceRegistry.allReady(settingStore, issueHandler);

        // gather all enabled metaDataServices
        final List<MetaDataService> metaDataServices = metaDataServiceRegistry.allEnabled(settingStore);

        // A new retry status for each configuration, shared by every restore context the factory
        // below creates.
        final RetryStatus retryStatus = new RetryStatus();
        // Retry count and delay come from the connection parameters. Restore contexts ignore the
        // task's cancellation token because they receive CancellationToken.DISABLED, and snapshot
        // mount payloads are marked UNSUPPORTED.
        final RestoreContextFactory restoreContextFactory =
                restoreContextService.createFactory(connectionParameters.getMaximumRetryCount(),
                        connectionParameters.getRetryDelayInMillis(),
                        CancellationToken.DISABLED,
                        retryStatus,
                        SnapshotBackupMountPayloadInputProviderFactory.UNSUPPORTED,
                        telemetrySession
                );
        // The download service works against this run's storage system through the restore context
        // factory above.
        final BackupDownloadService backupDownloadService = backupDownloadServiceFactory.createService(storageSystem, restoreContextFactory);
        // Gathered after every other step, so cancelling during the earlier steps leads
        // gatherMetaDataItemSet to skip the metadata services.
        final Set<MetaDataItem> metaDataItemSet = gatherMetaDataItemSet(cancellationToken, metaDataServices);

        // Arguments follow the constructor's parameter order exactly.
        return new CommonBackupTaskConfig(
            networkConnectionManagerFactory,
            rehydrationServiceBackupInstaller,
                storageSystem,
                enabledFileSelectionEditorServices,
                treePathFactory,
                selectionModelEditorFunction,
                overrideLastModifiedSelectionFunction,
                stageManagerServiceFactory,
                dumpServices,
                features,
                backupContextFactory,
                backupLocationFactory,
                backupFullMode,
                backupExtraMode,
                backupDownloadService,
                extraDataKeyFilter,
                cacheRetrievalEnabled,
                localCopyBackupFactory,
                connectionParameters,
                isStageBackup,
                metaDataItemSet
        );
    }

    /**
     * Assembles the final BackupConfiguration from the common parts, the platform scan
     * configuration and calculator factory, and the vssEnabled decision; non-Windows providers
     * always pass false. The patch-open-files setting is read now, and a new BackupHistory is
     * created for each call.
     */
    private BackupTaskConfiguration getBackupTaskConfiguration(final Account account,
                                                               final CommonBackupTaskConfig config,
                                                               final GeneralBackupCalculatorScanConfiguration scanConfiguration,
                                                               final BackupScanCalculatorFactory scanCalculatorFactory,
                                                               final boolean vssEnabled
    ) {

        // The previous-mount lambda creates a new PreviousBackupMountFactory for each context and
        // base info, using the cache retrieval flag. The network supplier creates a new manager
        // with false on every call, and the stage count is 6 for staged backups and 4 for streamed
        // ones.
        return new BackupConfiguration(
                settingStore,
                config.storageSystem,
                config.features,
                config.dumpServices,
                scanCalculatorFactory,
                backupConfigScanConfig(scanConfiguration),
                config.backupLocationFactory,
                config.backupContextFactory,
                config.backupFullMode,
                vssEnabled,
                config.backupExtraMode,
                backupPatchOpenFilesSetting.getValue(settingStore),
                backupFinder,
                config.backupDownloadService,
                account.getSmallFileThreshold(),
                config.metaDataItemSet,
                (context, copyBaseInfo) -> new PreviousBackupMountFactory(config.cacheRetrievalEnabled,
                        context,
                        strRes,
                        copyBaseInfo),
                config.localCopyBackupFactory,
                createBackupHistory(config.backupLocationFactory),
                previousBackupFinderService,
                config.connectionParameters,
                config.isStageBackup,
                getTotalStageCount(config.isStageBackup),
                getStagedBackupLoggerFactory(config.isStageBackup),
                () -> config.networkConnectionManagerFactory.create(false),
                backupCalculatorExecutorFactory,
                config.rehydrationServiceBackupInstaller
        );
    }

    /**
     * Only text equal to BackupExtraMode.ALWAYS.toString(), ignoring case, selects ALWAYS; every
     * other value, including null, selects AUTO. The chosen mode is logged.
     */
    private BackupExtraMode getBackupExtraMode() {
        final String backupExtraModeText = backupExtraModeSetting.getValue(settingStore);

        final BackupExtraMode backupExtraMode;
        // equalsIgnoreCase returns false for null, so an unset setting falls through to AUTO
        // without an exception.
        if (BackupExtraMode.ALWAYS.toString().equalsIgnoreCase(backupExtraModeText)) {
            backupExtraMode = BackupExtraMode.ALWAYS;
        } else {
            backupExtraMode = BackupExtraMode.AUTO;
        }
        LOGGER.info(MessageFormat.format(strRes.getString("backup.extra.mode.0"), backupExtraMode));
        return backupExtraMode;
    }

    /**
     * True only when an enabled feature with the FSR id exists and is both supported and enabled
     * in the current settings. Only the first such feature counts, and with none present the
     * result is false.
     */
    private boolean isFullSystemBackup() {

        // A feature carrying the FSR id is cast to FsrFeature, so a feature with that id must be
        // of that type or the cast throws ClassCastException.
        final boolean fullSystemBackup = featureRegistry.allEnabled(settingStore)
            .stream()
            .filter(IdentifiableFeature.class::isInstance)
            .map(IdentifiableFeature.class::cast)
            .filter(feature -> feature.getId() == FeatureType.FSR.getId())
            .map(FsrFeature.class::cast)
            .findFirst()
            .map(fsr -> fsr.isSupported() && fsr.isEnabled(settingStore))
            .orElse(false);

        // The full system backup message is logged only when the flag is true; otherwise nothing
        // is logged.
        if (fullSystemBackup) {
            LOGGER.info(strRes.getString("backup.full.system.backup"));
        }

        return fullSystemBackup;
    }
}
