/*
 * Starts an archiving run when the day's last scheduled backup event arrives. The constructor
 * registers the bean on the Guava EventBus. Each LastBackupForTodayScheduledEvent then goes
 * through the support, enabled and licence checks in that order. Only when all three pass does
 * ArchivingTaskService get a SCHEDULE invocation with default options.
 */
package com.jalvelio.agentservice.stub;

import com.jalvelio.agentservice.account.AccountSettingsManager;
import com.jalvelio.common.StringResource;
import com.jalvelio.dto.stubs.ArchivingTaskOptionsModel;
import com.jalvelio.messages.TaskInvocationType;
import com.jalvelio.settings.SettingStore;
import com.google.common.eventbus.EventBus;
import com.google.common.eventbus.Subscribe;
import com.talrotro.archiving.ArchivingFeature;
import com.talrotro.schedule.LastBackupForTodayScheduledEvent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
class ArchivingTaskScheduler {

    private static final Logger LOGGER = LoggerFactory.getLogger(ArchivingTaskScheduler.class);

    private final ArchivingFeature archivingFeature;
    private final AccountSettingsManager accountSettingsManager;
    private final StringResource strRes;
    private final ArchivingTaskService archivingTaskService;

    @Autowired
    ArchivingTaskScheduler(EventBus eventBus, ArchivingFeature archivingFeature,
            AccountSettingsManager accountSettingsManager, StringResource strRes,
            ArchivingTaskService archivingTaskService) {
        this.archivingFeature = archivingFeature;
        this.accountSettingsManager = accountSettingsManager;
        this.strRes = strRes;
        this.archivingTaskService = archivingTaskService;
        eventBus.register(this);
    }

    @Subscribe
    private void schedule(LastBackupForTodayScheduledEvent event) {
        // Support is checked before the settings store is fetched, so unsupported setups never
        // read settings.
        if (!archivingFeature.isSupported()) {
            LOGGER.trace("Archiving not supported");
            return;
        }

        SettingStore settingStore = accountSettingsManager.getSettingStore();

        if (!archivingFeature.isEnabled(settingStore)) {
            LOGGER.trace("Archiving not enabled");
            return;
        }

        // A missing licence is the only skip logged at warn level, with a localized message; the
        // other two checks log at trace.
        if (!archivingFeature.isLicensed()) {
            LOGGER.warn(strRes.format("stublet.schedule.skipped.licensed.required"));
            return;
        }

        // A new default options model each run; ArchivingTaskFactory fills its override flag from
        // settings.
        String taskId = archivingTaskService.archive(TaskInvocationType.SCHEDULE, new ArchivingTaskOptionsModel());
        LOGGER.trace("Stub task queued: {}", taskId);
    }
}
