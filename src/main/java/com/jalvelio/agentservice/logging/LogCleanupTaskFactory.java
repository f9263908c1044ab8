/*
 * Spring component that builds a fresh LogCleanupTask on each createTask call. The setting
 * accessors and the string resource are shared across all tasks. A telemetry session, the account
 * setting store and a new task log configuration are obtained at call time. A new configuration
 * per task matters because LogCleanupTask closes its configuration at the end of doTask, so each
 * task needs one of its own to close.
 */
package com.jalvelio.agentservice.logging;

import com.jalvelio.agentservice.account.AccountSettingsManager;
import com.jalvelio.common.StringResource;
import com.jalvelio.service.tasks.TaskLogConfigurationFactory;
import com.jalvelio.shared.settings.LogDeletionEnabledSetting;
import com.jalvelio.shared.settings.LogDeletionNumberOfDaysToKeepSetting;
import com.jalvelio.shared.settings.LogDirectorySetting;
import com.talrotro.telemetry.TelemetrySessionProvider;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class LogCleanupTaskFactory {

    private final StringResource strRes;
    private final TaskLogConfigurationFactory taskLogConfigurationFactory;
    private final AccountSettingsManager accountSettingsManager;
    private final LogDirectorySetting logDirectorySetting;
    private final LogDeletionEnabledSetting logDeletionEnabledSetting;
    private final LogDeletionNumberOfDaysToKeepSetting logDeletionNumberOfDaysToKeepSetting;
    private final TelemetrySessionProvider telemetrySessionProvider;

    @Autowired
    public LogCleanupTaskFactory(final TelemetrySessionProvider telemetrySessionProvider,
                                 final StringResource strRes,
                                 final TaskLogConfigurationFactory taskLogConfigurationFactory,
                                 final AccountSettingsManager accountSettingsManager,
                                 final LogDirectorySetting logDirectorySetting,
                                 final LogDeletionEnabledSetting logDeletionEnabledSetting,
                                 final LogDeletionNumberOfDaysToKeepSetting logDeletionNumberOfDaysToKeepSetting) {

        this.telemetrySessionProvider = telemetrySessionProvider;
        this.strRes = strRes;
        this.taskLogConfigurationFactory = taskLogConfigurationFactory;
        this.accountSettingsManager = accountSettingsManager;
        this.logDirectorySetting = logDirectorySetting;
        this.logDeletionEnabledSetting = logDeletionEnabledSetting;
        this.logDeletionNumberOfDaysToKeepSetting = logDeletionNumberOfDaysToKeepSetting;
    }

    /**
     * Call once per run: the returned task owns the configuration created here and closes it when
     * it runs.
     */
    public LogCleanupTask createTask() {

        // The setting store is taken as returned at creation time and is passed on to every
        // setting lookup the task makes.
        return new LogCleanupTask(telemetrySessionProvider.get(),
                                  accountSettingsManager.getSettingStore(),
                                  strRes,
                                  taskLogConfigurationFactory.create(),
                                  logDirectorySetting,
                                  logDeletionEnabledSetting,
                                  logDeletionNumberOfDaysToKeepSetting);
    }
}
