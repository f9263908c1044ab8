/*
 * Builds `BackupTask` instances for ordinary backups and for imports of an existing backup root.
 * Each public entry point in the two platform-conditional nested components creates a short-lived
 * creator (`NormalBackupTaskCreator` or `ImportBackupTaskCreator`). The creator reads the snapshot
 * path from the account setting store and calls a caller-supplied lambda to build the platform's
 * configuration provider, then hands everything to `createTask`. `createTask` builds the per-task
 * state: cancellation token, issue collector, log configuration, retry status and account
 * resolver. It passes that state, together with the outer factory's injected services, to the
 * `BackupTask` constructor. Whether a task is an import depends only on whether its import
 * parameters are null.
 */
package com.jalvelio.agentservice.backup2;

import com.jalvelio.agentservice.account.AccountSettingsManager;
import com.jalvelio.agentservice.backup.stored.BackupsService;
import com.jalvelio.agentservice.cbt.CbtFeature;
import com.jalvelio.agentservice.cloud.ConnectionServiceProvider;
import com.jalvelio.agentservice.logging.ApplicationInfoTaskLogConfiguration;
import com.jalvelio.agentservice.logging.LogLevel;
import com.jalvelio.agentservice.logging.LogLevelSetting;
import com.jalvelio.agentservice.logging.SummaryFileLogConfiguration;
import com.jalvelio.agentservice.logging.TaskFileLogConfiguration;
import com.jalvelio.agentservice.settings.ApplicationInfoService;
import com.jalvelio.backup.estimation.BackupEntryScanSettings;
import com.jalvelio.backupset.BackupSetInfo;
import com.jalvelio.cloud.RetryManager;
import com.jalvelio.cloud.RetryStatus;
import com.jalvelio.common.CancellationToken;
import com.jalvelio.common.StatusText;
import com.jalvelio.common.StringResource;
import com.jalvelio.common.brand.BrandedApplicationInfo;
import com.jalvelio.common.extra.ExtraMap;
import com.jalvelio.common.file.FileService;
import com.jalvelio.common.issue.IssueCollector;
import com.jalvelio.config.NotWindowsCondition;
import com.jalvelio.config.WindowsCondition;
import com.jalvelio.disk.HardLinkSupport;
import com.jalvelio.disk.TreeWalkerFactory;
import com.jalvelio.dto.tasks.TaskProgressStageInfo;
import com.jalvelio.event.win32.WindowsEventLogCaptureSupplier;
import com.jalvelio.layout.OsDetailSupplier;
import com.jalvelio.network.NetworkConnectionManagerFactoryProvider;
import com.jalvelio.security.SecurityServiceProvider;
import com.jalvelio.security.SettingsKeyFactory;
import com.jalvelio.service.account.BackupAccountEnabledCheck;
import com.jalvelio.service.account.BackupAccountResolver;
import com.jalvelio.service.account.BackupAccountResolverFactory;
import com.jalvelio.service.backup.BackupConnectionParameters;
import com.jalvelio.service.backup.BackupInvocationType;
import com.jalvelio.service.backup.BackupPreFlightChecks;
import com.jalvelio.service.config.VssErrorCheckingService;
import com.jalvelio.service.instantdata.services.InstantDataServiceInfo;
import com.jalvelio.service.tasks.TaskInfoLogger;
import com.jalvelio.service.tasks.TaskLogConfiguration;
import com.jalvelio.service.tasks.TaskTimeResolutionControl;
import com.jalvelio.settings.SettingStore;
import com.jalvelio.shared.settings.LogDirectorySetting;
import com.jalvelio.shared.settings.SnapshotBackupEnabledSetting;
import com.jalvelio.shared.settings.SnapshotExportPathSetting;
import com.jalvelio.vss.VolumeShadowCopyService;
import com.jalvelio.vss.scan.VolumeShadowCopyServiceStatusDecorator;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.eventbus.EventBus;
import com.talrotro.telemetry.TelemetrySessionProvider;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Instant;
import java.util.List;
import java.util.UUID;

import org.springframework.context.annotation.Conditional;
import org.springframework.stereotype.Component;

/**
 * Every field is a shared service that is passed unchanged into each task it builds. All per-task
 * objects are created inside `createTask`, so one instance of this component can build any number
 * of tasks.
 */
@Component
public class BackupTaskFactory {

    private final TelemetrySessionProvider telemetrySessionProvider;
    private final TreeWalkerFactory treeWalkerFactory;
    private final StringResource strRes;
    private final BrandedApplicationInfo brandedApplicationInfo;
    private final AccountSettingsManager accountSettingsManager;
    private final ConnectionServiceProvider connectionServiceProvider;
    private final SecurityServiceProvider securityServiceProvider;
    private final TaskTimeResolutionControl backupTaskTimeResolutionControl;
    private final BackupTaskMessengerFactory backupTaskMessengerFactory;
    private final SettingsKeyFactory settingsKeyFactory;
    private final FileService fileService;
    private final HardLinkSupport hardLinkSupport;
    private final ApplicationInfoService applicationInfoService;
    private final BackupEntryScanSettings backupEntryScanSettings;
    private final BackupPreFlightChecks backupPreflightChecks;
    private final TaskInfoLogger taskInfoLogger;
    private final CbtFeature cbtFeature;
    private final InstantDataServiceInfo instantDataServiceInfo;
    private final WindowsEventLogCaptureSupplier windowsEventLogCaptureSupplier;
    private final VssErrorCheckingService vssErrorCheckingService;
    private final OsDetailSupplier osDetailSupplier;
    private final SnapshotBackupEnabledSetting snapshotBackupEnabledSetting;
    private final SnapshotExportPathSetting snapshotExportPathSetting;
    private final BackupConnectionParametersManager backupConnectionParametersManager;
    private final LogDirectorySetting logDirectorySetting;
    private final LogLevelSetting logLevelSetting;
    private final BackupAccountResolverFactory backupAccountResolverFactory;
    private final NetworkConnectionManagerFactoryProvider networkConnectionManagerFactoryProvider;
    private final BackupImportRedirectorFactory backupImportRedirectorFactory;
    private final EventBus eventBus;

    /**
     * Only stores the injected dependencies. No work happens here, so settings are read later,
     * when each task is created.
     */
    BackupTaskFactory(TelemetrySessionProvider telemetrySessionProvider,
                      TreeWalkerFactory treeWalkerFactory,
                      StringResource strRes,
                      BrandedApplicationInfo brandedApplicationInfo,
                      AccountSettingsManager accountSettingsManager,
                      ConnectionServiceProvider connectionServiceProvider,
                      SecurityServiceProvider securityServiceProvider,
                      TaskTimeResolutionControl backupTaskTimeResolutionControl,
                      BackupTaskMessengerFactory backupTaskMessengerFactory,
                      SettingsKeyFactory settingsKeyFactory,
                      FileService fileService,
                      HardLinkSupport hardLinkSupport,
                      ApplicationInfoService applicationInfoService,
                      BackupEntryScanSettings backupEntryScanSettings,
                      BackupPreFlightChecks backupPreflightChecks,
                      TaskInfoLogger taskInfoLogger,
                      CbtFeature cbtFeature,
                      InstantDataServiceInfo instantDataServiceInfo,
                      SnapshotBackupEnabledSetting snapshotBackupEnabledSetting,
                      SnapshotExportPathSetting snapshotExportPathSetting,
                      BackupConnectionParametersManager backupConnectionParametersManager,
                      LogDirectorySetting logDirectorySetting,
                      LogLevelSetting logLevelSetting,
                      BackupAccountResolverFactory backupAccountResolverFactory,
                      NetworkConnectionManagerFactoryProvider networkConnectionManagerFactoryProvider,
                      BackupImportRedirectorFactory backupImportRedirectorFactory,
                      WindowsEventLogCaptureSupplier windowsEventLogCaptureSupplier,
                      VssErrorCheckingService vssErrorCheckingService,
                      OsDetailSupplier osDetailSupplier,
                      EventBus eventBus) {
        this.telemetrySessionProvider = telemetrySessionProvider;
        this.treeWalkerFactory = treeWalkerFactory;
        this.strRes = strRes;
        this.brandedApplicationInfo = brandedApplicationInfo;
        this.accountSettingsManager = accountSettingsManager;
        this.connectionServiceProvider = connectionServiceProvider;
        this.securityServiceProvider = securityServiceProvider;
        this.backupTaskTimeResolutionControl = backupTaskTimeResolutionControl;
        this.backupTaskMessengerFactory = backupTaskMessengerFactory;
        this.settingsKeyFactory = settingsKeyFactory;
        this.fileService = fileService;
        this.hardLinkSupport = hardLinkSupport;
        this.applicationInfoService = applicationInfoService;
        this.backupEntryScanSettings = backupEntryScanSettings;
        this.backupPreflightChecks = backupPreflightChecks;
        this.taskInfoLogger = taskInfoLogger;
        this.cbtFeature = cbtFeature;
        this.instantDataServiceInfo = instantDataServiceInfo;
        this.snapshotBackupEnabledSetting = snapshotBackupEnabledSetting;
        this.snapshotExportPathSetting = snapshotExportPathSetting;
        this.backupConnectionParametersManager = backupConnectionParametersManager;
        this.logDirectorySetting = logDirectorySetting;
        this.logLevelSetting = logLevelSetting;
        this.backupAccountResolverFactory = backupAccountResolverFactory;
        this.networkConnectionManagerFactoryProvider = networkConnectionManagerFactoryProvider;
        this.backupImportRedirectorFactory = backupImportRedirectorFactory;
        this.windowsEventLogCaptureSupplier = windowsEventLogCaptureSupplier;
        this.vssErrorCheckingService = vssErrorCheckingService;
        this.osDetailSupplier = osDetailSupplier;
        this.eventBus = eventBus;
    }

    // Returns null when snapshot backups are disabled
    private String getSnapshotPath(SettingStore settingStore) {
        final String snapshotPath;
        // The export path is read only when snapshot backup is enabled in the given store;
        // otherwise any stored path is ignored. The resulting null flows through the creators into
        // the configuration provider callbacks and the `BackupTask`.
        if (this.snapshotBackupEnabledSetting.getValue(settingStore)) {
            snapshotPath = this.snapshotExportPathSetting.getValue(settingStore);
        } else {
            snapshotPath = null;
        }
        return snapshotPath;
    }

    /**
     * Builds two loggers in the configured log directory: a detailed task file log at the chosen
     * level and a summary file log. Both are fed by the same issue collector. They are wrapped in
     * an `ApplicationInfoTaskLogConfiguration` together with the branded application info.
     */
    private TaskLogConfiguration getTaskLogConfiguration(SettingStore settingStore,
                                                         IssueCollector issueCollector,
                                                         TaskType taskType) {
        Path taskLogDir = Paths.get(this.logDirectorySetting.getValue(settingStore));
        // The log directory comes from the store passed in, but the log level is always read from
        // the account settings manager's store. In `createTask` the passed store is also obtained
        // from that manager.
        LogLevel logLevel = this.logLevelSetting.getValue(this.accountSettingsManager.getSettingStore());
        List<TaskLogConfiguration> loggers;
        switch (taskType) {
            case BACKUP:
                loggers = ImmutableList.of(
                        TaskFileLogConfiguration.forBackup(taskLogDir, logLevel, issueCollector, strRes),
                        SummaryFileLogConfiguration.forBackup(
                                taskLogDir, issueCollector, strRes, BackupResultsLogger.class));
                break;
            case IMPORT:
                loggers = ImmutableList.of(
                        TaskFileLogConfiguration.forImport(taskLogDir, logLevel, issueCollector, strRes),
                        SummaryFileLogConfiguration.forImport(
                                taskLogDir, issueCollector, strRes, BackupResultsLogger.class));
                break;
            // Reached only if a `TaskType` constant exists without a matching case above.
            default:
                throw new AssertionError();
        }
        return new ApplicationInfoTaskLogConfiguration(
                this.brandedApplicationInfo,
                loggers);
    }

    /**
     * Assembles one `BackupTask`. Null `importParameters` makes it a normal backup and non-null
     * makes it an import, which picks the backup or import variants of both log files. The token,
     * issue collector, retry status and status text are each handed to several collaborators and
     * to the task, so they all share one instance per task.
     */
    private BackupTask createTask(String snapshotPath,
                                  BackupTaskConfigurationProvider backupTaskConfigurationProvider,
                                  UUID backupSetId,
                                  BackupInvocationType invocationType,
                                  BackupImportParameters importParameters,
                                  StatusText statusText) {
        // Fails fast with a `NullPointerException` named after the parameter, before any per-task
        // objects are built.
        Preconditions.checkNotNull(invocationType, "invocationType");
        TaskType taskType = null == importParameters ? TaskType.BACKUP : TaskType.IMPORT;
        // The same token is given to the retry cancellation check, the account resolver and the
        // task, so one cancellation reaches all three.
        CancellationToken cancellationToken = new CancellationToken();
        SettingStore settingStore = this.accountSettingsManager.getSettingStore();
        // The loggers built next and the task receive this same collector, so the summary and task
        // logs see the issues the task records.
        IssueCollector issueCollector = new IssueCollector();
        TaskLogConfiguration taskLogConfiguration = getTaskLogConfiguration(settingStore, issueCollector, taskType);
        BackupConnectionParameters connectionParameters =
                backupConnectionParametersManager.getConnectionParameters(settingStore);

        // Only the default backup set id constructed here is accepted; any other id throws
        // `IllegalStateException`. As a result the list below always holds a single entry named
        // `"Default"`.
        Preconditions.checkState(new UUID(0L, 0L).equals(backupSetId), "Only default backup set supported");
        ImmutableList<BackupSetInfo> backupSetInfoList = ImmutableList.of(
                new BackupSetInfo("Default", backupSetId, ExtraMap.empty()));

        // One `RetryStatus` is shared by the initial retry manager and the task.
        RetryStatus retryStatus = new RetryStatus();

        // Makes retry loops end with a backup-payload-cancelled exception once the token above is
        // cancelled, instead of continuing to retry.
        RetryManager.CancellationCheck cancellationCheck = RetryManager.CancellationCheck
                .throwBackupPayloadCancelledExceptionIfCancelled(strRes, cancellationToken);

        // Used when initialising the backup account resolver
        RetryManager initialRetryManager = new RetryManager(
                cancellationCheck,
                connectionParameters.getMaximumRetryCount(),
                connectionParameters.getRetryDelayInMillis(),
                retryStatus);
        // The resolver gets the cancellation token, the enabled-account check and the retry
        // manager above. The retry manager's maximum retry count and delay come from the
        // connection parameters read from the setting store.
        BackupAccountResolver backupAccountResolver = backupAccountResolverFactory.builder()
                .cancellationToken(cancellationToken)
                .retryManager(initialRetryManager)
                .accountEnabledCheck(BackupAccountEnabledCheck.enabled(strRes))
                .build();

        TaskProgressStageInfo taskProgressStageInfo = TaskProgressStageInfo.create(1);

        // The injected services are passed alongside the per-task objects built above. The
        // connection service is the provider's shared instance rather than one created per task.
        return new BackupTask(
                this.telemetrySessionProvider,
                this.treeWalkerFactory,
                strRes,
                taskLogConfiguration,
                cancellationToken,
                this.accountSettingsManager.getSettingStore(),
                this.connectionServiceProvider.getSharedInstance(),
                this.securityServiceProvider,
                backupTaskConfigurationProvider,
                snapshotPath,
                backupSetId,
                backupSetInfoList,
                invocationType,
                retryStatus,
                backupAccountResolver,
                this.backupTaskTimeResolutionControl,
                this.backupTaskMessengerFactory,
                this.settingsKeyFactory,
                statusText,
                issueCollector,
                this.fileService,
                taskProgressStageInfo,
                this.hardLinkSupport,
                this.backupEntryScanSettings,
                this.applicationInfoService,
                importParameters,
                this.backupPreflightChecks,
                this.taskInfoLogger,
                this.cbtFeature,
                this.instantDataServiceInfo,
                this.windowsEventLogCaptureSupplier,
                this.vssErrorCheckingService,
                this.osDetailSupplier,
                this.eventBus);
    }

    /**
     * Callback supplied by the platform-specific components to build a normal backup's
     * configuration provider from the snapshot path and the task's status text. This lets
     * `NormalBackupTaskCreator` stay platform-neutral.
     */
    interface TaskConfigurationProviderCreator {
        BackupTaskConfigurationProvider create(String snapshotPath, StatusText statusText);
    }

    /**
     * Import counterpart of the callback above. It also receives the import parameters, so the
     * provider and the task hold the same object.
     */
    interface ImportTaskConfigurationProviderCreator {
        BackupTaskConfigurationProvider create(String snapshotPath,
                                               BackupImportParameters importParameters,
                                               StatusText statusText);
    }

    /**
     * Chooses which log file variants `getTaskLogConfiguration` builds; it is derived in
     * `createTask` from whether import parameters are present.
     */
    private enum TaskType {
        BACKUP,
        IMPORT;
    }

    /**
     * A non-static inner class, so it can reach the factory's settings and `createTask`. The
     * snapshot path is read once, when it is constructed. Each public entry point builds a new
     * creator, so the path is re-read for every task.
     */
    class NormalBackupTaskCreator {
        private final String snapshotPath;

        NormalBackupTaskCreator() {
            final SettingStore settingStore = BackupTaskFactory.this.accountSettingsManager.getSettingStore();
            this.snapshotPath = BackupTaskFactory.this.getSnapshotPath(settingStore);
        }

        BackupTask createNormalTask(UUID backupSetId,
                                    BackupInvocationType invocationType,
                                    TaskConfigurationProviderCreator configurationProviderCreator) {
            // A fresh `StatusText` is made per task and given both to the provider callback and to
            // `createTask`, so the provider and the task work with the same instance.
            final StatusText statusText = new StatusText();
            final BackupTaskConfigurationProvider configurationProvider =
                    configurationProviderCreator.create(this.snapshotPath, statusText);
            // Passing null import parameters marks the result as a normal backup task with the
            // backup log variants.
            return BackupTaskFactory.this.createTask(
                    this.snapshotPath,
                    configurationProvider,
                    backupSetId,
                    invocationType,
                    null,
                    statusText);
        }
    }

    /**
     * Import counterpart of `NormalBackupTaskCreator`. It captures the root, backup date,
     * redirector and snapshot path at construction, using the account setting store current at
     * that moment.
     */
    class ImportBackupTaskCreator {

        private final BackupImportRedirector redirector;
        private final String snapshotPath;
        private final String root;
        private final Instant backupDate;

        ImportBackupTaskCreator(String root, Instant backupDate) {
            final SettingStore settingStore = BackupTaskFactory.this.accountSettingsManager.getSettingStore();
            // The redirector is obtained for this import root from the current account settings
            // before any task object exists.
            this.redirector = BackupTaskFactory.this.backupImportRedirectorFactory.getRedirector(root, settingStore);
            this.root = root;
            this.snapshotPath = BackupTaskFactory.this.getSnapshotPath(settingStore);
            this.backupDate = backupDate;
        }

        BackupTask createImportTask(UUID backupSetId,
                                    BackupInvocationType invocationType,
                                    ImportTaskConfigurationProviderCreator configurationProviderCreator) {
            final StatusText statusText = new StatusText();
            // One `BackupImportParameters` instance, built from the values fixed at construction,
            // is shared by the configuration provider and the task. Its non-null presence is what
            // makes `createTask` choose the import log files.
            final BackupImportParameters importParameters = new BackupImportParameters(
                    this.root,
                    this.backupDate,
                    this.redirector);
            final BackupTaskConfigurationProvider configurationProvider =
                    configurationProviderCreator.create(this.snapshotPath, importParameters, statusText);
            return BackupTaskFactory.this.createTask(
                    this.snapshotPath,
                    configurationProvider,
                    backupSetId,
                    invocationType,
                    importParameters,
                    statusText);
        }
    }

    /**
     * Used under `WindowsCondition`. For each task it wraps the volume shadow copy service in a
     * `VolumeShadowCopyServiceStatusDecorator` bound to that task's `StatusText`, and passes the
     * decorator to the VSS provider factory.
     */
    @Component
    @Conditional(WindowsCondition.class)
    class ForWindows implements BackupsService.BackupTaskFactory {

        private final BackupTaskConfigurationProvider.VssProviderFactory backupTaskConfigurationProviderFactory;
        private final VolumeShadowCopyService volumeShadowCopyService;

        ForWindows(BackupTaskConfigurationProvider.VssProviderFactory backupTaskConfigurationProviderFactory,
                   VolumeShadowCopyService volumeShadowCopyService) {
            this.backupTaskConfigurationProviderFactory = backupTaskConfigurationProviderFactory;
            this.volumeShadowCopyService = volumeShadowCopyService;
        }

        /**
         * Each call builds a new `NormalBackupTaskCreator`, so the snapshot path reflects current
         * settings. The lambda runs inside `createNormalTask` with the path and status text that
         * creator supplies. The network connection manager factory is taken from `snap()` at that
         * moment.
         */
        @Override
        public BackupTask createBackupTask(UUID backupSetId, BackupInvocationType invocationType) {
            return new NormalBackupTaskCreator().createNormalTask(
                    backupSetId,
                    invocationType,
                    (snapshotPath, statusText) ->
                            this.backupTaskConfigurationProviderFactory.createProvider(
                                    new VolumeShadowCopyServiceStatusDecorator(
                                            BackupTaskFactory.this.strRes,
                                            this.volumeShadowCopyService,
                                            statusText),
                                    BackupTaskFactory.this.networkConnectionManagerFactoryProvider.snap(),
                                    snapshotPath));
        }

        /**
         * Same pattern for imports. The import parameters built by the creator are forwarded to
         * `createImportProvider` unchanged.
         */
        @Override
        public BackupTask createImportTask(String root, Instant backupDate, UUID backupSetId,
                                           BackupInvocationType invocationType) {
            return new ImportBackupTaskCreator(root, backupDate).createImportTask(
                    backupSetId,
                    invocationType,
                    (snapshotPath, importParameters, statusText) ->
                            this.backupTaskConfigurationProviderFactory.createImportProvider(
                                    new VolumeShadowCopyServiceStatusDecorator(
                                            BackupTaskFactory.this.strRes,
                                            this.volumeShadowCopyService,
                                            statusText),
                                    BackupTaskFactory.this.networkConnectionManagerFactoryProvider.snap(),
                                    snapshotPath,
                                    importParameters));
        }
    }

    /**
     * Used under `NotWindowsCondition`. No shadow copy service is involved, and the callbacks here
     * ignore the status text, which still reaches `createTask` and the task.
     */
    @Component
    @Conditional(NotWindowsCondition.class)
    class ForNonWindows implements BackupsService.BackupTaskFactory {
        private final BackupTaskConfigurationProvider.NonVssProviderFactory backupTaskConfigurationProviderFactory;

        ForNonWindows(BackupTaskConfigurationProvider.NonVssProviderFactory backupTaskConfigurationProviderFactory) {
            this.backupTaskConfigurationProviderFactory = backupTaskConfigurationProviderFactory;
        }

        /**
         * A new creator per call re-reads the snapshot path. The provider gets only the network
         * connection manager factory from `snap()` and that path.
         */
        @Override
        public BackupTask createBackupTask(UUID backupSetId, BackupInvocationType invocationType) {
            return new NormalBackupTaskCreator().createNormalTask(
                    backupSetId,
                    invocationType,
                    (snapshotPath, statusText) ->
                            this.backupTaskConfigurationProviderFactory.createProvider(
                                    BackupTaskFactory.this.networkConnectionManagerFactoryProvider.snap(),
                                    snapshotPath));
        }

        /**
         * Builds an `ImportBackupTaskCreator` for the given root and date. The provider receives
         * the same import parameters object that `createTask` later gives the task.
         */
        @Override
        public BackupTask createImportTask(String root, Instant backupDate, UUID backupSetId,
                                           BackupInvocationType invocationType) {
            return new ImportBackupTaskCreator(root, backupDate).createImportTask(
                    backupSetId,
                    invocationType,
                    (snapshotPath, importParameters, statusText) ->
                            this.backupTaskConfigurationProviderFactory.createImportProvider(
                                    BackupTaskFactory.this.networkConnectionManagerFactoryProvider.snap(),
                                    snapshotPath,
                                    importParameters));
        }
    }

}
