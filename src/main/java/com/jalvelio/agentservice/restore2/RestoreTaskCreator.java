/*
 * Assembles a RestoreTask from a backup description and a set of restore options, without keeping
 * any per-restore state in this shared component. Each create call makes its own cancellation
 * token, retry status and status text. It hands those same instances to the configuration
 * provider, the account resolver and the task, so all three observe one cancellation and one retry
 * state. The log directory, log level and initial retry count and delay are read from the account
 * setting store once, at creation. The account resolver depends on the backup type: snapshot and
 * local backups build the account from locally held account info, and every other type gets a
 * resolver from the factory.
 */
package com.jalvelio.agentservice.restore2;

import com.jalvelio.account.AccountInfo;
import com.jalvelio.agentservice.account.AccountSettingsManager;
import com.jalvelio.agentservice.logging.ApplicationInfoTaskLogConfiguration;
import com.jalvelio.agentservice.logging.LogLevelSetting;
import com.jalvelio.agentservice.logging.SummaryFileLogConfiguration;
import com.jalvelio.agentservice.logging.TaskFileLogConfiguration;
import com.jalvelio.backup.BackupFinder;
import com.jalvelio.backup.BackupInfo;
import com.jalvelio.backup.BackupMetadataService;
import com.jalvelio.backup.layout.LayoutService;
import com.jalvelio.cloud.Account;
import com.jalvelio.cloud.AccountCredentials;
import com.jalvelio.cloud.RetryManager;
import com.jalvelio.cloud.RetryStatus;
import com.jalvelio.common.CancellationToken;
import com.jalvelio.common.StatusText;
import com.jalvelio.common.StringResource;
import com.jalvelio.common.brand.BrandedApplicationInfo;
import com.jalvelio.common.file.FileService;
import com.jalvelio.common.issue.IssueCollector;
import com.jalvelio.disk.StorageSystem;
import com.jalvelio.dto.tasks.TaskProgressStageInfo;
import com.jalvelio.network.NetworkConnectionManagerFactoryProvider;
import com.jalvelio.restore.RestoreAtRebootItemTracker;
import com.jalvelio.restore.RestoreScanConfigurationFactory;
import com.jalvelio.restore.snapshot.SnapshotBackupMountPayloadInputProviderFactory;
import com.jalvelio.scan.calculator.CalculatorFunctionsFactory;
import com.jalvelio.security.SecurityServiceProvider;
import com.jalvelio.security.SettingsKeyFactory;
import com.jalvelio.service.account.BackupAccountRequiredCheck;
import com.jalvelio.service.account.BackupAccountResolver;
import com.jalvelio.service.account.BackupAccountResolverFactory;
import com.jalvelio.agentservice.host.HostPlatformChecks;
import com.jalvelio.service.restore.RestoreContextService;
import com.jalvelio.service.restore.RestoreRestartService;
import com.jalvelio.service.tasks.TaskInfoLogger;
import com.jalvelio.service.tasks.TaskTimeResolutionControl;
import com.jalvelio.shared.settings.ConnectionRetryCountSetting;
import com.jalvelio.shared.settings.ConnectionRetryDelaySetting;
import com.jalvelio.shared.settings.LogDirectorySetting;
import com.jalvelio.shared.settings.MaximumConcurrentDevicesSetting;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Maps;
import com.talrotro.telemetry.TelemetrySessionProvider;

import java.nio.file.Paths;
import java.util.Optional;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class RestoreTaskCreator {
	/**
	 * Injected once and shared by every task this component creates; anything that must be
	 * per-restore is built inside create instead.
	 */
	private final TelemetrySessionProvider telemetrySessionProvider;
	private final StringResource strRes;
	private final AccountSettingsManager accountSettingsManager;
	private final SecurityServiceProvider securityServiceProvider;
	private final HostPlatformChecks hostPlatformChecks;
	private final TaskTimeResolutionControl taskTimeResolutionControl;
	private final BrandedApplicationInfo brandedApplicationInfo;
	private final FileService fileService;
	private final RestoreTaskMessengerFactory restoreTaskMessengerFactory;
	private final SettingsKeyFactory settingsKeyFactory;
	private final LayoutService layoutService;
	private final BackupMetadataService backupMetadataService;
	private final BackupFinder backupFinder;
	private final LogLevelSetting logLevelSetting;
	private final NetworkConnectionManagerFactoryProvider networkConnectionManagerFactoryProvider;
	private final SnapshotBackupMountPayloadInputProviderFactory snapshotBackupMountPayloadInputProviderFactory;
	private final ConnectionRetryCountSetting connectionRetryCountSetting;
	private final ConnectionRetryDelaySetting connectionRetryDelaySetting;
	private final MaximumConcurrentDevicesSetting maximumConcurrentDevicesSetting;
	private final RestoreContextService restoreContextService;
	private final LogDirectorySetting logDirectorySetting;
	private final RestoreRestartService restoreRestartService;
	private final BackupAccountResolverFactory backupAccountResolverFactory;
	private final RestoreAtRebootItemTracker.PerApp restoreAtRebootItemTrackerService;
	private final CalculatorFunctionsFactory calculatorFunctionsFactory;
	private final TaskInfoLogger taskInfoLogger;

	/**
	 * Spring constructor injection; the restoreTaskTimeResolutionControl parameter is stored under
	 * the field name taskTimeResolutionControl.
	 */
	@Autowired
	RestoreTaskCreator(
			TelemetrySessionProvider telemetrySessionProvider, StringResource strRes,
			AccountSettingsManager accountSettingsManager, SecurityServiceProvider securityServiceProvider,
			HostPlatformChecks hostPlatformChecks, TaskTimeResolutionControl restoreTaskTimeResolutionControl,
			BrandedApplicationInfo brandedApplicationInfo, FileService fileService,
			RestoreTaskMessengerFactory restoreTaskMessengerFactory,
			SettingsKeyFactory settingsKeyFactory, LayoutService layoutService,
			BackupMetadataService backupMetadataService, BackupFinder backupFinder,
			LogLevelSetting logLevelSetting,
			NetworkConnectionManagerFactoryProvider networkConnectionManagerFactoryProvider,
			SnapshotBackupMountPayloadInputProviderFactory snapshotBackupMountPayloadInputProviderFactory,
			ConnectionRetryCountSetting connectionRetryCountSetting,
			ConnectionRetryDelaySetting connectionRetryDelaySetting,
			MaximumConcurrentDevicesSetting maximumConcurrentDevicesSetting,
			RestoreContextService restoreContextService, LogDirectorySetting logDirectorySetting,
			RestoreRestartService restoreRestartService, BackupAccountResolverFactory backupAccountResolverFactory,
			RestoreAtRebootItemTracker.PerApp restoreAtRebootItemTrackerService, CalculatorFunctionsFactory calculatorFunctionsFactory,
			TaskInfoLogger taskInfoLogger) {
		this.telemetrySessionProvider = telemetrySessionProvider;
		this.strRes = strRes;
		this.accountSettingsManager = accountSettingsManager;
		this.securityServiceProvider = securityServiceProvider;
		this.hostPlatformChecks = hostPlatformChecks;
		this.taskTimeResolutionControl = restoreTaskTimeResolutionControl;
		this.brandedApplicationInfo = brandedApplicationInfo;
		this.fileService = fileService;
		this.restoreTaskMessengerFactory = restoreTaskMessengerFactory;
		this.settingsKeyFactory = settingsKeyFactory;
		this.layoutService = layoutService;
		this.backupMetadataService = backupMetadataService;
		this.backupFinder = backupFinder;
		this.logLevelSetting = logLevelSetting;
		this.networkConnectionManagerFactoryProvider = networkConnectionManagerFactoryProvider;
		this.snapshotBackupMountPayloadInputProviderFactory = snapshotBackupMountPayloadInputProviderFactory;
		this.connectionRetryCountSetting = connectionRetryCountSetting;
		this.connectionRetryDelaySetting = connectionRetryDelaySetting;
		this.maximumConcurrentDevicesSetting = maximumConcurrentDevicesSetting;
		this.restoreContextService = restoreContextService;
		this.logDirectorySetting = logDirectorySetting;
		this.restoreRestartService = restoreRestartService;
		this.backupAccountResolverFactory = backupAccountResolverFactory;
		this.restoreAtRebootItemTrackerService = restoreAtRebootItemTrackerService;
		this.calculatorFunctionsFactory = calculatorFunctionsFactory;
		this.taskInfoLogger = taskInfoLogger;
	}

	/**
	 * Each call produces an independent task: the token, retry status and status text are new
	 * here, so cancelling one task never reaches a task from another call.
	 */
	public RestoreTask create(BackupInfo backupInfo, boolean overwrite, boolean restoreExtra, boolean restoreEmpty,
			boolean compareHash, StorageSystem storageSystem, RestoreScanConfigurationFactory scanConfigurationFactory,
			IssueCollector issueCollector, Optional<String> alternateServer, boolean restart) {
		// These guard injected fields, not the arguments; Guava throws NullPointerException with
		// the given message before any per-task object is built.
		Preconditions.checkNotNull(accountSettingsManager, "account settings manager required");
		Preconditions.checkNotNull(securityServiceProvider, "security service provider required");
		// The log directory, log level and retry count and delay below are all read from this one
		// store now, so a later change to those settings does not alter this task's logs or its
		// initial retry manager.
		var settingStore = accountSettingsManager.getSettingStore();
		var cancellationToken = new CancellationToken();
		var retryStatus = new RetryStatus();
		var statusText = new StatusText();
		// The one directory feeds both the task file log and the summary file log; Paths.get
		// throws InvalidPathException if the setting does not form a valid path.
		var restoreLogDir = Paths.get(logDirectorySetting.getValue(settingStore));
		var logLevel = logLevelSetting.getValue(settingStore);
		// The check is bound to this task's own token, so the retry manager reacts to cancellation
		// of this task only.
		var cancellationCheck = RetryManager.CancellationCheck.throwBackupPayloadCancelledExceptionIfCancelled(strRes, cancellationToken);
		// Used only for account resolution in the default branch of getBackupAccountResolver; it
		// shares retryStatus with the configuration provider and the task.
		var initialRetryManager = new RetryManager(
				cancellationCheck,
				connectionRetryCountSetting.getValue(settingStore),
				connectionRetryDelaySetting.getValue(settingStore),
				retryStatus);
		// Progress stage tracking starts from 0 for a new task.
		var taskProgressStageInfo = TaskProgressStageInfo.create(0);

		// Two log outputs wrap the branded application info: the task log uses the configured
		// level, while the summary log takes no level and is tied to RestoreResultsLogger.
		var taskLogConfiguration = new ApplicationInfoTaskLogConfiguration(brandedApplicationInfo, ImmutableList.of(
				TaskFileLogConfiguration.forRestore(restoreLogDir, logLevel, issueCollector, strRes),
				SummaryFileLogConfiguration.forRestore(restoreLogDir, issueCollector, strRes, RestoreResultsLogger.class)
		));
		// One session is taken here and given to the configuration provider, while the task
		// receives the provider itself and can obtain its own.
		var telemetrySession = telemetrySessionProvider.get();

		// Receives the same cancellationToken and retryStatus as the task, but the retry and
		// device settings as setting objects rather than values read above.
		RestoreConfigurationProvider restoreConfigurationProvider = new RestoreConfigurationProvider(
				strRes,
				accountSettingsManager,
				cancellationToken,
				scanConfigurationFactory,
				retryStatus,
				fileService,
				layoutService,
				backupMetadataService,
				backupFinder,
				snapshotBackupMountPayloadInputProviderFactory,
				connectionRetryCountSetting,
				connectionRetryDelaySetting,
				maximumConcurrentDevicesSetting,
				restoreContextService,
				restoreAtRebootItemTrackerService,
				calculatorFunctionsFactory,
				telemetrySession
		);

		// Built now, but for snapshot and local backups the required-account check runs only when
		// the returned resolver is invoked.
		BackupAccountResolver backupAccountResolver = getBackupAccountResolver(backupInfo, cancellationToken, initialRetryManager, alternateServer);

		// The restart flag is passed through to the restart service, which decides what manager
		// the task gets.
		var restartManager = restoreRestartService.createManager(restart);

		// networkConnectionManagerFactoryProvider.snap() is called at creation, so the task keeps
		// whatever it returned at this moment.
		return new RestoreTask(
				telemetrySessionProvider,
				securityServiceProvider,
				backupInfo,
				overwrite,
				restoreExtra,
				restoreEmpty,
				compareHash,
				storageSystem,
				taskLogConfiguration,
				cancellationToken,
				statusText,
				retryStatus,
				hostPlatformChecks,
				backupAccountResolver,
				issueCollector,
				strRes,
				taskTimeResolutionControl,
				restoreConfigurationProvider,
				restoreTaskMessengerFactory,
				settingsKeyFactory,
				networkConnectionManagerFactoryProvider.snap(),
				accountSettingsManager,
				taskProgressStageInfo,
				restartManager,
				taskInfoLogger
		);
	}

	/**
	 * Picks how the task will obtain account credentials; the cancellation token, retry manager
	 * and alternate server are used only in the default branch.
	 */
	private BackupAccountResolver getBackupAccountResolver(BackupInfo backupInfo, CancellationToken cancellationToken,
			RetryManager initialRetryManager, Optional<String> alternateServer) {
		// Read once here and captured by the lambda below, so later calls of that resolver see
		// this same AccountInfo.
		AccountInfo accountInfo = accountSettingsManager.getAccountInfo();
		var backupAccountRequiredCheck = new BackupAccountRequiredCheck(strRes, accountInfo);

		// SNAPSHOT and LOCAL fall through to one branch; any other type, including ones added
		// later, takes the default branch.
		switch (backupInfo.getDescriptor().getType()) {
			case SNAPSHOT:
			case LOCAL:
				// Each call runs the required-account check first, then builds a fresh Account
				// from the captured name, group and id (the id as a string) with an empty mutable
				// profile map.
				return () -> {
					AccountCredentials accountCredentials = backupAccountRequiredCheck.check();
					Account account = new Account();
					account.setName(accountInfo.getAccountName().get());
					account.setGroup(accountInfo.getAccountGroup().get());
					account.setId(accountInfo.getAccountId().get().toString());
					account.setProfile(Maps.newHashMap());
					return new BackupAccountResolver.Result(accountCredentials, null, null, account, false);
				};
			// Every other type gets a factory-built resolver that uses this task's token, the
			// initial retry manager, the same required check and the optional alternate server.
			default:
				return backupAccountResolverFactory.builder()
						.cancellationToken(cancellationToken)
						.retryManager(initialRetryManager)
						.accountRequiredCheck(backupAccountRequiredCheck)
						.alternateServer(alternateServer)
						.build();
		}
	}
}
