/*
 * Cleans up the local backup history and the local copies for the current account, and reports the
 * outcome through errorCode. The constructor checks its collaborators and sets the progress
 * messages. doTask then attaches the task log and resolves the history directory from the
 * account's settings. It requires account credentials and opens the local copy network connection
 * when one is configured. It lists backups from the history directory and, if local copies are
 * enabled, from the copy location, and passes that one list first to the history cleanup and then
 * to the local copy cleanup.
 */
package com.jalvelio.agentservice.backup.stored;

import com.jalvelio.account.AccountInfo;
import com.jalvelio.agentframework.tasks.AbstractServiceTask;
import com.jalvelio.agentframework.tasks.TaskId;
import com.jalvelio.agentservice.account.AccountSettingsManager;
import com.jalvelio.agentservice.localcopy.LocalCopyCleanupService;
import com.jalvelio.agentservice.localcopy.LocalNetworkConfigurationFactory;
import com.jalvelio.backup.BackupLocationFactory;
import com.jalvelio.backup.InternalBackupLocationFactory;
import com.jalvelio.backup.snapshot.LocalNetworkConfigurationService;
import com.jalvelio.cloud.AccountCredentials;
import com.jalvelio.cloud.StoragePlatformException;
import com.jalvelio.common.AbortionToken;
import com.jalvelio.common.StringResource;
import com.jalvelio.common.file.FileService;
import com.jalvelio.dto.localcopy.LocalCopyModel;
import com.jalvelio.dto.tasks.BackupInfo;
import com.jalvelio.service.local.copy.LocalCopyFeatureService;
import com.jalvelio.service.locations.BackupHistoryLocation;
import com.jalvelio.service.tasks.TaskLogConfiguration;
import com.jalvelio.settings.SettingStore;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.talrotro.telemetry.TelemetrySession;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicReference;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A task that removes invalid and old backup files and folders from
 * the local backup history and cleans up local copies.
 */
@TaskId(46)
public class BackupCleanupTask extends AbstractServiceTask {

	private static final Logger LOGGER = LoggerFactory.getLogger(BackupCleanupTask.class);

	/**
	 * Values written to errorCode; 0 means the cleanup completed.
	 */
	public static final int ERROR_INTERRUPTED = 21;
	/**
	 * Set when listing or cleaning throws an IOException or StoragePlatformException that is not
	 * an InterruptedIOException.
	 */
	public static final int ERROR_FATAL = 22;
	/**
	 * Set when the account has no credentials; the task then returns before any network connection
	 * is opened or any backup is listed.
	 */
	public static final int ERROR_ACCOUNT_NOT_FOUND = 23;

	private final StringResource strRes;
	private final FileService fileService;
	private final AccountSettingsManager accountSettingsManager;
	private final BackupCleanupService backupCleanupService;
	private final LocalCopyCleanupService localCopyCleanupService;
	/**
	 * A location rather than a fixed path: doTask resolves it against the current setting store on
	 * each run, into a local variable of the same name.
	 */
	private final BackupHistoryLocation backupHistoryPath;
	private final ListBackupsService listBackupsService;
	private final LocalCopyFeatureService localCopyFeatureService;
	private final TaskLogConfiguration taskLogConfiguration;
	private final LocalNetworkConfigurationFactory localNetworkConfigurationFactory;

	public BackupCleanupTask(
			final StringResource strRes,
			final FileService fileService,
			final AccountSettingsManager accountSettingsManager,
			final BackupCleanupService backupCleanupService,
			final LocalCopyCleanupService localCopyCleanupService,
			final BackupHistoryLocation backupHistoryPath,
			final ListBackupsService listBackupsService,
			final LocalCopyFeatureService localCopyFeatureService,
			final TaskLogConfiguration taskLogConfiguration,
			final LocalNetworkConfigurationFactory localNetworkConfigurationFactory
	) {
		// The task log is read from the configuration's memory log, and telemetry goes to a no-op
		// session.
		super(taskLogConfiguration::getMemoryLog, TelemetrySession.NO_OP);
		Preconditions.checkNotNull(strRes, "strRes");
		Preconditions.checkNotNull(fileService, "fileService");
		Preconditions.checkNotNull(accountSettingsManager, "accountSettingsManager");
		Preconditions.checkNotNull(backupCleanupService, "backupCleanupService");
		Preconditions.checkNotNull(localCopyCleanupService, "localCopyCleanupService");
		Preconditions.checkNotNull(backupHistoryPath, "backupHistoryPath");

		this.taskLogConfiguration = taskLogConfiguration;
		this.strRes = strRes;
		this.fileService = fileService;
		this.backupCleanupService = backupCleanupService;
		this.localCopyCleanupService = localCopyCleanupService;
		this.accountSettingsManager = accountSettingsManager;
		this.backupHistoryPath = backupHistoryPath;
		this.listBackupsService = listBackupsService;
		this.localCopyFeatureService = localCopyFeatureService;
		this.localNetworkConfigurationFactory = localNetworkConfigurationFactory;

		getTotalProgress().setMessage(strRes.getString("cleaning.up.backup.history"));
		// Both progress bars start with the same message.
		getCurrentProgress().setMessage(getTotalProgress().getMessage());
	}

	public void doTask() {
		// Set first, so it already holds when the task returns early.
		transactionState = 1;
		// Closing in try-with-resources detaches the task log on every exit, including the early
		// returns.
		try (TaskLogConfiguration configuration = this.taskLogConfiguration) {
			configuration.attach(System.currentTimeMillis());
			LOGGER.info(strRes.getString("cleanup.of.backup.history.started"));
			final SettingStore settingStore = accountSettingsManager.getSettingStore();
			// From here on, the resolved Path is used, not the location field.
			final Path backupHistoryPath = this.backupHistoryPath.resolvePath(settingStore);

			// A missing history directory ends the task without setting errorCode.
			if (!fileService.isDirectory(backupHistoryPath)) {
				LOGGER.info(strRes.getString("backup.history.directory.does.not.exist"), backupHistoryPath);
				return;
			}

			final AccountInfo account = accountSettingsManager.getAccountInfo();
			final Optional<AccountCredentials> credentialsOptional = account.getAccountCredentials();
			// An absent Optional means no credentials are stored for the account, so nothing can
			// be listed on its behalf.
			if (!credentialsOptional.isPresent()) {
				errorCode.set(ERROR_ACCOUNT_NOT_FOUND);
				LOGGER.info(strRes.getString("a.backup.account.is.required.for.this.action"));
				return;
			}

			final AccountCredentials credentials = credentialsOptional.get();
			final LocalCopyModel localCopyModel = localCopyFeatureService.getModel();
			// The network connection for local copies is opened before listing, so the local copy
			// path is reachable while backups are listed and cleaned.
			final Optional<LocalNetworkConfigurationService> localNetworkConfigurationService = localNetworkConfigurationFactory.createLocalNetworkConfigurationService(localCopyModel, localCopyFeatureService.getCredentials(), AbortionToken.DISABLED);

			try {
				// connect is called inside the try, so the finally block disconnects even when
				// connect itself throws.
				localNetworkConfigurationService.ifPresent(service -> service.connect(true));
				// History backups are looked up under the directory just resolved and checked to
				// exist.
				final BackupLocationFactory backupLocations = new InternalBackupLocationFactory(backupHistoryPath);
				// Local copies are listed only when the feature is enabled; their location is the
				// copy path plus the account id.
				final List<BackupLocationSource> backupLocationSources = localCopyModel.isEnabled() ? Collections.singletonList(BackupLocationSource.localCopies(Paths.get(localCopyModel.getPath()), credentials.getAccountId())) : Collections.emptyList();
				// Example: with local copies disabled, the source list is empty and only the
				// history directory supplies backups.
				final BackupsInfoResult backupsInfoResult = listBackupsService.getBackupsInfoResult(credentials, backupLocations, backupLocationSources, settingStore, new AtomicReference<>(), true);

				// Copies into a fresh list, so the result's own mutable list is not handed to the
				// cleanup services.
				final List<BackupInfo> backupInfoList = Lists.newArrayList(backupsInfoResult.getBackupInfoList());
				// History cleanup runs before local copy cleanup, and both use the same listing.
				backupCleanupService.cleanup(backupHistoryPath, backupInfoList, credentials);
				localCopyCleanupService.cleanup(credentials, backupInfoList, localCopyModel);
				LOGGER.info(strRes.getString("cleanup.of.backup.history.completed"));
				// Reached only after both cleanups return without an exception.
				errorCode.set(ERROR_ALL_OK);
			} catch (InterruptedIOException e) {
				// InterruptedIOException is a subclass of IOException, so this catch has to come
				// before the broader one or the compiler rejects it as unreachable.
				errorCode.set(ERROR_INTERRUPTED);
				LOGGER.error(strRes.getString("cleanup.of.backup.history.cancelled"), e);
			} catch (IOException | StoragePlatformException e) {
				errorCode.set(ERROR_FATAL);
				// The message is passed as a log argument and the exception is logged with its
				// stack trace. Unchecked exceptions are not caught here: they leave errorCode
				// unchanged and propagate after the disconnect and the log close.
				LOGGER.error(strRes.getString("cleanup.of.backup.history.failed"), e.getMessage(), e);
			} finally {
				// Disconnects on success, failure or an unchecked exception alike.
				localNetworkConfigurationService.ifPresent(service -> service.disconnect(true));
			}
		}
	}
}
