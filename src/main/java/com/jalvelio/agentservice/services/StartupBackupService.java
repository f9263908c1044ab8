/*
 * Runs once, right after the bean is constructed. It reads the backup-on-startup mode from the
 * setting store. When the mode is ONCE, it asks the backups service for a conditional backup and
 * then writes the mode back to DEFAULT, so the next start does not back up again. Any exception
 * from reading the setting, starting the backup or writing the setting is caught and logged, so a
 * failure here never stops bean creation.
 */
package com.jalvelio.agentservice.services;

import com.jalvelio.agentservice.backup.stored.BackupsService;
import com.jalvelio.common.StringResource;
import com.jalvelio.service.backup.BackupInvocationType;
import com.jalvelio.settings.SettingStore;
import com.jalvelio.shared.backup.BackupOnStartupMode;
import com.jalvelio.shared.settings.BackupOnStartupSetting;

import jakarta.annotation.PostConstruct;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class StartupBackupService {
    private static final Logger LOGGER = LoggerFactory.getLogger(StartupBackupService.class);

    private final BackupsService backupsService;
    private final BackupOnStartupSetting backupOnStartupSetting;
    private final SettingStore settingStore;
    private final StringResource stringResource;

    @Autowired
    public StartupBackupService(BackupsService backupsService,
                                BackupOnStartupSetting backupOnStartupSetting,
                                SettingStore settingStore,
                                StringResource stringResource) {
        this.backupsService = backupsService;
        this.backupOnStartupSetting = backupOnStartupSetting;
        this.settingStore = settingStore;
        this.stringResource = stringResource;
    }

    @PostConstruct
    public void process() {
        try {
            BackupOnStartupMode value = backupOnStartupSetting.getValue(settingStore);
            // A null value would make this switch throw NullPointerException, which the catch
            // below logs. Every value other than ONCE, DEFAULT included, does nothing.
            switch (value) {
                case ONCE:
                    LOGGER.debug("'backup on startup' mode set to 'ONCE' queuing backup");
                    backupsService.backup(BackupInvocationType.CONDITIONAL);
                    LOGGER.debug("setting 'backup on startup' mode back to 'DEFAULT'");
                    // The reset comes after the backup call, so if the backup throws, the reset is
                    // skipped and the setting stays ONCE for the next start.
                    backupOnStartupSetting.setValue(settingStore, BackupOnStartupMode.DEFAULT);
                    break;
                case DEFAULT:
                default:
                    break; // skip
            }
        } catch (Exception ex) {
            LOGGER.error(stringResource.getString("could.not.process.backup.on.service.start"), ex);
        }
    }

}
