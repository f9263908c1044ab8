/*
 * Builds the tray's view of agent state from two sources. The task tracker supplies the active
 * task. A SettingStore supplies the notification, the last failed backup, the memory limit and the
 * password lock. getTrayDto fetches one store and passes it to every settings helper, while the
 * package-level single-part methods each fetch their own store. Notifications are dropped when
 * their timestamp is unset or older than thirty seconds, and active tasks whose class name the
 * tray does not recognise are skipped.
 */
package com.jalvelio.agentservice.web.tray;

import com.jalvelio.agentframework.tasks.Task;
import com.jalvelio.agentservice.tasks.TaskTracker;
import com.jalvelio.dto.tasks.TaskStatusList;
import com.jalvelio.dto.tasks.TaskStatusListEntry;
import com.jalvelio.dto.tasks.TaskStatusType;
import com.jalvelio.dto.tray.GuiSettingsDto;
import com.jalvelio.dto.tray.NotificationDto;
import com.jalvelio.dto.tray.TrayDto;
import com.jalvelio.dto.tray.TrayTaskDto;
import com.jalvelio.service.SettingStoreProvider;
import com.jalvelio.settings.SettingStore;
import com.jalvelio.shared.settings.PasswordSetting;
import com.jalvelio.shared.settings.SystemTrayBackupFailedSetting;
import com.jalvelio.shared.settings.SystemTrayFailedBackupIdSetting;
import com.jalvelio.shared.settings.SystemTrayMessageLevelSetting;
import com.jalvelio.shared.settings.SystemTrayMessageTextSetting;
import com.jalvelio.shared.settings.SystemTrayMessageTimestampSetting;
import com.jalvelio.shared.settings.UiMemoryLimitSetting;
import com.google.common.collect.ImmutableList;

import java.util.Collections;
import java.util.List;

import org.springframework.stereotype.Component;

@Component
class TrayControllerService {

    private static final int THIRTY_SECONDS = 30000; // 30 seconds in milliseconds

    private final TaskTracker tracker;
    private final SettingStoreProvider settingStoreProvider;
    private final UiMemoryLimitSetting memoryLimitSetting;
    private final PasswordSetting passwordSetting;
    private final SystemTrayMessageLevelSetting systemTrayMessageLevelSetting;
    private final SystemTrayMessageTextSetting systemTrayMessageTextSetting;
    private final SystemTrayMessageTimestampSetting systemTrayMessageTimestampSetting;
    private final SystemTrayBackupFailedSetting systemTrayBackupFailedSetting;
    private final SystemTrayFailedBackupIdSetting systemTrayFailedBackupIdSetting;
    private final ApplicationVersionSupplier versionSupplier;

    TrayControllerService(TaskTracker tracker, SettingStoreProvider settingStoreProvider, UiMemoryLimitSetting memoryLimitSetting,
            PasswordSetting passwordSetting, SystemTrayMessageLevelSetting systemTrayMessageLevelSetting,
            SystemTrayMessageTextSetting systemTrayMessageTextSetting,
            SystemTrayMessageTimestampSetting systemTrayMessageTimestampSetting,
            SystemTrayBackupFailedSetting systemTrayBackupFailedSetting,
            SystemTrayFailedBackupIdSetting systemTrayFailedBackupIdSetting, ApplicationVersionSupplier versionSupplier) {
        this.tracker = tracker;
        this.settingStoreProvider = settingStoreProvider;
        this.memoryLimitSetting = memoryLimitSetting;
        this.passwordSetting = passwordSetting;
        this.systemTrayMessageLevelSetting = systemTrayMessageLevelSetting;
        this.systemTrayMessageTextSetting = systemTrayMessageTextSetting;
        this.systemTrayMessageTimestampSetting = systemTrayMessageTimestampSetting;
        this.systemTrayBackupFailedSetting = systemTrayBackupFailedSetting;
        this.systemTrayFailedBackupIdSetting = systemTrayFailedBackupIdSetting;
        this.versionSupplier = versionSupplier;
    }

    TrayDto getTrayDto() {
        // The store is fetched once up front, so all settings-based parts of the aggregate are
        // read from the same store instance.
        SettingStore settingStore = settingStoreProvider.getSettingStore();
        return new TrayDto(
            getVersion(),
            getNotification(settingStore),
            getActiveTask(),
            getFailedTasks(settingStore),
            getGuiSettings(settingStore)
        );
    }

    private String getVersion() {
        return versionSupplier.getVersion();
    }

    TrayTaskDto getActiveTask() {
        TaskStatusList list = tracker.getTaskStatusList();
        // Scans in list order and returns the first ACTIVE entry whose task maps to a tray type;
        // entries with any other status type are passed over.
        for (TaskStatusListEntry entry : list.getTasks()) {
            if (entry.getTaskStatus().getType() == TaskStatusType.ACTIVE) {
                // The task is looked up by the entry id. The DTO carries that same id plus a type
                // derived from the task's simple class name, and the catch below handles the
                // IllegalArgumentException that lookup can throw.
                Task task = tracker.getTask(entry.getId());
                try {
                    return new TrayTaskDto(entry.getId(),
                            TrayTaskDto.TaskType.fromName(task.getClass().getSimpleName()));
                } catch (IllegalArgumentException e) {
                    // task type unknown to the tray; try the next active task
                }
            }
        }
        // Null when no active entry maps to a known type, which the controller turns into 204.
        return null;
    }

    List<TrayTaskDto> getFailedTasks() {
        return getFailedTasks(getSettingStore());
    }

    private List<TrayTaskDto> getFailedTasks(SettingStore settingStore) {
        boolean lastBackupFailed = systemTrayBackupFailedSetting.getValue(settingStore);
        if (lastBackupFailed) {
            // The failed backup id is stored as a long and sent as its decimal string, so 42
            // becomes "42".
            long id = systemTrayFailedBackupIdSetting.getValue(settingStore);
            return ImmutableList.of(new TrayTaskDto(String.valueOf(id), TrayTaskDto.TaskType.BACKUP));
        }

        // An empty list, not null, means no failure to report; the controller tests isEmpty.
        return Collections.emptyList();
    }

    private SettingStore getSettingStore() {
        return settingStoreProvider.getSettingStore();
    }

    NotificationDto getNotification() {
        return getNotification(getSettingStore());
    }

    private NotificationDto getNotification(SettingStore settingStore) {
        int level = systemTrayMessageLevelSetting.getValue(settingStore);
        String msgText = systemTrayMessageTextSetting.getValue(settingStore);
        long timeStamp = systemTrayMessageTimestampSetting.getValue(settingStore);

        // do not send notifications that are too old
        if (timeStamp > 0 && !expired(timeStamp)) {
            // The stored int level is mapped through NotificationLevel.fromValue, and the text is
            // passed as stored.
            return new NotificationDto(timeStamp, NotificationDto.NotificationLevel.fromValue(level), msgText);
        }
        return null;
    }

    private boolean expired(long timeStamp) {
        // Uses the wall clock, so a timestamp in the future gives a negative age and counts as
        // fresh.
        long age = System.currentTimeMillis() - timeStamp;
        // The comparison is strict, so a message exactly 30000 ms old is still sent.
        return age > THIRTY_SECONDS;
    }

    GuiSettingsDto getGuiSettings() {
        return getGuiSettings(getSettingStore());
    }

    private GuiSettingsDto getGuiSettings(SettingStore settingStore) {
        int mem = memoryLimitSetting.getValue(settingStore);
        int passwordLocked = passwordSetting.getValue(settingStore);

        // Only a password setting value of 2 marks the GUI as locked; any other value gives false.
        return new GuiSettingsDto(mem, passwordLocked == 2);
    }

    /**
     * Implemented by the bean declared in TrayConfig, which returns the long client version.
     */
    interface ApplicationVersionSupplier {
        String getVersion();
    }
}
