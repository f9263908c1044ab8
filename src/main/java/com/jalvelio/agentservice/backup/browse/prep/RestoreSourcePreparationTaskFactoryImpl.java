/*
 * Creates a RestoreSourcePreparationTask for each request. It reads the configured account's
 * credentials and setting store, then builds a BackupDescriptor from the request's type and path
 * plus the given date. These go into a new task together with the injected collaborators. Each
 * call gets a fresh task log configuration and a network connection manager factory from snap(),
 * while the other collaborators are shared by every task. Creating a task does no backup lookup or
 * download; that work happens only when the task runs.
 */
package com.jalvelio.agentservice.backup.browse.prep;

import com.jalvelio.StoragePlatformBackupType;
import com.jalvelio.account.AccountInfo;
import com.jalvelio.agentframework.tasks.dto.TaskDto;
import com.jalvelio.agentservice.account.AccountSettingsManager;
import com.jalvelio.backup.BackupDescriptor;
import com.jalvelio.backup.BackupFinder;
import com.jalvelio.cloud.AccountCredentials;
import com.jalvelio.common.StringResource;
import com.jalvelio.dto.tasks.RestoreSourcePreparationRequest;
import com.jalvelio.network.NetworkConnectionManagerFactoryProvider;
import com.jalvelio.security.SecurityServiceProvider;
import com.jalvelio.agentservice.account.AccountRequiredException;
import com.jalvelio.agentservice.backup.browse.download.BackupDownloader;
import com.jalvelio.service.tasks.TaskLogConfigurationFactory;
import com.jalvelio.settings.SettingStore;
import com.jalvelio.shared.progress.SpeedMessage;
import com.talrotro.telemetry.TelemetrySessionProvider;

import java.io.IOException;
import java.time.Instant;
import java.util.Optional;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Builds tasks using the credentials and settings of the currently configured account.
 */
@Component
class RestoreSourcePreparationTaskFactoryImpl implements RestoreSourcePreparationTaskFactory {

  private final AccountSettingsManager accountSettingsManager;
  private final SecurityServiceProvider securityServiceProvider;
  private final BackupFinder backupFinder;
  private final BackupDownloader backupDownloader;
  private final StringResource strRes;
  /**
   * create() is called once per task, because the task closes its log configuration when doTask
   * ends, so one instance cannot serve two tasks.
   */
  private final TaskLogConfigurationFactory taskMemoryLogConfigurationFactory;
  /**
   * snap() is called once in each createTask, and the task keeps the returned factory for its
   * whole run.
   */
  private final NetworkConnectionManagerFactoryProvider
      networkConnectionManagerFactoryProvider;
  private final SpeedMessage.Factory speedMessageFactory;
  /**
   * Passed as the provider itself; the task constructor calls get() on it, so each task takes its
   * telemetry session when it is created.
   */
  private final TelemetrySessionProvider telemetrySessionProvider;

  @Autowired
  public RestoreSourcePreparationTaskFactoryImpl(
      TelemetrySessionProvider telemetrySessionProvider,
      AccountSettingsManager accountSettingsManager,
      SecurityServiceProvider securityServiceProvider,
      BackupFinder backupFinder,
      BackupDownloader backupDownloader,
      StringResource strRes,
      TaskLogConfigurationFactory taskMemoryLogConfigurationFactory,
      NetworkConnectionManagerFactoryProvider networkConnectionManagerFactoryProvider,
      SpeedMessage.Factory speedMessageFactory) {
    this.telemetrySessionProvider = telemetrySessionProvider;
    this.accountSettingsManager = accountSettingsManager;
    this.securityServiceProvider = securityServiceProvider;
    this.backupFinder = backupFinder;
    this.backupDownloader = backupDownloader;
    this.strRes = strRes;
    this.taskMemoryLogConfigurationFactory = taskMemoryLogConfigurationFactory;
    this.networkConnectionManagerFactoryProvider = networkConnectionManagerFactoryProvider;
    this.speedMessageFactory = speedMessageFactory;
  }

  /**
   * The date comes from the caller rather than the request, and alternateServer is passed through
   * unchanged for the task's downloads.
   */
  @Override
  public RestoreSourcePreparationTask createTask(
      Instant date, RestoreSourcePreparationRequest request, Optional<String> alternateServer)
      throws IOException {

    // Account info and the setting store are read on each call instead of being held in fields.
    AccountInfo account = accountSettingsManager.getAccountInfo();
    // Without stored credentials no task is created, and AccountRequiredException is thrown.
    AccountCredentials credentials = account.getAccountCredentials()
        .orElseThrow(() -> new AccountRequiredException(strRes));

    SettingStore settingStore = accountSettingsManager.getSettingStore();

    // The request's backup type is converted to the platform type. Together with the path and the
    // requested date it identifies the backup.
    StoragePlatformBackupType type = TaskDto.toBackupType(request.getBackupType());
    BackupDescriptor backupDescriptor =
        new BackupDescriptor(type, request.getBackupPath(), date);

    // Arguments follow the task constructor's parameter order, where backupDownloader comes before
    // settingStore, so a reorder here must match that constructor.
    return new RestoreSourcePreparationTask(
        telemetrySessionProvider,
        taskMemoryLogConfigurationFactory.create(),
        securityServiceProvider,
        backupDownloader,
        settingStore,
        backupDescriptor,
        credentials,
        backupFinder,
        strRes,
        networkConnectionManagerFactoryProvider.snap(),
        speedMessageFactory,
        alternateServer);
  }
}
