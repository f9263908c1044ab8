/*
 * Builds one insight-scan task per call, wrapping a SimpleTask in a ScanAnalysisTask, or returns
 * empty when the insight scan service is disabled or no storage-platform analysis manager can be
 * had because a backup account is required. Each call creates its own StatusText, IssueCollector,
 * CancellationToken and file loggers, and shares them among the messenger factories, the tasklet
 * factory and the SimpleTask, so all of them report into the same status and issue state. The
 * SimpleTask gets a setup messenger factory that announces the start, plus a tasklet factory that
 * builds the InsightScanOperationService and ScanAnalysisTasklet for a given start time. A shared
 * holder is filled with a ScanAnalysisMessenger by the backup account resolver once an account
 * resolves, and every task messenger created here receives that same holder.
 */
package com.jalvelio.agentservice.analysis;

import com.jalvelio.account.BackupAccountRequiredException;
import com.jalvelio.agentservice.account.AccountSettingsManager;
import com.jalvelio.agentservice.logging.ApplicationInfoTaskLogConfiguration;
import com.jalvelio.agentservice.logging.LogLevel;
import com.jalvelio.agentservice.logging.LogLevelSetting;
import com.jalvelio.agentservice.logging.SummaryFileLogConfiguration;
import com.jalvelio.agentservice.logging.TaskFileLogConfiguration;
import com.jalvelio.cloud.StoragePlatformScanAnalysisManager;
import com.jalvelio.common.CancellationToken;
import com.jalvelio.common.SettingsKeyCache;
import com.jalvelio.common.StatusText;
import com.jalvelio.common.StringResource;
import com.jalvelio.common.brand.BrandedApplicationInfo;
import com.jalvelio.common.issue.IssueCollector;
import com.jalvelio.common.message.TaskCancellation;
import com.jalvelio.common.message.TaskFailure;
import com.jalvelio.dto.tasks.TaskProgressStageInfo;
import com.jalvelio.messages.TaskEventId;
import com.jalvelio.messages.TaskInvocationType;
import com.jalvelio.messages.TaskLevelId;
import com.jalvelio.messages.TaskMessenger;
import com.jalvelio.security.SettingsKeyFactory;
import com.jalvelio.service.account.BackupAccountEnabledCheck;
import com.jalvelio.service.account.BackupAccountResolver;
import com.jalvelio.service.account.BackupAccountResolverFactory;
import com.jalvelio.service.cloud.StoragePlatformScanAnalysisManagerProvider;
import com.jalvelio.service.insight.AnalysisTaskMessengerFactory;
import com.jalvelio.service.insight.OsInfoScanAnalysisService;
import com.jalvelio.service.insight.ScanAnalysisMessenger;
import com.jalvelio.service.insight.ScanAnalysisTaskMessenger;
import com.jalvelio.service.insight.ScanAnalysisTaskResultsLogger;
import com.jalvelio.service.insight.ScanAnalysisTasklet;
import com.jalvelio.service.insight.ScanTaskAnalysisTelemetryMessenger;
import com.jalvelio.service.datastore.DataStoreQueryService;
import com.jalvelio.service.insight.index.DataStoreAgentIndexServiceProvider;
import com.jalvelio.service.insight.index.DataStoreAgentManager;
import com.jalvelio.service.insight.index.DataStoreAgentService;
import com.jalvelio.service.insight.index.InsightScanService;
import com.jalvelio.service.insight.models.ScanAnalysisTaskRequest;
import com.jalvelio.service.insight.services.InsightFeatureService;
import com.jalvelio.service.insight.services.InsightScanOperationService;
import com.jalvelio.service.insight.services.InsightScanTaskService;
import com.jalvelio.service.insight.services.InsightService;
import com.jalvelio.service.network.NetworkFeatureService;
import com.jalvelio.service.tasks.SimpleTask;
import com.jalvelio.service.tasks.TaskInfoLogger;
import com.jalvelio.service.tasks.TaskLogConfiguration;
import com.jalvelio.service.tasks.TaskTimeResolutionControl;
import com.jalvelio.service.tasks.Tasklet;
import com.jalvelio.settings.SettingStore;
import com.jalvelio.vss.VolumeShadowCopyService;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.collect.ImmutableList;
import com.talrotro.archiving.RehydrationServiceContextService;
import com.talrotro.archiving.RehydrationServiceFactory;
import com.talrotro.archiving.RehydrationServiceMock;
import com.talrotro.locations.LogsLocation;
import com.talrotro.telemetry.TelemetrySession;
import com.talrotro.telemetry.TelemetrySessionProvider;

import java.nio.file.Path;
import java.time.Instant;
import java.util.Collections;
import java.util.List;
import java.util.Optional;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class ScanAnalysisTaskFactory {

    /**
     * Schema version handed to each ScanAnalysisMessenger built when the backup account resolves.
     */
    private static final Integer DATA_SCHEMA_VERSION_NUMBER = 3;

    private final StringResource strRes;
    private final BrandedApplicationInfo applicationInfo;
    private final AccountSettingsManager accountSettingsManager;
    private final AnalysisTaskMessengerFactory taskMessengerFactory;
    private final TaskInfoLogger taskInfoLogger;
    private final SettingsKeyFactory settingsKeyFactory;
    private final LogsLocation logsLocation;
    private final LogLevelSetting logLevelSetting;
    private final AnalysisConfigurationProviderFactory configurationProviderFactory;
    private final StoragePlatformScanAnalysisManagerProvider storagePlatformScanAnalysisManagerProvider;
    private final TaskTimeResolutionControl analysisTaskTimeResolutionControl;
    private final TelemetrySessionProvider telemetrySessionProvider;
    private final InsightScanService insightScanService;
    private final BackupAccountResolverFactory backupAccountResolverFactory;
    private final OsInfoScanAnalysisService osInfoScanAnalysisService;
    private final RehydrationServiceContextService rehydrationServiceContextService;
    private final NetworkFeatureService networkFeatureService;
    private final InsightService insightService;
    private final InsightScanTaskService insightScanTaskService;
    private final ObjectMapper objectMapper;
    private final DataStoreAgentService dataStoreAgentService;
    private final DataStoreAgentManager dataStoreAgentManager;
    private final DataStoreAgentIndexServiceProvider dataStoreAgentIndexServiceProvider;
    private final DataStoreQueryService dataStoreQueryService;
    /**
     * Never null after construction: an absent optional list is replaced by an empty list.
     */
    private final List<InsightFeatureService> insightFeatureServices;
    private final VolumeShadowCopyService volumeShadowCopyService;

    /**
     * Spring supplies every collaborator; the feature services arrive as an Optional list so the
     * bean can still be built when no InsightFeatureService beans exist.
     */
    @Autowired
    public ScanAnalysisTaskFactory(TelemetrySessionProvider telemetrySessionProvider,
                                   StringResource strRes,
                                   BrandedApplicationInfo applicationInfo,
                                   AccountSettingsManager accountSettingsManager,
                                   AnalysisTaskMessengerFactory taskMessengerFactory,
                                   TaskInfoLogger taskInfoLogger,
                                   SettingsKeyFactory settingsKeyFactory,
                                   LogsLocation logsLocation,
                                   LogLevelSetting logLevelSetting,
                                   AnalysisConfigurationProviderFactory configurationProviderFactory,
                                   StoragePlatformScanAnalysisManagerProvider storagePlatformScanAnalysisManagerProvider,
                                   TaskTimeResolutionControl analysisTaskTimeResolutionControl,
                                   BackupAccountResolverFactory backupAccountResolverFactory,
                                   OsInfoScanAnalysisService osInfoScanAnalysisService,
                                   InsightScanService insightScanService,
                                   RehydrationServiceContextService rehydrationServiceContextService,
                                   NetworkFeatureService networkFeatureService,
                                   InsightService insightService,
                                   InsightScanTaskService insightScanTaskService,
                                   ObjectMapper objectMapper,
                                   DataStoreAgentService dataStoreAgentService,
                                   DataStoreAgentManager dataStoreAgentManager,
                                   DataStoreAgentIndexServiceProvider dataStoreAgentIndexServiceProvider,
                                   DataStoreQueryService dataStoreQueryService,
                                   Optional<List<InsightFeatureService>> insightFeatureServices,
                                   VolumeShadowCopyService volumeShadowCopyService) {
        this.telemetrySessionProvider = telemetrySessionProvider;
        this.strRes = strRes;
        this.applicationInfo = applicationInfo;
        this.accountSettingsManager = accountSettingsManager;
        this.taskMessengerFactory = taskMessengerFactory;
        this.taskInfoLogger = taskInfoLogger;
        this.settingsKeyFactory = settingsKeyFactory;
        this.logsLocation = logsLocation;
        this.logLevelSetting = logLevelSetting;
        this.configurationProviderFactory = configurationProviderFactory;
        this.storagePlatformScanAnalysisManagerProvider = storagePlatformScanAnalysisManagerProvider;
        this.analysisTaskTimeResolutionControl = analysisTaskTimeResolutionControl;
        this.insightScanService = insightScanService;
        this.backupAccountResolverFactory = backupAccountResolverFactory;
        this.osInfoScanAnalysisService = osInfoScanAnalysisService;
        this.rehydrationServiceContextService = rehydrationServiceContextService;
        this.networkFeatureService = networkFeatureService;
        this.insightService = insightService;
        this.insightScanTaskService = insightScanTaskService;
        this.objectMapper = objectMapper;
        this.dataStoreAgentService = dataStoreAgentService;
        this.dataStoreAgentManager = dataStoreAgentManager;
        this.dataStoreAgentIndexServiceProvider = dataStoreAgentIndexServiceProvider;
        this.dataStoreQueryService = dataStoreQueryService;
        // An empty list stands in when no feature services are registered, so the operation
        // service always receives a list.
        this.insightFeatureServices = insightFeatureServices.orElseGet(Collections::emptyList);
        this.volumeShadowCopyService = volumeShadowCopyService;
    }

    /**
     * Returns a new, not yet running task on each call; the caller must execute it. Empty results
     * come from two cases only: the insight scan service reports disabled, or the analysis manager
     * provider throws BackupAccountRequiredException, which is swallowed here rather than passed
     * on.
     */
    public Optional<ScanAnalysisTask> createTask(TaskInvocationType invocationType, ScanAnalysisTaskRequest taskRequester) {
        // Read before the enabled check; it later supplies the log directory, the log level and
        // the rehydration service context.
        SettingStore settingStore = accountSettingsManager.getSettingStore();

        if (!insightScanService.isEnabled()) {
            return Optional.empty();
        }

        Path logDir = logsLocation.resolvePath(settingStore);
        LogLevel logLevel = logLevelSetting.getValue(settingStore);
        StatusText statusText = new StatusText();
        IssueCollector issueCollector = new IssueCollector();
        CancellationToken cancellationToken = new CancellationToken();
        // Both file loggers share the issue collector, so an issue recorded during the run reaches
        // the task log and the summary file alike; the same list is also passed to the operation
        // service.
        ImmutableList<TaskLogConfiguration> loggers = ImmutableList.of(
                TaskFileLogConfiguration.forScanAnalysis(logDir, logLevel, issueCollector, strRes),
                SummaryFileLogConfiguration.forScanAnalysis(logDir, issueCollector, strRes, ScanAnalysisTaskResultsLogger.class)
        );

        // The anonymous subclass overrides close with an empty body, so closing this log
        // configuration through the task does nothing.
        TaskLogConfiguration taskLogConfiguration = new ApplicationInfoTaskLogConfiguration(applicationInfo, loggers) {
            @Override
            public void close() {
            }
        };

        TelemetrySession telemetrySession = telemetrySessionProvider.get();
        // Starts empty; it is set only inside the resolver from createBackupAccountResolver, and
        // each messenger built by getScanAnalysisTaskMessenger gets this same instance.
        ScanAnalysisTaskMessenger.AnalysisMessenger.Holder analysisMessengerHolder = new ScanAnalysisTaskMessenger.AnalysisMessenger.Holder();
        ScanTaskAnalysisTelemetryMessenger telemetryMessenger = new ScanTaskAnalysisTelemetryMessenger(telemetrySession, strRes);

        StoragePlatformScanAnalysisManager storagePlatformScanAnalysisManager;
        // The provider is called at creation time, not at run time, so a missing backup account
        // means no task is produced at all.
        try {
            storagePlatformScanAnalysisManager = storagePlatformScanAnalysisManagerProvider.get();
        } catch (BackupAccountRequiredException e) {
            return Optional.empty();
        }

        // Passed to the operation service; every call asks the settings key factory for a key
        // again, so each messenger gets the key current at that moment.
        SimpleTask.MessengerFactory messengerFactory = (startTime) -> {
            String settingsKey = settingsKeyFactory.getKey();

            return getScanAnalysisTaskMessenger(statusText, issueCollector, analysisMessengerHolder, startTime, settingsKey);
        };

        // Builds the work of the task only when SimpleTask supplies a start time; the services are
        // created per call of create, not once per factory.
        Tasklet.Factory taskletFactory = new Tasklet.Factory() {

            @Override
            public String getTaskName() {
                return "InsightScan";
            }

            @Override
            public Tasklet create(Instant startTime) {
                // Both this service and the tasklet below get stage info created with 0 and the
                // same cancellation token and issue collector, so cancelling the task reaches
                // both.
                InsightScanOperationService insightScanOperationService = new InsightScanOperationService(startTime,
                        strRes,
                        cancellationToken,
                        issueCollector,
                        configurationProviderFactory.create(),
                        dataStoreAgentIndexServiceProvider,
                        TaskProgressStageInfo.create(0),
                        osInfoScanAnalysisService,
                        invocationType,
                        telemetrySession,
                        telemetryMessenger,
                        dataStoreQueryService,
                        insightService,
                        taskRequester,
                        insightFeatureServices,
                        volumeShadowCopyService,
                        loggers,
                        messengerFactory);
                // The backup account resolver and rehydration factory are created here with the
                // same start time, so the ScanAnalysisMessenger placed in the holder carries the
                // tasklet's start time in epoch milliseconds.
                return new ScanAnalysisTasklet(startTime,
                        strRes,
                        cancellationToken,
                        issueCollector,
                        TaskProgressStageInfo.create(0),
                        createBackupAccountResolver(startTime, cancellationToken, analysisMessengerHolder),
                        osInfoScanAnalysisService,
                        createRehydrationServiceFactory(startTime, settingStore, cancellationToken),
                        telemetrySession,
                        networkFeatureService,
                        insightScanOperationService,
                        insightScanTaskService,
                        dataStoreAgentService,
                        dataStoreAgentManager);
            }
        };

        // Given to SimpleTask as its messenger factory; it calls started with the invocation type
        // before returning, then wraps the messenger in ScanEmptyCompleteTaskMessenger.
        SimpleTask.MessengerFactory taskSetupMessengerFactory = (startTime) -> {

            String settingsKey = settingsKeyFactory.getKey();

            ScanAnalysisTaskMessenger messenger = getScanAnalysisTaskMessenger(statusText, issueCollector, analysisMessengerHolder, startTime, settingsKey);
            messenger.started(invocationType);

            return new ScanEmptyCompleteTaskMessenger(messenger);
        };

        // The status supplier is the method reference statusText::get, so SimpleTask reads the
        // current text on each call rather than a value fixed at creation.
        return Optional.of(new ScanAnalysisTask(
                telemetrySession,
                taskLogConfiguration,
                new SimpleTask(strRes,
                        cancellationToken,
                        issueCollector,
                        statusText::get,
                        taskLogConfiguration,
                        taskInfoLogger,
                        taskSetupMessengerFactory,
                        invocationType,
                        taskletFactory,
                        analysisTaskTimeResolutionControl,
                        telemetryMessenger)));
    }

    /**
     * Converts the start time to epoch milliseconds, so an instant one second after the epoch
     * becomes 1000, and places the one settings key in both slots of the SettingsKeyCache.
     */
    private ScanAnalysisTaskMessenger getScanAnalysisTaskMessenger(StatusText statusText, IssueCollector issueCollector, ScanAnalysisTaskMessenger.AnalysisMessenger.Holder analysisMessengerHolder, Instant startTime, String settingsKey) {
        return taskMessengerFactory.create(
                startTime.toEpochMilli(),
                statusText,
                issueCollector,
                new SettingsKeyCache(settingsKey, settingsKey),
                analysisMessengerHolder);
    }

    /**
     * Wraps a resolver built with the task's cancellation token and an account enabled check. Each
     * resolve on the returned resolver first runs the wrapped one, then replaces the holder's
     * content with a new ScanAnalysisMessenger built from the result's credentials and its storage
     * server's analysis manager.
     */
    private BackupAccountResolver createBackupAccountResolver(Instant startTime,
                                                              CancellationToken cancellationToken,
                                                              ScanAnalysisTaskMessenger.AnalysisMessenger.Holder analysisMessengerHolder) {
        BackupAccountResolver resolver = backupAccountResolverFactory
                .builder()
                .cancellationToken(cancellationToken)
                .accountEnabledCheck(BackupAccountEnabledCheck.enabled(strRes))
                .build();
        return () -> {
            // If resolve throws, the holder is not set, so it keeps whatever it held before, empty
            // on the first call.
            BackupAccountResolver.Result result = resolver.resolve();
            analysisMessengerHolder.set(new ScanAnalysisMessenger(
                    startTime.toEpochMilli(),
                    result.getCredentials(),
                    result.getStorageServer().getAnalysisManager(),
                    DATA_SCHEMA_VERSION_NUMBER));
            return result;
        };
    }

    private RehydrationServiceFactory createRehydrationServiceFactory(
            Instant startTime,
            SettingStore settingStore,
            CancellationToken cancellationToken) {

        // A new RehydrationServiceMock is passed on each call, so every tasklet gets its own
        // instance.
        return rehydrationServiceContextService.create(startTime, settingStore, cancellationToken, new RehydrationServiceMock());
    }

    /**
     * Forwards started, setAccountInfo, setMessage, cancelled and failed to the wrapped messenger;
     * any other TaskMessenger method is not overridden here and keeps the interface's own
     * behaviour rather than reaching the wrapped messenger.
     */
    private static class ScanEmptyCompleteTaskMessenger implements TaskMessenger {
        private final TaskMessenger messenger;

        private ScanEmptyCompleteTaskMessenger(TaskMessenger messenger) {
            this.messenger = messenger;
        }

        /**
         * The setup factory has already called started on the wrapped messenger, so a started call
         * through this wrapper reaches it a second time.
         */
        @Override
        public void started(TaskInvocationType invocationType) {
            messenger.started(invocationType);
        }

        @Override
        public void setAccountInfo(String group, String name) {
            messenger.setAccountInfo(group, name);
        }

        @Override
        public void setMessage(TaskLevelId level, TaskEventId eventId, String key, String... arguments) {
            messenger.setMessage(level, eventId, key, arguments);
        }

        @Override
        public void cancelled(TaskCancellation cancellation) {
            messenger.cancelled(cancellation);
        }

        @Override
        public void failed(TaskFailure failure) {
            messenger.failed(failure);
        }
    }
}
