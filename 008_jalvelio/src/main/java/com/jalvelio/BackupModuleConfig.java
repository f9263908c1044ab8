package com.jalvelio;

import com.jalvelio.agentservice.account.AccountSettingsManager;
import com.jalvelio.backup.BackupCacheService;
import com.jalvelio.backup.BackupCleanupService;
import com.jalvelio.backup.IndexCleanupService;
import com.jalvelio.common.StringResource;
import com.jalvelio.common.file.FileService;
import com.jalvelio.service.locations.BackupHistoryLocation;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * The services of the backup module that work on the backup history.
 */
@Configuration
public class BackupModuleConfig {
    @Bean
    public BackupCacheService backupCacheService(FileService fileService, BackupHistoryLocation backupHistoryLocation,
                                                 AccountSettingsManager accountSettingsManager) {
        return new BackupCacheService(fileService, backupHistoryLocation, accountSettingsManager);
    }

    @Bean
    public BackupCleanupService backupHistoryCleanupService(FileService fileService, StringResource stringResource) {
        return new BackupCleanupService(fileService, stringResource);
    }

    @Bean
    public IndexCleanupService indexCleanupService(FileService fileService, StringResource stringResource) {
        return new IndexCleanupService(fileService, stringResource);
    }
}
