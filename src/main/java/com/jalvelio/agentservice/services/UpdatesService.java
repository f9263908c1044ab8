/*
 * Queues update work on the task executor. A check-and-download task is created whose callback,
 * once it has an updater jar path, builds and queues an install task. update() retrieves account
 * settings first and updateOnly() does not; both return the executor's task id, or an empty string
 * when the update-disabled flag is on. A scheduled method repeats this check once a day when an
 * account is configured and its periodic-check setting is true.
 */
package com.jalvelio.agentservice.services;

import com.jalvelio.agentframework.tasks.TaskExecutor;
import com.jalvelio.agentservice.account.AccountSettingsManager;
import com.jalvelio.agentservice.update.CheckAndDownloadUpdateTask;
import com.jalvelio.agentservice.update.CheckAndDownloadUpdateTaskFactory;
import com.jalvelio.agentservice.update.UpdateInstallTask;
import com.jalvelio.common.Flag;
import com.jalvelio.common.StringResource;
import com.jalvelio.service.tasks.TaskLogConfigurationFactory;
import com.jalvelio.shared.settings.UpdatePeriodicCheckEnabledSetting;
import com.google.common.base.Strings;
import com.talrotro.telemetry.TelemetrySessionProvider;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;

@Component
public class UpdatesService {
    private static final Logger LOGGER = LoggerFactory.getLogger(UpdatesService.class);

    /**
     * Checked on each updateOnly call, before any task is built.
     */
    private static final Flag UPDATE_DISABLED_FLAG = Flag.withKey("com.talrotro.update.disabled");

    private final StringResource strRes;
    private final TaskExecutor executor;
    private final AccountSettingsManager accountSettingsManager;
    private final AccountService accountService;
    private final TaskLogConfigurationFactory taskLogConfiguration;
    private final UpdatePeriodicCheckEnabledSetting updatePeriodicCheckEnabledSetting;
    private final CheckAndDownloadUpdateTaskFactory checkAndDownloadUpdateTaskFactory;
    private final TelemetrySessionProvider telemetrySessionProvider;

    @Autowired
    UpdatesService(TelemetrySessionProvider telemetrySessionProvider,
                   StringResource strRes,
                   TaskExecutor executor,
                   AccountSettingsManager accountSettingsManager,
                   AccountService accountService,
                   TaskLogConfigurationFactory taskLogConfiguration,
                   UpdatePeriodicCheckEnabledSetting updatePeriodicCheckEnabledSetting,
                   CheckAndDownloadUpdateTaskFactory checkAndDownloadUpdateTaskFactory) {
        this.telemetrySessionProvider = telemetrySessionProvider;
        this.strRes = strRes;
        this.executor = executor;
        this.accountSettingsManager = accountSettingsManager;
        this.accountService = accountService;
        this.taskLogConfiguration = taskLogConfiguration;
        this.updatePeriodicCheckEnabledSetting = updatePeriodicCheckEnabledSetting;
        this.checkAndDownloadUpdateTaskFactory = checkAndDownloadUpdateTaskFactory;
    }

    /**
     * The scheduled check goes through here, so account settings are retrieved before every
     * routine update; updateOnly skips that retrieval.
     */
    public String update() {
        accountService.retrieveSettings();
        return updateOnly();
    }

    /**
     * Returns "" when the flag is on, otherwise whatever id the executor returns. A null or empty
     * id is logged with the already-queued message instead of an id, so callers should read an
     * empty result as nothing new being queued.
     */
    public String updateOnly() {
        if (UPDATE_DISABLED_FLAG.isEnabled()) {
            LOGGER.info(strRes.format("update.task.queuing.disabled"));
            return "";
        }

        // This callback runs later, from inside the check task, not during this call. It queues
        // the install task for the given updater jar path and always returns true; the install
        // task id is discarded.
        CheckAndDownloadUpdateTask task = checkAndDownloadUpdateTaskFactory.createTask(updaterJarPath -> {
            install(createInstallTask(updaterJarPath));
            return true;
        });

        String taskId = executor.executeTask(task);
        LOGGER.info(Strings.isNullOrEmpty(taskId) ? strRes.format("update.task.already.queued.id") : strRes.format("update.task.queued.id", taskId));
        return taskId;
    }

    /**
     * Each install task gets the provider's current telemetry session and a log configuration
     * freshly requested from the factory.
     */
    private UpdateInstallTask createInstallTask(String updaterJarPath) {
        return new UpdateInstallTask(telemetrySessionProvider.get(), strRes, taskLogConfiguration.create(), updaterJarPath);
    }

    /**
     * Follows the same logging rule as updateOnly: a null or empty id logs the already-queued
     * message.
     */
    private String install(UpdateInstallTask task) {
        String taskId = executor.executeTask(task);
        LOGGER.info(Strings.isNullOrEmpty(taskId) ? strRes.format("install.updates.task.already.queued.id") : strRes.format("install.updates.task.queued.id", taskId));
        return taskId;
    }

    /**
     * The first run is 600,000 ms (10 minutes) after startup. Each later run starts 86,400,000 ms
     * (24 hours) after the previous one finishes, because fixedDelay counts from completion.
     */
    @Scheduled(fixedDelay = 86_400_000L, initialDelay = 600_000L)
    private void periodicUpdateCheck() {
        // With no account configured, neither the account service nor the periodic-check setting
        // is consulted.
        if (!accountSettingsManager.isAccountConfigured()) {
            LOGGER.info(strRes.getString("routine.update.check.skipped"));
            return;
        }
        if (updatePeriodicCheckEnabledSetting.getValue(accountSettingsManager.getSettingStore())) {
            String updateTaskId = update();
            // Logs only when an id came back. A disabled flag or an already-queued task produces
            // no routine log line.
            if (!Strings.isNullOrEmpty(updateTaskId)) {
                LOGGER.info(strRes.format("routine.update.check.queued.id", updateTaskId));
            }
        }
    }

}
