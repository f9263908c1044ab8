/*
 * Runs one restore of a backup as an agent service task. doTask sets up logging and a named
 * thread, resolves the account and configuration, and checks write access to the restore
 * locations. It then builds a restore context and calculator, runs it, and reports the outcome
 * through the error code, analysis submissions and a messenger. doTask writes the fields
 * calculator, results, restoreDateInMillis and restoreDurationInMillis, and getTaskProgress and
 * getTaskResultOnSuccess read them. cancelTask cancels the same token the calculator receives, and
 * doTask's catch block asks that token whether a thrown exception counts as cancellation or
 * failure. getTaskResultOnSuccess reads results, so it needs calculate to have returned.
 */
package com.jalvelio.agentservice.restore2;

import com.jalvelio.ProgressWithStatus;
import com.jalvelio.StoragePlatformBackupType;
import com.jalvelio.agentframework.tasks.AbstractServiceTask;
import com.jalvelio.agentframework.tasks.TaskId;
import com.jalvelio.agentframework.tasks.dto.TaskDto;
import com.jalvelio.agentservice.account.AccountSettingsManager;
import com.jalvelio.backup.BackupDescriptor;
import com.jalvelio.backup.BackupInfo;
import com.jalvelio.backup.BackupMountPayloadInputProvider;
import com.jalvelio.backup.LocalCopyMetadataService;
import com.jalvelio.backup.localcopy.LocalCopyFunctions;
import com.jalvelio.check.VolumeCheck;
import com.jalvelio.cloud.Account;
import com.jalvelio.cloud.AccountCredentials;
import com.jalvelio.cloud.RetryStatus;
import com.jalvelio.cloud.StoragePlatform;
import com.jalvelio.common.CalculationExecutionException;
import com.jalvelio.common.CancellationSource;
import com.jalvelio.common.CancellationToken;
import com.jalvelio.common.NetworkConfiguration;
import com.jalvelio.common.SettingsKeyCache;
import com.jalvelio.common.StatusText;
import com.jalvelio.common.StringResource;
import com.jalvelio.common.databind.ObjectMapperFactory;
import com.jalvelio.common.file.FileService;
import com.jalvelio.common.file.FileTesterService;
import com.jalvelio.common.issue.Issue;
import com.jalvelio.common.issue.IssueCollector;
import com.jalvelio.common.issue.IssueSummary;
import com.jalvelio.common.thread.NamedThreadScope;
import com.jalvelio.common.NetworkPath;
import com.jalvelio.common.TreePath;
import com.jalvelio.common.TreePathFactory;
import com.jalvelio.disk.NetworkConnectionManager;
import com.jalvelio.disk.StorageSystem;
import com.jalvelio.dto.tasks.RestoreMountProgress;
import com.jalvelio.dto.tasks.RestoreMountSuccess;
import com.jalvelio.dto.tasks.RestoreProgress;
import com.jalvelio.dto.tasks.RestoreSuccess;
import com.jalvelio.dto.tasks.TaskProgressStage;
import com.jalvelio.dto.tasks.TaskProgressStageInfo;
import com.jalvelio.dto.tasks.TaskStatusValue;
import com.jalvelio.network.NetworkConfigurationService;
import com.jalvelio.network.NetworkConnectionManagerFactory;
import com.jalvelio.network.NetworkCredentialsManager;
import com.jalvelio.restore.RestoreAtRebootItemTracker;
import com.jalvelio.restore.RestoreContext;
import com.jalvelio.restore.RestoreMountCheck;
import com.jalvelio.restore.RestoreNetworkConnectionFactory;
import com.jalvelio.restore.RestoreResult;
import com.jalvelio.restore.RestoreScanConfiguration;
import com.jalvelio.restore.RestoreSummary;
import com.jalvelio.restore.calculator.RestoreCalculatorExecutor;
import com.jalvelio.restore.calculator.RestoreCalculatorFactory;
import com.jalvelio.restore.localcopy.LocalCopyRestoreConfiguration;
import com.jalvelio.scan.ScanCompletionServiceFactory;
import com.jalvelio.scan.ScanExecutorServiceFactory;
import com.jalvelio.security.SecurityServiceProvider;
import com.jalvelio.security.SettingsKeyFactory;
import com.jalvelio.selection.SelectionModel;
import com.jalvelio.agentservice.TaskProgressHelper;
import com.jalvelio.service.account.BackupAccountResolver;
import com.jalvelio.service.local.copy.LocalCopyOpenBackupFactoryService;
import com.jalvelio.agentservice.host.HostPlatformChecks;
import com.jalvelio.service.restore.RestoreContextFactory;
import com.jalvelio.service.restore.RestoreRestartService;
import com.jalvelio.service.tasks.TaskInfoLogger;
import com.jalvelio.service.tasks.TaskLogConfiguration;
import com.jalvelio.service.tasks.TaskTimeResolutionControl;
import com.jalvelio.stage.manager.factories.BooleanIndexEntryVisitorSupplierFactory;
import com.google.common.base.Function;
import com.google.common.base.Joiner;
import com.google.common.base.Throwables;
import com.google.common.collect.Collections2;
import com.talrotro.telemetry.TelemetrySessionProvider;

import jakarta.annotation.Nonnull;
import jakarta.annotation.Nullable;

import java.io.File;
import java.io.IOException;
import java.net.SocketException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@TaskId(value = 2, description = "RESTORE_TASK")
public class RestoreTask extends AbstractServiceTask {

    private static final Logger LOGGER = LoggerFactory.getLogger(RestoreTask.class);

	/**
	 * Codes written to the inherited errorCode: 21 when the restore is cancelled, 22 when it
	 * fails; a completed restore writes ERROR_ALL_OK instead.
	 */
	private static final int ERROR_RESTORE_CANCELLED = 21;
	private static final int ERROR_RESTORE_FAILED = 22;

	private final SecurityServiceProvider securityServiceProvider;
	private final BackupInfo backupInfo;
	private final TaskLogConfiguration taskLogConfiguration;
	/**
	 * These four flags go unchanged to the calculator factory in the order overwrite,
	 * restoreExtra, restoreEmpty, compareHash; since all are booleans, swapping two positions
	 * there would still compile.
	 */
	private final boolean overwrite;
	private final boolean restoreExtra;
	private final boolean restoreEmpty;
	private final boolean compareHash;
	private final StorageSystem storageSystem;
	/**
	 * Joins tree path segments with the platform separator; the same joiner is shared with
	 * RestoreResultsLogger, each RestoreMountCheck and the full path built in
	 * checkRestoreWriteAccess.
	 */
	private final Joiner joiner = Joiner.on(File.separator);
	/**
	 * Shared between cancelTask, the calculator and the catch block in doTask, which uses it to
	 * classify exceptions.
	 */
	private final CancellationToken cancellationToken;
	private final StringResource strRes;
	private final HostPlatformChecks hostPlatformChecks;
	private final BackupAccountResolver backupAccountResolver;
	private final IssueCollector issueCollector;
    private final TaskTimeResolutionControl taskTimeResolutionControl;
	private final RestoreConfigurationProvider configurationProvider;
	private final RestoreTaskMessengerFactory restoreTaskMessengerFactory;
	private final RestoreResultsLogger restoreResultsLogger;
	private final StatusText statusText;
	private final TaskProgressHelper statusHelper;
	private final SettingsKeyFactory settingsKeyFactory;
	private final NetworkConnectionManagerFactory networkConnectionManagerFactory;
	private final AccountSettingsManager accountSettingsManager;
	private final TaskProgressStageInfo taskProgressStageInfo;
	private final RestoreRestartService.RestartManager restartManager;
	private final TaskInfoLogger taskInfoLogger;
	/**
	 * Stays null until doTask creates it; getTaskProgress uses that null to return only the
	 * overall summary without per-mount entries.
	 */
	private RestoreCalculatorExecutor calculator;
	/**
	 * Filled only when calculate returns normally; just the RESTORING entry is read here, by the
	 * results logger and getTaskResultOnSuccess.
	 */
	private Map<TaskProgressStage, List<RestoreResult>> results;
	/**
	 * Start time taken in doTask; it names the thread, keys the log attachment and the messenger,
	 * and becomes the context's seconds timestamp.
	 */
	private long restoreDateInMillis;
	/**
	 * Remains 0 until a duration is computed at the end of the restore or in the catch block;
	 * getTaskProgress reads 0 as still running.
	 */
	private long restoreDurationInMillis;

	RestoreTask(
			final TelemetrySessionProvider telemetrySessionProvider,
			final SecurityServiceProvider securityServiceProvider,
			final BackupInfo backupInfo,
			final boolean overwrite,
			final boolean restoreExtra,
			final boolean restoreEmpty,
			final boolean compareHash,
			final StorageSystem storageSystem,
			final TaskLogConfiguration taskLogConfiguration,
			final CancellationToken cancellationToken,
			final StatusText statusText,
			final RetryStatus retryStatus,
			final HostPlatformChecks hostPlatformChecks,
			final BackupAccountResolver backupAccountResolver,
			final IssueCollector issueCollector,
			@Nonnull final StringResource strRes,
			final TaskTimeResolutionControl taskTimeResolutionControl,
			final RestoreConfigurationProvider restoreConfigurationProvider,
			final RestoreTaskMessengerFactory restoreTaskMessengerFactory,
			final SettingsKeyFactory settingsKeyFactory,
			final NetworkConnectionManagerFactory networkConnectionManagerFactory,
			final AccountSettingsManager accountSettingsManager,
			final TaskProgressStageInfo taskProgressStageInfo,
			final RestoreRestartService.RestartManager restartManager,
			final TaskInfoLogger taskInfoLogger
	) {
		// The memory log is passed as a method reference so the base class pulls it when needed,
		// while the telemetry session is fetched once here.
		super(taskLogConfiguration::getMemoryLog, telemetrySessionProvider.get());
		this.securityServiceProvider = securityServiceProvider;
		this.backupInfo = backupInfo;
		this.overwrite = overwrite;
		this.restoreExtra = restoreExtra;
		this.restoreEmpty = restoreEmpty;
		this.compareHash = compareHash;
		this.storageSystem = storageSystem;
		this.taskLogConfiguration = taskLogConfiguration;
		this.cancellationToken = cancellationToken;
		this.backupAccountResolver = backupAccountResolver;
		this.issueCollector = issueCollector;
		this.strRes = strRes;
		this.hostPlatformChecks = hostPlatformChecks;
		this.taskTimeResolutionControl = taskTimeResolutionControl;

		this.configurationProvider = restoreConfigurationProvider;
		this.restoreTaskMessengerFactory = restoreTaskMessengerFactory;

		this.restoreResultsLogger = new RestoreResultsLogger(joiner, strRes);

		this.networkConnectionManagerFactory = networkConnectionManagerFactory;
		this.accountSettingsManager = accountSettingsManager;
		this.taskProgressStageInfo = taskProgressStageInfo;
		this.statusText = statusText;
		this.taskInfoLogger = taskInfoLogger;

		// Builds status strings from the shared StatusText and retry status, for getTaskProgress.
		this.statusHelper = new TaskProgressHelper(strRes, retryStatus, statusText);
		this.settingsKeyFactory = settingsKeyFactory;
		this.restartManager = restartManager;
	}

	@Override
	public boolean cancelTask(final CancellationSource cancellationSource) {
		// Returns true unconditionally; the restore stops only where running code observes the
		// cancelled token, and doTask then sends the resulting exception down its cancellation
		// branch.
		this.transactionState = 1;
		cancellationToken.cancel(cancellationSource);
		return true;
	}

	@Override
	public void doTask() {
        // Called before the start time is taken, so any wait it causes is not counted in the
        // restore duration.
        taskTimeResolutionControl.ensureTaskResolutionIsMet();

		RestoreContext restorationContext = null;

		restoreDateInMillis = System.currentTimeMillis();

		// Progress starts in the PREPARING stage with the same start time later reported by
		// getTaskProgress.
		taskProgressStageInfo.setStage(TaskProgressStage.PREPARING);
		taskProgressStageInfo.setStartedTime(restoreDateInMillis);

		// setup thread and logging.
		String settingsKey = settingsKeyFactory.getKey();
		// Both resources stay open through the catch block below, so the messenger can still
		// report cancellation, and the thread keeps its "Restore <start millis>" name for every
		// log line.
		try (final NamedThreadScope ignored = new NamedThreadScope("Restore " + restoreDateInMillis);
			 final RestoreTaskMessenger restoreTaskMessenger = restoreTaskMessengerFactory.create(
					 restoreDateInMillis, statusText, issueCollector, new SettingsKeyCache(settingsKey, settingsKey)))
		{
			// The catch sits inside this block, so failures and cancellations are still written to
			// the attached log before it is closed.
			try (final TaskLogConfiguration logConfiguration = taskLogConfiguration) {
				try {
					logConfiguration.attach(restoreDateInMillis);
					// A failed attach is only recorded as an issue; the restore carries on without
					// the task log.
					if (!logConfiguration.isAttached()) {
						issueCollector.handle(Issue.error("logging.0.error", new String[]{"Restore"}));
					}

					BackupDescriptor backupDescriptor = backupInfo.getDescriptor();
		            taskInfoLogger.logHeaderInfo(LOGGER);

		            // The backup date uses a localized pattern from the string resources, not a
		            // fixed format.
		            SimpleDateFormat sdf = new SimpleDateFormat(strRes.getString("backup.date.string.format"));
		            String backupDate = sdf.format(Date.from(backupDescriptor.getDate()));
					LOGGER.info(MessageFormat.format(strRes.getString("restore.started.at.0"), new Date(restoreDateInMillis)));
					LOGGER.info(MessageFormat.format(strRes.getString("restoring.0.backup.1"), getTypeDescription(), backupDate));
					// Issues raised before this point, including the logging issue above, are
					// written into the log now that it is attached.
					issueCollector.getIssues().forEach(issue -> issue.logIssue(strRes, LOGGER));

					// Host checks, account resolution and configuration all run before any
					// connection is made; an exception from any of them reaches the catch with
					// restorationContext still null, so no analysis is submitted.
					hostPlatformChecks.check();
					final BackupAccountResolver.Result result = backupAccountResolver.resolve();
					final RestoreConfiguration configuration = configurationProvider.configure();

					Account account = result.getAccount();
					restoreTaskMessenger.setAccountInfo(account.getGroup(), account.getName());

					final StoragePlatformBackupType type = backupInfo.getDescriptor().getType();
					// Only chooses a log message. For any type other than SNAPSHOT and LOCAL, the
					// server host is compared with the mirror setting: an alternate server equal
					// to the mirror gives "restore.from.mirror.0", another alternate gives
					// "restore.from.custom.0", and no alternate gives "restore.from.default.0".
					switch (type) {
						case SNAPSHOT:
							LOGGER.info(strRes.getString("restore.from.snapshot"));
							break;
						case LOCAL:
							LOGGER.info(strRes.getString("restore.from.local.copy"));
							break;
						default:
							String restoreServer = result.getStorageServer().getStorageServerClient().getHost();
							String mirrorServer = StoragePlatform.MIRROR_SERVER_ADDRESS.getValue(accountSettingsManager.getSettingStore());
							if (result.getAlternateServerUsed()) {
								String messageKey;
								if (restoreServer.equals(mirrorServer)) {
									messageKey = "restore.from.mirror.0";
								} else {
									messageKey = "restore.from.custom.0";
								}
								LOGGER.info(MessageFormat.format(strRes.getString(messageKey), restoreServer));
							} else {
								LOGGER.info(MessageFormat.format(strRes.getString("restore.from.default.0"), restoreServer));
							}
							break;
					}
					AccountCredentials credentials = result.getCredentials();

					// Both resources close after the results are summarised and before
					// restartIfRequired runs; the tracker is handed the restart token's
					// restartRequired callback so restore-at-reboot items can flag a needed
					// restart.
					try (final NetworkConnectionManager networkConnectionManager = networkConnectionManagerFactory.create(true);
						 final RestoreAtRebootItemTracker.PerRestore restoreAtRebootItemTrackerFactory
								 = configuration.getRestoreAtRebootTrackerService()
								 .create(issueCollector, restartManager.getToken()::restartRequired)) {

						RestoreScanConfiguration configurationFactory = configuration.getScanConfigurationFactory().create(restoreAtRebootItemTrackerFactory);
						// Write access is checked before connecting to the backup path or creating
						// the context, so a denied location fails the task early with an
						// IOException.
						checkRestoreWriteAccess(networkConnectionManager, configurationFactory);
						final RestoreContextFactory restoreContextFactory = configuration
								.getRestoreContextFactory();

						// The boolean result of this connect is not checked here.
						networkConnectionManager.connect(Paths.get(backupDescriptor.getPath()));

						// The context takes its timestamp in whole seconds, by integer division:
						// for example, 5,400 ms becomes 5.
						restorationContext = restoreContextFactory.getContext(
								result.getStorageServer(),
								result.getAccount(),
								configuration.getRetryManager(),
								credentials,
								backupInfo,
								restoreDateInMillis / 1000);

						@SuppressWarnings("UnnecessaryLocalVariable")
						@Nullable final Function<SelectionModel, VolumeCheck> volumeChecksFunction = new Function<SelectionModel, VolumeCheck>() {
							@Override
							@Nullable
							public VolumeCheck apply(@Nullable final SelectionModel selectionModel) {

								final Collection<TreePath> previousMountPoints = Collections2.transform(backupInfo.getMounts(),
										mountEntry -> {
											if (mountEntry != null) {
												return mountEntry.getPath();
											} else {
												return null;
											}
										}
								);
								final RestoreMountCheck restoreMountCheck = new RestoreMountCheck(previousMountPoints, joiner);

								return (VolumeCheck) volumes -> restoreMountCheck.check(selectionModel, volumes);
							}
						};


						@SuppressWarnings("checkstyle:LineLength")
						final BooleanIndexEntryVisitorSupplierFactory bieVisitorFactorySupplier = new BooleanIndexEntryVisitorSupplierFactory();
						// The payload provider closes as soon as calculate returns or throws,
						// before the results are summarised.
						try (final BackupMountPayloadInputProvider backupMountPayloadInputProvider = restorationContext.getProvider()) {
							// A local copy is restored with the services its backup chain is opened with.
							Optional<LocalCopyRestoreConfiguration> localCopyConfiguration = type != StoragePlatformBackupType.LOCAL ? Optional.empty()
									: Optional.of(localCopyRestoreConfiguration(configuration, credentials));
							// Assigned to the field before calculate runs, so getTaskProgress can
							// report per-mount progress during the calculation; selection is not
							// restricted to selection-only mode.
							calculator = new RestoreCalculatorFactory(localCopyConfiguration).create(
									securityServiceProvider, backupInfo,
									issueCollector,
									storageSystem,
									configurationFactory,
									volumeChecksFunction,
									/* selectionOnly */ false,
									overwrite,
									restoreExtra,
									restoreEmpty,
									compareHash,
									backupMountPayloadInputProvider,
									cancellationToken,
									strRes,
									new ScanExecutorServiceFactory(configuration.getMaximumConcurrentRestores()),
									new ScanCompletionServiceFactory(),
									taskProgressStageInfo,
									statusText,
									bieVisitorFactorySupplier,
									configurationFactory.getPostRestoreHookFactory().create(statusText, restoreAtRebootItemTrackerFactory),
									configuration.getCalculatorFunctionsFactory()
							);

							results = calculator.calculate();
						}

						// Duration is fixed here, so the logged time, the analysis and
						// getTaskResultOnSuccess all use one value; seconds are truncated, so
						// 2,999 ms logs as 2.
						final IssueSummary issueSummary = IssueSummary.summarize(issueCollector.getIssues());
						restoreDurationInMillis = System.currentTimeMillis() - restoreDateInMillis;
						final long restoreTimeInSeconds = restoreDurationInMillis / 1000;
						final RestoreSummary restoreSummary = restoreResultsLogger.logResults(restoreTimeInSeconds, results.get(TaskProgressStage.RESTORING), issueSummary);
						// Set only after results are logged; an exception from
						// submitSuccessfulAnalysis or logEvent afterwards still reaches the catch
						// and overwrites this with 21 or 22.
						errorCode.set(ERROR_ALL_OK);
						restorationContext.submitSuccessfulAnalysis(restoreTimeInSeconds, restoreSummary, issueCollector.getIssues());

						logEvent(restoreTaskMessenger, restoreSummary, issueSummary);
					}
					// Runs after the connection manager and tracker are closed but inside the
					// outer try, so an exception here is reported as a cancelled or failed
					// restore.
					restartManager.restartIfRequired();
				} catch (Exception e) {
					// Picks the throwable to report. A CalculationExecutionException is reduced to
					// its root cause; any other exception is replaced by its root cause only when
					// that cause is a SocketException. For example, an IOException wrapping a
					// SocketException reports the SocketException, while one wrapping a
					// FileNotFoundException reports the IOException itself.
					Throwable t;

					// handle CalculationExecutionException
		            if (e instanceof CalculationExecutionException) {
		                t = Throwables.getRootCause(e);
		            } else {
		                Throwable throwable = Throwables.getRootCause(e);
		                if (throwable instanceof SocketException) {
		                    t = throwable;
		                } else {
		                    t = e;
		                }
		            }

					// Interruptions count as cancellations; interrupted I/O, such as a read timeout,
					// only when a cancel was requested.
					if (cancellationToken.isCancellation(t)) {
						final String cancellationSourceDescription = cancellationToken.getSource().toValue();
						LOGGER.error(strRes.format("restore.cancelled.by", cancellationSourceDescription), t);
						// The context exists only once the steps before it succeeded, so earlier
						// cancellations skip the analysis submission.
						if (restorationContext != null) {
							restoreDurationInMillis = System.currentTimeMillis() - restoreDateInMillis;
							restorationContext.submitInterruptedAnalysis(restoreDurationInMillis / 1000, cancellationToken.getSource());
						}
						errorCode.set(ERROR_RESTORE_CANCELLED);

						getTotalProgress().setMessage(e.getMessage());
						restoreTaskMessenger.cancelled(cancellationToken.getSource());
					} else {
						// A throwable without a message selects the key that takes no argument, so
						// no "null" appears in the log.
						if (t.getMessage() != null) {
							LOGGER.error(strRes.format("restore.failed.msg", t.getMessage()), t);
						} else {
							LOGGER.error(strRes.format("restore.failed"), t);
						}
						// The failed analysis carries the selected throwable's message, which may
						// be null.
						if (restorationContext != null) {
							restoreDurationInMillis = System.currentTimeMillis() - restoreDateInMillis;
							restorationContext.submitFailedAnalysis(restoreDurationInMillis / 1000, t.getMessage());
						}
						errorCode.set(ERROR_RESTORE_FAILED);

						getTotalProgress().setMessage(t.getMessage());
					}
				}
			}
		}
	}

	/**
	 * Checks each location the restore policy names; the first denied location throws and ends the
	 * loop, so later locations are not checked.
	 */
	private void checkRestoreWriteAccess(
			NetworkConnectionManager networkConnectionManager,
			RestoreScanConfiguration configuration) throws IOException {
		for (TreePath restoreLocation : configuration.getRestoreLocationPolicy().getLocationsToCheckWriteAccess()) {
			checkRestoreWriteAccess(
					networkConnectionManager,
					configuration.getRestoreNetworkConnectionFactory(),
					configuration.getFileTesterService(), restoreLocation);
		}
	}

	private void checkRestoreWriteAccess(
			NetworkConnectionManager networkConnectionManager,
			RestoreNetworkConnectionFactory restoreNetworkConnectionFactory,
			FileTesterService fileTesterService, TreePath restoreLocation) throws IOException {
		// For a network location, a failed connect falls back to a configuration built from the
		// backup's metadata or, failing that, a share path from the root name with no credentials.
		// An IOException from that fallback is only logged, because the write test below decides
		// the outcome.
		String fullPath = restoreLocation.getFullPath(joiner);
		if (NetworkPath.isNetworkPath(restoreLocation)) {
			Path restoreLocationPath = Paths.get(fullPath);
			if (!networkConnectionManager.connect(restoreLocationPath)) {
				try {
					TreePathFactory treePathFactory = storageSystem.getTreePathFactory();
					NetworkConfiguration networkConfiguration = restoreNetworkConnectionFactory
							.createConfigurationFromBackupMetaData(backupInfo.getMetaInput().getMetaDataMap(), restoreLocationPath)
							.orElse(new NetworkConfigurationService(
					NetworkPath.toNetworkSharePath(treePathFactory, restoreLocation.getRoot().getName()), Optional.empty(),
					NetworkCredentialsManager.EMPTY));
					networkConnectionManager
							.connectAlternativeNetworkLocation(networkConfiguration);
				} catch (IOException ex) {
					LOGGER.warn(ex.getMessage(), ex);
				}
			}
		}
		// This test applies to local and network locations alike; false becomes an IOException
		// whose message holds the full path.
		if (!fileTesterService.testWriteAccess(restoreLocation)) {
			throw new IOException(MessageFormat.format(strRes.getString("access.denied.0"), fullPath));
		}
	}

	/**
	 * Maps the backup type to a localized label for the start log line; any constant not listed
	 * falls to the unknown label.
	 */
	private String getTypeDescription() {
		String description;
		switch (backupInfo.getDescriptor().getType()) {
			case SNAPSHOT:
				description = strRes.getString("backupInfo.type.snapshot");
				break;
			case LOCAL:
				description = strRes.getString("backupInfo.type.local");
				break;
			case ONLINE:
				description = strRes.getString("backupInfo.type.online");
				break;
			case HSM:
				description = strRes.getString("backupInfo.type.hsm");
				break;
			case OFFLINE:
				description = strRes.getString("backupInfo.type.offline");
				break;
			case IMPORT_PENDING:
				description = strRes.getString("backupInfo.type.import.pending");
				break;
			case UNCLASSIFIED:
				description = strRes.getString("backupInfo.type.unclassified");
				break;
			case FINALISE_PENDING:
				description = strRes.getString("backupInfo.type.finalise.pending");
				break;
			case ROLLUP:
				description = strRes.getString("backupInfo.type.rollup");
				break;
			default:
				description = strRes.getString("backupInfo.type.unknown");
				break;
		}
		return description;
	}

	/**
	 * Warnings or errors from either the per-mount summary or the collected issues count. For
	 * example, 0 restore warnings but 2 issue warnings still reports warnings as true.
	 */
	private void logEvent(RestoreTaskMessenger restoreTaskMessenger, RestoreSummary restoreSummary, IssueSummary issueSummary) {

		final boolean warnings = restoreSummary.getWarningCount() > 0 || issueSummary.getWarningCount() > 0;
		final boolean errors = restoreSummary.getErrorCount() > 0 || issueSummary.getErrorAndFatalCount() > 0;
		restoreTaskMessenger.completed(warnings, errors);
	}

	@Override
	public TaskStatusValue getTaskProgress() {
		// Built fresh on each call from the shared state, so it can be called at any time,
		// including before the calculator exists.
		final RestoreProgress txProgress = new RestoreProgress();
		txProgress.setStatusString(statusHelper.getStatusText(taskProgressStageInfo));
		txProgress.setStarted(restoreDateInMillis);
		txProgress.setStatusLevel(statusHelper.getStatusTextLevel());
		// While the duration is still 0, elapsed is measured from the start: started at 10,000 ms
		// and now 25,000 ms gives 15,000.
		txProgress.setElapsed(restoreDurationInMillis != 0 ? restoreDurationInMillis : System.currentTimeMillis() - restoreDateInMillis);
		txProgress.setIssueCount(issueCollector.getIssues().size());
		if (calculator == null) {
			return txProgress;
		}

		// Each progress series becomes one mount entry holding its status, mount point, last path,
		// selection and execution progress.
		for (ProgressWithStatus<com.jalvelio.restore.RestoreProgress> seriesProgress : calculator.getProgress()) {
			final RestoreMountProgress txMount = new RestoreMountProgress();
			txProgress.getMounts().add(txMount);
			txMount.setStatus(statusHelper.getStatusType(seriesProgress));
			com.jalvelio.restore.RestoreProgress rp = seriesProgress.getProgress();
			txMount.setMountPoint(rp.getMountPoint().getDisplayPath(File.separator));
			// The current path can be null, for example before any item was reached, so the last
			// path is then reported as null.
			if (rp.getCurrentPath() != null) {
				txMount.setLastPath(rp.getCurrentPath().getDisplayPath(File.separator));
			} else {
				txMount.setLastPath(null);
			}
			txMount.setSelection(TaskDto.toRestoreMountSelectionProgress(rp.getSelection()));
			txMount.setExecution(TaskDto.toRestoreMountExecutionProgress(rp.getExecution()));
		}

		return txProgress;
	}

	@Override
	protected RestoreSuccess getTaskResultOnSuccess() {
		final RestoreSuccess txSuccess = new RestoreSuccess();
		txSuccess.setStarted(restoreDateInMillis);
		txSuccess.setDuration(restoreDurationInMillis);
		txSuccess.setIssueCount(issueCollector.getIssues().size());
		// Reboot flags come from the restart manager, reflecting what restartIfRequired decided at
		// the end of doTask.
		txSuccess.setRebootRequired(restartManager.isRebootRequired());
		txSuccess.setRebootInitiated(restartManager.isRebootInitiated());

		for (RestoreResult restoreResult : results.get(TaskProgressStage.RESTORING)) {
			final RestoreMountSuccess txMount = new RestoreMountSuccess();
			String mountPoint = restoreResult.getMountPoint().getDisplayPath(File.separator);
			txMount.setMountPoint(mountPoint);
			txMount.setSize(restoreResult.getSize());
			txMount.setItemCount(restoreResult.getItemCount());
			txMount.setNodeCount(restoreResult.getNodeCount());
			txMount.setLinkCount(restoreResult.getLinkCount());
			txMount.setSkippedTotalSize(restoreResult.getSkippedTotalSize());
			txMount.setSkippedItemCount(restoreResult.getSkippedItemCount());
			txMount.setSkippedNodeCount(restoreResult.getSkippedNodeCount());
			txMount.setSkippedLinkCount(restoreResult.getSkippedLinkCount());
			txMount.setTotalSize(restoreResult.getTotalSize());
			txMount.setTotalCount(restoreResult.getTotalCount());
			txMount.setWarningCount(restoreResult.getWarningCount());
			txMount.setErrorCount(restoreResult.getErrorCount());
			txSuccess.getMounts().add(txMount);
		}

		return txSuccess;
	}

	/**
	 * Builds the local copy setup from one metadata service instance, which is shared by the
	 * configuration and the open-backup factory together with the same file and layout services;
	 * the encryption key comes from the resolved credentials.
	 */
	private LocalCopyRestoreConfiguration localCopyRestoreConfiguration(RestoreConfiguration configuration, AccountCredentials credentials) {
		FileService fileService = configuration.getFileService();
		LocalCopyMetadataService metadataService = new LocalCopyMetadataService(fileService, new ObjectMapperFactory().createMapper());
		return new LocalCopyRestoreConfiguration(metadataService, fileService, configuration.getLayoutService(), configuration.getBackupFinder(),
				credentials.getEncryptionKey(), credentials, configuration.getSettingStore(), new LocalCopyFunctions(),
				new LocalCopyOpenBackupFactoryService(metadataService, fileService, configuration.getLayoutService(), strRes));
	}
}
