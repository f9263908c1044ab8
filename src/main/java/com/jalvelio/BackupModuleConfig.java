/*
 * Registers the backup-history services as Spring beans. Spring calls each method once per
 * context, since @Bean defaults to singleton scope, and fills its parameters with other beans.
 * FileService, StringResource, BackupHistoryLocation, AccountSettingsManager and BackupDownloader
 * must therefore be defined in the same context. The methods share no state, so Spring may call
 * them in any order.
 */
package com.jalvelio;

import com.jalvelio.agentservice.account.AccountSettingsManager;
import com.jalvelio.agentservice.backup.browse.download.BackupDownloader;
import com.jalvelio.backup.BackupCacheService;
import com.jalvelio.backup.BackupCleanupService;
import com.jalvelio.backup.BackupMetaDownloadService;
import com.jalvelio.backup.IndexCleanupService;
import com.jalvelio.backup.calculator.BackupCalculatorExecutorFactory;
import com.jalvelio.common.StringResource;
import com.jalvelio.common.file.FileService;
import com.jalvelio.restore.snapshot.SnapshotBackupMountPayloadInputProviderFactory;
import com.jalvelio.restore.snapshot.SnapshotPayloadInputFactory;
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

    /**
     * The bean takes its name from this method, backupHistoryCleanupService, not from its type. A
     * lookup by name has to use that name.
     */
    @Bean
    public BackupCleanupService backupHistoryCleanupService(FileService fileService, StringResource stringResource) {
        return new BackupCleanupService(fileService, stringResource);
    }

    @Bean
    public SnapshotPayloadInputFactory snapshotPayloadInputFactory(StringResource stringResource, FileService fileService) {
        return new SnapshotPayloadInputFactory(stringResource, fileService);
    }

    @Bean
    public BackupMetaDownloadService backupMetaDownloadService(BackupDownloader backupDownloader,
                                                               AccountSettingsManager accountSettingsManager) {
        return new BackupMetaDownloadService(backupDownloader, accountSettingsManager);
    }

    @Bean
    public IndexCleanupService indexCleanupService(FileService fileService, StringResource stringResource) {
        return new IndexCleanupService(fileService, stringResource);
    }

    /**
     * Takes no other beans, so it does not depend on the rest of this configuration.
     */
    @Bean
    public BackupCalculatorExecutorFactory backupCalculatorExecutorFactory() {
        return new BackupCalculatorExecutorFactory();
    }

    /**
     * Declared as the factory type but returns the nested ForSnapshots variant. Injection points
     * see only the declared factory type.
     */
    @Bean
    public SnapshotBackupMountPayloadInputProviderFactory snapshotBackupMountPayloadInputProviderFactory(
            StringResource stringResource, FileService fileService) {
        return new SnapshotBackupMountPayloadInputProviderFactory.ForSnapshots(stringResource, fileService);
    }
}
