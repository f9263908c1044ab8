/*
 * Immutable value holder that carries everything a restore run needs: the context and scan
 * configuration factories, the concurrency limit, the settings store, the retry manager, and the
 * backup lookup and metadata services. RestoreConfigurationProvider fills it in one constructor
 * call, and restore code reads it only through the getters. No field changes after construction,
 * so one instance can be shared by the parts of a single restore run.
 */
package com.jalvelio.agentservice.restore2;

import com.jalvelio.backup.BackupFinder;
import com.jalvelio.backup.BackupMetadataService;
import com.jalvelio.backup.layout.LayoutService;
import com.jalvelio.cloud.RetryManager;
import com.jalvelio.common.file.FileService;
import com.jalvelio.restore.RestoreAtRebootItemTracker;
import com.jalvelio.restore.RestoreScanConfigurationFactory;
import com.jalvelio.scan.calculator.CalculatorFunctionsFactory;
import com.jalvelio.service.restore.RestoreContextFactory;
import com.jalvelio.settings.SettingStore;

class RestoreConfiguration {

    private final RestoreContextFactory restoreContextFactory;
    private final RestoreScanConfigurationFactory scanConfigurationFactory;
    /**
     * Filled from MaximumConcurrentDevicesSetting by the provider. It is read once at
     * configuration time, so a later settings change does not affect an existing instance.
     */
    private final int maximumConcurrentRestores;
    private final SettingStore settingStore;
    /**
     * This manager is bound to one cancellation token and retry status when built. Reusing the
     * configuration means reusing that binding.
     */
    private final RetryManager retryManager;
    private final FileService fileService;
    private final LayoutService layoutService;
    private final BackupMetadataService backupMetadataService;
    private final BackupFinder backupFinder;
    private final RestoreAtRebootItemTracker.PerApp restoreAtRebootItemTrackerService;
    private final CalculatorFunctionsFactory calculatorFunctionsFactory;

    /**
     * The argument order must match the provider's call exactly. Several parameters share types
     * only in principle, so a swap would still compile if the types lined up.
     */
    RestoreConfiguration(RestoreContextFactory restoreContextFactory,
                         RestoreScanConfigurationFactory scanConfigurationFactory,
                         int maximumConcurrentRestores,
                         SettingStore settingStore,
                         RetryManager retryManager,
                         FileService fileService,
                         LayoutService layoutService,
                         BackupMetadataService backupMetadataService,
                         BackupFinder backupFinder,
                         RestoreAtRebootItemTracker.PerApp restoreAtRebootItemTrackerService,
                         CalculatorFunctionsFactory calculatorFunctionsFactory) {
        this.restoreContextFactory = restoreContextFactory;
        this.scanConfigurationFactory = scanConfigurationFactory;
        this.maximumConcurrentRestores = maximumConcurrentRestores;
        this.settingStore = settingStore;
        this.retryManager = retryManager;
        this.fileService = fileService;
        this.layoutService = layoutService;
        this.backupMetadataService = backupMetadataService;
        this.backupFinder = backupFinder;
        this.restoreAtRebootItemTrackerService = restoreAtRebootItemTrackerService;
        this.calculatorFunctionsFactory = calculatorFunctionsFactory;
    }

    /**
     * Some getters are package-private and others public. Only the public ones can be reached from
     * outside this package.
     */
    RestoreContextFactory getRestoreContextFactory() {
        return restoreContextFactory;
    }

    RestoreScanConfigurationFactory getScanConfigurationFactory() {
        return scanConfigurationFactory;
    }

    int getMaximumConcurrentRestores() {
        return maximumConcurrentRestores;
    }

    public SettingStore getSettingStore() {
        return settingStore;
    }

    RetryManager getRetryManager() {
        return retryManager;
    }

    public FileService getFileService() {
        return fileService;
    }

    public LayoutService getLayoutService() {
        return layoutService;
    }

    public BackupMetadataService getBackupMetadataService() {
        return backupMetadataService;
    }

    public BackupFinder getBackupFinder() {
        return backupFinder;
    }

    RestoreAtRebootItemTracker.PerApp getRestoreAtRebootTrackerService() {
        return restoreAtRebootItemTrackerService;
    }

    public CalculatorFunctionsFactory getCalculatorFunctionsFactory() {
        return calculatorFunctionsFactory;
    }
}
