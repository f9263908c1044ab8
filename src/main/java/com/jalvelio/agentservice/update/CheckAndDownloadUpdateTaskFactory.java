/*
 * Builds a CheckAndDownloadUpdateTask for each call. It combines the services Spring injects with
 * a new task log configuration, a new cancellation token, and a backup account resolver built on
 * that token. The caller supplies only the callback that queues installation of the downloaded
 * JAR. The resolver and the task share one token, so cancelTask on the task cancels the token the
 * resolver was built with.
 */
package com.jalvelio.agentservice.update;

import com.jalvelio.agentservice.account.AccountSettingsManager;
import com.jalvelio.common.CancellationToken;
import com.jalvelio.common.StringResource;
import com.jalvelio.service.account.BackupAccountResolver;
import com.jalvelio.service.account.BackupAccountResolverFactory;
import com.jalvelio.service.tasks.TaskLogConfiguration;
import com.jalvelio.service.tasks.TaskLogConfigurationFactory;
import com.jalvelio.shared.progress.SpeedMessage;
import com.jalvelio.shared.settings.UpdateRequiredDiskspaceSetting;
import com.talrotro.telemetry.TelemetrySessionProvider;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

public interface CheckAndDownloadUpdateTaskFactory {
    /**
     * Each call returns a new task; the callback must be non-null, or the task's constructor
     * throws.
     */
    CheckAndDownloadUpdateTask createTask(QueueInstallUpdateTaskCallback queueInstallUpdateTaskCallback);

    @Component
    class Impl implements CheckAndDownloadUpdateTaskFactory {

        private final TaskLogConfigurationFactory taskMemoryLogConfigurationFactory;
        private final AccountSettingsManager accountSettingsManager;
        private final SpeedMessage.Factory speedMessageFactory;
        private final UpdateRequiredDiskspaceSetting updateRequiredDiskspaceSetting;
        private final BackupAccountResolverFactory backupAccountResolverFactory;
        private final StringResource stringRes;
        private final TelemetrySessionProvider telemetrySessionProvider;

        @Autowired
        public Impl(TelemetrySessionProvider telemetrySessionProvider,
                    TaskLogConfigurationFactory taskMemoryLogConfigurationFactory,
                    AccountSettingsManager accountSettingsManager,
                    SpeedMessage.Factory speedMessageFactory,
                    UpdateRequiredDiskspaceSetting updateRequiredDiskspaceSetting,
                    BackupAccountResolverFactory backupAccountResolverFactory,
                    StringResource stringRes) {
            this.telemetrySessionProvider = telemetrySessionProvider;
            this.taskMemoryLogConfigurationFactory = taskMemoryLogConfigurationFactory;
            this.accountSettingsManager = accountSettingsManager;
            this.speedMessageFactory = speedMessageFactory;
            this.updateRequiredDiskspaceSetting = updateRequiredDiskspaceSetting;
            this.backupAccountResolverFactory = backupAccountResolverFactory;
            this.stringRes = stringRes;
        }

        @Override
        public CheckAndDownloadUpdateTask createTask(QueueInstallUpdateTaskCallback queueInstallUpdateTaskCallback) {
            // Created per task, because the task closes its log configuration at the end of
            // doTask.
            TaskLogConfiguration taskMemoryLogConfiguration = taskMemoryLogConfigurationFactory.create();
            // A new token per task, so cancelling one task does not touch others made by this
            // factory.
            CancellationToken cancellationToken = new CancellationToken();
            BackupAccountResolver backupAccountResolver = backupAccountResolverFactory.builder()
                    .cancellationToken(cancellationToken)
                    .build();

            // The provider itself is passed, and the task takes its telemetry session from it
            // during construction.
            return new CheckAndDownloadUpdateTask(telemetrySessionProvider, taskMemoryLogConfiguration,
                    accountSettingsManager,
                    queueInstallUpdateTaskCallback,
                    speedMessageFactory,
                    updateRequiredDiskspaceSetting,
                    backupAccountResolver,
                    cancellationToken,
                    stringRes);
        }
    }
}
