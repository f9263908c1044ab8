/*
 * Assembles LocalCopyRollupTask instances from the current account settings and local copy model
 * as a Spring component. Callers choose between a forced build and builds that first check that
 * the feature is enabled and that the platform supports the folder; the public two-argument form
 * also attaches a backup task id. Each build reads the settings again and creates a new issue
 * collector, which the task and its two rollup file logs share. It also takes a new network
 * connection manager factory from the provider.
 */
package com.jalvelio.agentservice.localcopy;

import com.jalvelio.account.AccountInfo;
import com.jalvelio.agentservice.account.AccountSettingsManager;
import com.jalvelio.agentservice.logging.ApplicationInfoTaskLogConfiguration;
import com.jalvelio.agentservice.logging.LogLevel;
import com.jalvelio.agentservice.logging.LogLevelSetting;
import com.jalvelio.agentservice.logging.SummaryFileLogConfiguration;
import com.jalvelio.agentservice.logging.TaskFileLogConfiguration;
import com.jalvelio.backup.BackupLocationFactory;
import com.jalvelio.backup.OnlineBackupLocationFactory;
import com.jalvelio.common.StringResource;
import com.jalvelio.common.brand.BrandedApplicationInfo;
import com.jalvelio.common.file.FileService;
import com.jalvelio.common.issue.IssueCollector;
import com.jalvelio.dto.localcopy.LocalCopyModel;
import com.jalvelio.localcopy.LocalCopyPlatformSupport;
import com.jalvelio.network.NetworkConnectionManagerFactoryProvider;
import com.jalvelio.security.SettingsKeyFactory;
import com.jalvelio.agentservice.backup.stored.ListBackupsService;
import com.jalvelio.service.local.copy.LocalCopyFeatureService;
import com.jalvelio.service.locations.BackupHistoryLocation;
import com.jalvelio.service.tasks.TaskLogConfiguration;
import com.jalvelio.settings.SettingStore;
import com.jalvelio.shared.settings.LogDirectorySetting;
import com.google.common.collect.ImmutableList;
import com.talrotro.telemetry.TelemetrySessionProvider;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Optional;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class LocalCopyRollupTaskFactory
{

    private final StringResource strRes;
    private final FileService fileService;
    private final BrandedApplicationInfo brandedApplicationInfo;
    private final AccountSettingsManager accountSettingsManager;
    private final LocalCopyFeatureService localCopyFeatureService;
    private final LocalCopyRollupService localCopyRollupService;
    private final ListBackupsService listBackupsService;
    private final LocalCopyRollupTaskMessengerFactory taskMessengerFactory;
    private final SettingsKeyFactory settingsKeyFactory;
    private final BackupHistoryLocation backupHistoryPath;
    private final LocalCopyRetryStatus retryStatus;
    private final LocalCopyGlobalCleanupService localCopyGlobalCleanupService;
    private final LogLevelSetting logLevelSetting;
    private final NetworkConnectionManagerFactoryProvider networkConnectionManagerFactoryProvider;
    private final LocalCopyPlatformSupport localCopyPlatformSupport;
    private final LogDirectorySetting logDirectorySetting;
    private final TelemetrySessionProvider telemetrySessionProvider;

    /**
     * Only stores the injected collaborators; nothing is read until a create method runs.
     */
    @Autowired
    public LocalCopyRollupTaskFactory(
            TelemetrySessionProvider telemetrySessionProvider,
            StringResource strRes,
            FileService fileService,
            BrandedApplicationInfo brandedApplicationInfo,
            AccountSettingsManager accountSettingsManager,
            LocalCopyFeatureService localCopyFeatureService,
            LocalCopyRollupService localCopyRollupService,
            ListBackupsService listBackupsService,
            LocalCopyRollupTaskMessengerFactory taskMessengerFactory,
            SettingsKeyFactory settingsKeyFactory,
            BackupHistoryLocation backupHistoryPath,
            LocalCopyRetryStatus retryStatus,
            LocalCopyGlobalCleanupService localCopyGlobalCleanupService,
            LogLevelSetting logLevelSetting,
            NetworkConnectionManagerFactoryProvider networkConnectionManagerFactoryProvider,
            LocalCopyPlatformSupport localCopyPlatformSupport,
            LogDirectorySetting logDirectorySetting)
    {
        this.telemetrySessionProvider = telemetrySessionProvider;
        this.strRes = strRes;
        this.fileService = fileService;
        this.brandedApplicationInfo = brandedApplicationInfo;
        this.accountSettingsManager = accountSettingsManager;
        this.localCopyFeatureService = localCopyFeatureService;
        this.localCopyRollupService = localCopyRollupService;
        this.listBackupsService = listBackupsService;
        this.taskMessengerFactory = taskMessengerFactory;
        this.settingsKeyFactory = settingsKeyFactory;
        this.backupHistoryPath = backupHistoryPath;
        this.retryStatus = retryStatus;
        this.localCopyGlobalCleanupService = localCopyGlobalCleanupService;
        this.logLevelSetting = logLevelSetting;
        this.networkConnectionManagerFactoryProvider = networkConnectionManagerFactoryProvider;
        this.localCopyPlatformSupport = localCopyPlatformSupport;
        this.logDirectorySetting = logDirectorySetting;
    }

    /**
     * Creates a new {@link LocalCopyRollupTask} regardless of whether the local copy feature is
     * enabled.
     *
     * @param invocationType The {@link LocalCopyRollupInvocationType} to attach to the task.
     * @return The new {@link LocalCopyRollupTask} as {@link Optional}.
     */
    Optional<LocalCopyRollupTask> createForcedRollupTask(LocalCopyRollupInvocationType invocationType) {
        // Skips both the feature and the platform checks, so the result is present unless
        // createRollupTask throws.
        return Optional.of(createRollupTask(invocationType));
    }

    /**
     * Creates a new {@link LocalCopyRollupTask}.
     * <p>
     * This factory method fails fast if the current settings for local copy would not allow for
     * a new {@link LocalCopyRollupTask} to start, e.g. if the local copy feature is not enabled.
     *
     * @param invocationType The {@link LocalCopyRollupInvocationType} to attach to the task.
     * @return Returns empty if the current local copy settings does not allow for a new
     *         {@link LocalCopyRollupTask}, otherwise the new {@link LocalCopyRollupTask} as
     *         {@link Optional}.
     */
    Optional<LocalCopyRollupTask> createRollupTaskIfEnabled(LocalCopyRollupInvocationType invocationType) {
        // When the feature is disabled, this returns empty before the model is read.
        if (!localCopyFeatureService.isEnabled()) {
            return Optional.empty();
        }

        LocalCopyModel model = localCopyFeatureService.getModel();

        // Checks platform support for the configured folder path; createRollupTask reads the model
        // again to get the path and copy count it passes to the task.
        if (!localCopyPlatformSupport.isSupported(Paths.get(model.getPath()))) {
            return Optional.empty();
        }

        return Optional.of(createRollupTask(invocationType));
    }

    /**
     * Creates a new {@link LocalCopyRollupTask} and if successful sets the backup task id.
     *
     * @param invocationType The {@link LocalCopyRollupInvocationType} to attach to the task.
     * @param backupTaskId The id of the backup task to associate with the created task.
     * @return Returns empty if the current local copy settings does not allow for a new
     *         {@link LocalCopyRollupTask}, otherwise the new {@link LocalCopyRollupTask} as
     *         {@link Optional}.
     */
    public Optional<LocalCopyRollupTask> createRollupTaskIfEnabled(
            LocalCopyRollupInvocationType invocationType,
            String backupTaskId) {
        // The id is set only when a task was built; an empty result passes through unchanged.
        Optional<LocalCopyRollupTask> taskOptional = createRollupTaskIfEnabled(invocationType);
        taskOptional.ifPresent(t -> t.setBackupTaskId(backupTaskId));
        return taskOptional;
    }

    /**
     * Setting store and account info are fetched once here and handed to the task, which uses them
     * for the whole run.
     */
    private LocalCopyRollupTask createRollupTask(LocalCopyRollupInvocationType invocationType) {
        SettingStore settingStore = accountSettingsManager.getSettingStore();
        AccountInfo accountInfo = accountSettingsManager.getAccountInfo();

        // The backup history path is resolved from the settings and wrapped in an online backup
        // location factory for the task's cleanup and listing.
        Path backupHistoryPath = this.backupHistoryPath.resolvePath(settingStore);

        BackupLocationFactory backupLocations = new OnlineBackupLocationFactory(
                backupHistoryPath);

        // Log directory and level come from the same setting store, so both file logs below follow
        // the account's current settings.
        Path logDir = Paths.get(this.logDirectorySetting.getValue(settingStore));
        LogLevel logLevel = this.logLevelSetting.getValue(settingStore);

        LocalCopyModel model = localCopyFeatureService.getModel();
        Path localCopyPath = Paths.get(model.getPath());
        // copiesToKeep comes from the model and is only logged by the task.
        int copiesToKeep = model.getCopiesToKeep();

        // A single collector instance goes to both log configurations and to the task, which
        // counts its issues for progress, success results and the summary.
        IssueCollector issueCollector = new IssueCollector();

        // Wraps a task file log and a summary file log for rollup, both writing under logDir. The
        // summary log is tied to LocalCopyRollupResultsLogger's class.
        TaskLogConfiguration taskLogConfiguration = new ApplicationInfoTaskLogConfiguration(
                brandedApplicationInfo,
                ImmutableList.of(
                        TaskFileLogConfiguration.forRollup(logDir, logLevel, issueCollector, strRes),
                        SummaryFileLogConfiguration.forRollup(
                                logDir,
                                issueCollector,
                                strRes,
                                LocalCopyRollupResultsLogger.class)));

        return new LocalCopyRollupTask(
                telemetrySessionProvider,
                strRes,
                invocationType,
                localCopyPath,
                localCopyRollupService,
                listBackupsService,
                fileService,
                accountInfo,
                settingStore,
                backupLocations,
                taskLogConfiguration,
                taskMessengerFactory,
                settingsKeyFactory,
                retryStatus,
                localCopyGlobalCleanupService,
                networkConnectionManagerFactoryProvider.snap(),
                issueCollector,
                copiesToKeep);
    }

}
