/*
 * Builds one ArchivingTask per request from the account's current settings. createTask reads the
 * log directory, the log level and the rehydrate-unselected override from the store. It wraps them
 * with the account info and options into an ArchivingTaskInput and asks the tasklet context
 * factory for a context. One issue tracker from that context and one analysis-messenger holder are
 * shared by the log configurations, the deferred messenger factory and the SimpleTask. The
 * SimpleTask is then wrapped in an ArchivingTask with a new telemetry session; nothing runs here.
 */
package com.jalvelio.agentservice.stub;

import com.jalvelio.agentservice.account.AccountSettingsManager;
import com.jalvelio.agentservice.logging.ApplicationInfoTaskLogConfiguration;
import com.jalvelio.agentservice.logging.LogLevel;
import com.jalvelio.agentservice.logging.LogLevelSetting;
import com.jalvelio.agentservice.logging.SummaryFileLogConfiguration;
import com.jalvelio.agentservice.logging.TaskFileLogConfiguration;
import com.jalvelio.common.SettingsKeyCache;
import com.jalvelio.common.StringResource;
import com.jalvelio.common.brand.BrandedApplicationInfo;
import com.jalvelio.common.issue.IssueTracker;
import com.jalvelio.dto.stubs.ArchivingTaskOptionsModel;
import com.jalvelio.messages.TaskInvocationType;
import com.jalvelio.security.SettingsKeyFactory;
import com.jalvelio.service.stubs.ArchivingTaskInput;
import com.jalvelio.service.stubs.ArchivingTaskMessenger;
import com.jalvelio.service.stubs.ArchivingTaskMessengerFactory;
import com.jalvelio.service.stubs.ArchivingTaskResultLogger;
import com.jalvelio.service.stubs.ArchivingTaskletContextFactory;
import com.jalvelio.service.tasks.SimpleTask;
import com.jalvelio.service.tasks.SimpleTaskAnalysisTelemetryMessenger;
import com.jalvelio.service.tasks.TaskInfoLogger;
import com.jalvelio.service.tasks.TaskLogConfiguration;
import com.jalvelio.service.tasks.TaskTimeResolutionControl;
import com.jalvelio.settings.SettingStore;
import com.jalvelio.shared.settings.ArchivingOverrideRehydrateUnselectedSetting;
import com.google.common.collect.ImmutableList;
import com.talrotro.locations.LogsLocation;
import com.talrotro.telemetry.TelemetrySessionProvider;

import java.nio.file.Path;
import java.time.Instant;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class ArchivingTaskFactory {

    private final StringResource strRes;
    private final BrandedApplicationInfo applicationInfo;
    private final AccountSettingsManager accountSettingsManager;
    private final LogsLocation logsLocation;
    private final LogLevelSetting logLevelSetting;
    private final SettingsKeyFactory settingsKeyFactory;
    private final ArchivingTaskMessengerFactory taskMessengerFactory;
    private final TaskTimeResolutionControl archivingTaskTimeResolutionControl;
    private final ArchivingTaskletContextFactory contextFactory;
    private final ArchivingOverrideRehydrateUnselectedSetting overrideRehydrateUnselectedSetting;
    private final TaskInfoLogger taskInfoLogger;
    private final TelemetrySessionProvider telemetrySessionProvider;

    @Autowired
    ArchivingTaskFactory(TelemetrySessionProvider telemetrySessionProvider, StringResource strRes,
            BrandedApplicationInfo applicationInfo, AccountSettingsManager accountSettingsManager,
            LogsLocation logsLocation, LogLevelSetting logLevelSetting,
            SettingsKeyFactory settingsKeyFactory, ArchivingTaskMessengerFactory taskMessengerFactory,
            TaskTimeResolutionControl archivingTaskTimeResolutionControl,
            ArchivingTaskletContextFactory contextFactory,
            ArchivingOverrideRehydrateUnselectedSetting overrideRehydrateUnselectedSetting,
            TaskInfoLogger taskInfoLogger) {
        this.telemetrySessionProvider = telemetrySessionProvider;
        this.strRes = strRes;
        this.applicationInfo = applicationInfo;
        this.accountSettingsManager = accountSettingsManager;
        this.logsLocation = logsLocation;
        this.logLevelSetting = logLevelSetting;
        this.settingsKeyFactory = settingsKeyFactory;
        this.taskMessengerFactory = taskMessengerFactory;
        this.archivingTaskTimeResolutionControl = archivingTaskTimeResolutionControl;
        this.contextFactory = contextFactory;
        this.overrideRehydrateUnselectedSetting = overrideRehydrateUnselectedSetting;
        this.taskInfoLogger = taskInfoLogger;
    }

    public ArchivingTask createTask(TaskInvocationType invocationType,
            ArchivingTaskOptionsModel options) {
        // Settings are read once per created task, so each task uses the log directory and level
        // in effect when it was built.
        SettingStore settingStore = accountSettingsManager.getSettingStore();
        Path logDir = logsLocation.resolvePath(settingStore);
        LogLevel logLevel = logLevelSetting.getValue(settingStore);
        // Overwrites the caller's options object in place with the stored override, replacing any
        // value the caller set.
        options.setOverrideRehydrateUnselected(overrideRehydrateUnselectedSetting.getValue(settingStore));
        ArchivingTaskInput input = new ArchivingTaskInput(invocationType, settingStore,
                accountSettingsManager.getAccountInfo(), options);
        // The same holder instance goes to the context factory and to the messenger factory below,
        // so both use one shared holder.
        ArchivingTaskMessenger.AnalysisMessenger.Holder analysisMessengerHolder =
                new ArchivingTaskMessenger.AnalysisMessenger.Holder();
        // The cancellation token, status texts and tasklet factory for the SimpleTask all come
        // from this one context.
        ArchivingTaskletContextFactory.Context context = contextFactory.create(input, analysisMessengerHolder);
        IssueTracker issueTracker = context.getIssueTracker();
        // Two file logs, both tied to the context's issue tracker: the task log at the stored
        // level, and the summary log bound to ArchivingTaskResultLogger.
        TaskLogConfiguration taskLogConfiguration =
                new ApplicationInfoTaskLogConfiguration(applicationInfo,
                        ImmutableList.of(TaskFileLogConfiguration.forArchive(logDir, logLevel, issueTracker, strRes),
                                SummaryFileLogConfiguration.forArchive(logDir, issueTracker, strRes,
                                        ArchivingTaskResultLogger.class)));

        // Deferred: the settings key is fetched each time this factory is invoked, not when the
        // task is built. The start Instant is passed on as epoch milliseconds, and the same key
        // fills both SettingsKeyCache arguments.
        SimpleTask.MessengerFactory messengerFactory = (Instant startTime) -> {
            String settingsKey = settingsKeyFactory.getKey();
            return taskMessengerFactory.create(invocationType, startTime.toEpochMilli(),
                    context.getTaskMessengerStatusText(), issueTracker, new SettingsKeyCache(settingsKey, settingsKey),
                    analysisMessengerHolder);
        };

        // Each task takes a new telemetry session from the provider; analysis telemetry is turned
        // off with the no-op messenger.
        return new ArchivingTask(telemetrySessionProvider.get(), taskLogConfiguration,
                new SimpleTask(strRes, context.getCancellationToken(), issueTracker, context.getSimpleTaskStatusText(),
                        taskLogConfiguration, taskInfoLogger, messengerFactory, invocationType,
                        context.getTaskletFactory(), archivingTaskTimeResolutionControl,
                        new SimpleTaskAnalysisTelemetryMessenger.NoOpTaskAnalysisTelemetryMessenger()));
    }
}
