/*
 * Records the latest task message in the account's setting store. setMessage writes the level, the
 * formatted text and a millisecond timestamp, plus a failed flag and failure time for backup
 * events, and then saves the store once. Each call overwrites the values from the previous call.
 * An IOException while updating or saving is logged and not passed on, so callers never see a
 * failure.
 */
package com.jalvelio.agentservice;

import com.jalvelio.agentservice.account.AccountSettingsManager;
import com.jalvelio.common.StringResource;
import com.jalvelio.common.issue.Issue;
import com.jalvelio.messages.TaskCategoryId;
import com.jalvelio.messages.TaskEventId;
import com.jalvelio.messages.TaskLevelId;
import com.jalvelio.messages.TrayMessenger;
import com.jalvelio.settings.SettingStore;
import com.jalvelio.shared.settings.SystemTrayBackupFailedSetting;
import com.jalvelio.shared.settings.SystemTrayFailedBackupIdSetting;
import com.jalvelio.shared.settings.SystemTrayMessageLevelSetting;
import com.jalvelio.shared.settings.SystemTrayMessageTextSetting;
import com.jalvelio.shared.settings.SystemTrayMessageTimestampSetting;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SystemTrayMessenger implements TrayMessenger {
    private static final Logger log = LoggerFactory.getLogger(SystemTrayMessenger.class);

    private final StringResource messages;

    private final AccountSettingsManager accountSettingsManager;

    private final SystemTrayBackupFailedSetting systemTrayBackupFailedSetting;
    private final SystemTrayFailedBackupIdSetting systemTrayFailedBackupIdSetting;
    private final SystemTrayMessageLevelSetting systemTrayMessageLevelSetting;
    private final SystemTrayMessageTextSetting systemTrayMessageTextSetting;
    private final SystemTrayMessageTimestampSetting systemTrayMessageTimestampSetting;

    SystemTrayMessenger(StringResource resMessages, AccountSettingsManager accountSettingsManager,
                               SystemTrayBackupFailedSetting systemTrayBackupFailedSetting,
                               SystemTrayFailedBackupIdSetting systemTrayFailedBackupIdSetting,
                               SystemTrayMessageLevelSetting systemTrayMessageLevelSetting,
                               SystemTrayMessageTextSetting systemTrayMessageTextSetting,
                               SystemTrayMessageTimestampSetting systemTrayMessageTimestampSetting) {
        this.messages = resMessages;

        this.accountSettingsManager = accountSettingsManager;

        this.systemTrayBackupFailedSetting = systemTrayBackupFailedSetting;
        this.systemTrayFailedBackupIdSetting = systemTrayFailedBackupIdSetting;
        this.systemTrayMessageLevelSetting = systemTrayMessageLevelSetting;
        this.systemTrayMessageTextSetting = systemTrayMessageTextSetting;
        this.systemTrayMessageTimestampSetting = systemTrayMessageTimestampSetting;
    }

    @Override
    public void setMessage(TaskLevelId level, TaskEventId eventId, String key, String... arguments) {
        try {
            if(log.isDebugEnabled())
                log.debug("Saving runner message " + key + " (" + level + ")");

            SettingStore settingStore = accountSettingsManager.getSettingStore();

            // Only backup-category events touch the failed flag and failure time; other categories
            // leave those values as they were.
            if (eventId.getCategory() == TaskCategoryId.CATEGORY_BACKUP) {
                handleBackupMessage(eventId, settingStore);
            }

            // The level is stored as its numeric value.
            systemTrayMessageLevelSetting.setValue(settingStore, level.getValue());

            // The text is always built as a warning issue from the key and arguments, whatever the
            // level is, and is formatted with the messages resource.
            String message = Issue.warning(key, arguments).format(messages);
            systemTrayMessageTextSetting.setValue(settingStore, message);
            // Epoch milliseconds at the moment the message is recorded.
            systemTrayMessageTimestampSetting.setValue(settingStore, System.currentTimeMillis());
            accountSettingsManager.saveSettingsStore();
        } catch (IOException ex) {
            log.error("Failed to update runner message: " + ex.getMessage(), ex);
        }
    }

    /**
     * Failed and cancelled backups both count as failures. For example, EVENT_BACKUP_CANCELLED
     * sets the flag to true and the failure time to now. Any other backup event sets the flag to
     * false but keeps the earlier failure time.
     */
    private void handleBackupMessage(TaskEventId eventId, SettingStore settingStore) {
        if (eventId.getCategory() != TaskCategoryId.CATEGORY_BACKUP) {
            return;
        }

        boolean backupFailed =
                (eventId == TaskEventId.EVENT_BACKUP_FAILED || eventId == TaskEventId.EVENT_BACKUP_CANCELLED);

        systemTrayBackupFailedSetting.setValue(settingStore, backupFailed);
        if (backupFailed) {
            systemTrayFailedBackupIdSetting.setValue(settingStore, System.currentTimeMillis());
        }
    }
}
