/*
 * Turns the current account settings into a RestoreConfiguration. The provider is built once with
 * the shared services, one cancellation token, one retry status and one telemetry session. Each
 * configure call then reads the retry count, retry delay and concurrency limit from the account's
 * setting store. With those values it builds a new RetryManager and a new RestoreContextFactory.
 * Both are bound to the same token and retry status, so cancelling the token is seen by retries
 * and by context operations alike. The remaining services are passed through unchanged.
 */
package com.jalvelio.agentservice.restore2;

import com.jalvelio.agentservice.account.AccountSettingsManager;
import com.jalvelio.backup.BackupFinder;
import com.jalvelio.backup.BackupMetadataService;
import com.jalvelio.backup.layout.LayoutService;
import com.jalvelio.cloud.RetryManager;
import com.jalvelio.cloud.RetryStatus;
import com.jalvelio.common.CancellationToken;
import com.jalvelio.common.StringResource;
import com.jalvelio.common.file.FileService;
import com.jalvelio.restore.RestoreAtRebootItemTracker;
import com.jalvelio.restore.RestoreScanConfigurationFactory;
import com.jalvelio.restore.snapshot.SnapshotBackupMountPayloadInputProviderFactory;
import com.jalvelio.scan.calculator.CalculatorFunctionsFactory;
import com.jalvelio.service.restore.RestoreContextFactory;
import com.jalvelio.service.restore.RestoreContextService;
import com.jalvelio.settings.SettingStore;
import com.jalvelio.shared.settings.ConnectionRetryCountSetting;
import com.jalvelio.shared.settings.ConnectionRetryDelaySetting;
import com.jalvelio.shared.settings.MaximumConcurrentDevicesSetting;
import com.talrotro.telemetry.TelemetrySession;

/**
 * Builds a RestoreConfiguration from the account settings and the shared restore services.
 */
class RestoreConfigurationProvider {

    private final StringResource strRes;
    private final AccountSettingsManager accountSettingsManager;
    /**
     * This token is shared by every configuration produced by this provider. Cancelling it affects
     * all of them, not just the latest.
     */
    private final CancellationToken cancellationToken;
    private final RestoreScanConfigurationFactory scanConfigurationFactory;
    /**
     * A single status object is handed to both the retry manager and the context factory, so both
     * report into the same place.
     */
    private final RetryStatus retryStatus;
    private final FileService fileService;
    private final LayoutService layoutService;
    private final BackupMetadataService backupMetadataService;
    private final BackupFinder backupFinder;
    private final ConnectionRetryCountSetting connectionRetryCountSetting;
    private final ConnectionRetryDelaySetting connectionRetryDelaySetting;
    private final MaximumConcurrentDevicesSetting maximumConcurrentDevicesSetting;
    private final SnapshotBackupMountPayloadInputProviderFactory snapshotBackupMountPayloadInputProviderFactory;
    private final RestoreContextService restoreContextService;
    private final RestoreAtRebootItemTracker.PerApp restoreAtRebootItemTrackerService;
    private final CalculatorFunctionsFactory calculatorFunctionsFactory;
    private final TelemetrySession telemetrySession;

    RestoreConfigurationProvider(StringResource strRes,
                                 AccountSettingsManager accountSettingsManager,
                                 CancellationToken cancellationToken,
                                 RestoreScanConfigurationFactory scanConfigurationFactory,
                                 RetryStatus retryStatus,
                                 FileService fileService,
                                 LayoutService layoutService,
                                 BackupMetadataService backupMetadataService,
                                 BackupFinder backupFinder,
                                 SnapshotBackupMountPayloadInputProviderFactory snapshotBackupMountPayloadInputProviderFactory,
                                 ConnectionRetryCountSetting connectionRetryCountSetting,
                                 ConnectionRetryDelaySetting connectionRetryDelaySetting,
                                 MaximumConcurrentDevicesSetting maximumConcurrentDevicesSetting,
                                 RestoreContextService restoreContextService,
                                 RestoreAtRebootItemTracker.PerApp restoreAtRebootItemTrackerService,
                                 CalculatorFunctionsFactory calculatorFunctionsFactory,
                                 TelemetrySession telemetrySession) {
        this.strRes = strRes;
        this.accountSettingsManager = accountSettingsManager;
        this.cancellationToken = cancellationToken;
        this.scanConfigurationFactory = scanConfigurationFactory;
        this.retryStatus = retryStatus;
        this.fileService = fileService;
        this.layoutService = layoutService;
        this.backupMetadataService = backupMetadataService;
        this.backupFinder = backupFinder;
        this.connectionRetryCountSetting = connectionRetryCountSetting;
        this.connectionRetryDelaySetting = connectionRetryDelaySetting;
        this.maximumConcurrentDevicesSetting = maximumConcurrentDevicesSetting;
        this.snapshotBackupMountPayloadInputProviderFactory = snapshotBackupMountPayloadInputProviderFactory;
        this.restoreContextService = restoreContextService;
        this.restoreAtRebootItemTrackerService = restoreAtRebootItemTrackerService;
        this.calculatorFunctionsFactory = calculatorFunctionsFactory;
        this.telemetrySession = telemetrySession;
    }

    /**
     * Provides a configuration for the restore context.
     */
    RestoreConfiguration configure() {
        // The store is fetched once per call, so all three settings below come from the same
        // store. It is also exposed later through the configuration.
        SettingStore settingStore = accountSettingsManager.getSettingStore();
        // Count and delay are read here and reused for both the RetryManager and the context
        // factory, so the two always agree within one configuration.
        int maximumRetryCount = connectionRetryCountSetting.getValue(settingStore);
        int retryDelay = connectionRetryDelaySetting.getValue(settingStore);
        // The check is built from the shared token. The retry manager consults it between attempts
        // and stops by throwing once the token is cancelled.
        RetryManager.CancellationCheck cancellationCheck = RetryManager.CancellationCheck.throwBackupPayloadCancelledExceptionIfCancelled(strRes, cancellationToken);
        // A new manager is created on every call, so settings changed between calls take effect in
        // the next configuration only.
        RetryManager retryManager = new RetryManager(cancellationCheck, maximumRetryCount, retryDelay, retryStatus);
        // The snapshot mount input factory and telemetry session are forwarded so that contexts
        // created later share this provider's session.
        RestoreContextFactory restoreContextFactory = restoreContextService.createFactory(maximumRetryCount,
                retryDelay,
                cancellationToken,
                retryStatus,
                snapshotBackupMountPayloadInputProviderFactory,
                telemetrySession);
        // The device limit becomes the configuration's maximum concurrent restores.
        int maximumConcurrentDevices = maximumConcurrentDevicesSetting.getValue(settingStore);

        // Arguments follow RestoreConfiguration's constructor order, which places the concurrency
        // limit third.
        return new RestoreConfiguration(
                restoreContextFactory,
                scanConfigurationFactory,
                maximumConcurrentDevices,
                settingStore,
                retryManager,
                fileService,
                layoutService,
                backupMetadataService,
                backupFinder,
                restoreAtRebootItemTrackerService,
                calculatorFunctionsFactory);
    }
}
