/*
 * Runs one backup, or an import of an existing backup, from start to finish, and reports its
 * progress and outcome to the task framework. doTask resolves the account and configuration and
 * opens a backup context and session. It then runs the dump services, writes the encrypted layout
 * header and runs the backup calculator over the selected mounts. Last, it builds and encrypts the
 * mount table, completes the context and submits the analysis. A single catch block sorts any
 * failure into cancelled, skipped, VSS-failed or failed, and aborts the context when one exists.
 * State that doTask writes (configuration, backupContext, backupCalculator, backupTaskResults and
 * the date and duration fields) is read by getTaskProgress and getTaskResultOnSuccess.
 * getTaskProgress checks these fields for null, so it gives partial data before they are set.
 */
package com.jalvelio.agentservice.backup2;

import com.jalvelio.ProgressWithStatus;
import com.jalvelio.agentframework.tasks.AbstractServiceTask;
import com.jalvelio.agentframework.tasks.TaskId;
import com.jalvelio.agentservice.cbt.CbtFeature;
import com.jalvelio.agentservice.settings.ApplicationInfoService;
import com.jalvelio.backup.BackupContext;
import com.jalvelio.backup.BackupContextFactory;
import com.jalvelio.backup.BackupDate;
import com.jalvelio.backup.BackupInfo;
import com.jalvelio.backup.BackupSelectionProgress;
import com.jalvelio.backup.BackupSummary;
import com.jalvelio.backup.BaseBackupInfo;
import com.jalvelio.backup.CombinedIndexCustomizer;
import com.jalvelio.backup.MountPointBackupMountOutputControlFactory;
import com.jalvelio.backup.MountPointBackupOutputFactory;
import com.jalvelio.backup.calculator.BackupCalculatorExecutor;
import com.jalvelio.backup.estimation.BackupEntryScanSettings;
import com.jalvelio.backup.layout.LayoutDetailEditor;
import com.jalvelio.backup.localcopy.LocalCopyBackupFactory;
import com.jalvelio.backup.online.NetworkUtilisation;
import com.jalvelio.backup.online.OnlineBackupContext;
import com.jalvelio.backup.statistics.BackupExecutionProgress;
import com.jalvelio.backup.statistics.BackupExecutionResult;
import com.jalvelio.backup.statistics.BackupResult;
import com.jalvelio.backup.statistics.BackupSelectionResult;
import com.jalvelio.backup.tracking.FeatureStatsAccumulatorService;
import com.jalvelio.backupset.BackupSetInfo;
import com.jalvelio.check.Check;
import com.jalvelio.check.CheckCyclicSelections;
import com.jalvelio.check.CheckFreeSpace;
import com.jalvelio.check.VolumeCheck;
import com.jalvelio.check.VolumeChecks;
import com.jalvelio.cloud.Account;
import com.jalvelio.cloud.AccountCredentials;
import com.jalvelio.cloud.BackupAnalysis;
import com.jalvelio.cloud.BackupSession;
import com.jalvelio.cloud.ConnectionContext;
import com.jalvelio.cloud.RetryManager;
import com.jalvelio.cloud.RetryStatus;
import com.jalvelio.cloud.StoragePlatformException;
import com.jalvelio.common.AbortionToken;
import com.jalvelio.common.CalculationExecutionException;
import com.jalvelio.common.CancellationSource;
import com.jalvelio.common.CancellationToken;
import com.jalvelio.common.FileRedirectTracker;
import com.jalvelio.common.IndexCustomizer;
import com.jalvelio.common.SelectionModelCustomizer;
import com.jalvelio.common.SettingsKeyCache;
import com.jalvelio.common.StatusLevel;
import com.jalvelio.common.StatusText;
import com.jalvelio.common.StringResource;
import com.jalvelio.common.TimeoutTimer;
import com.jalvelio.common.feature.FeatureType;
import com.jalvelio.common.feature.IdentifiableFeature;
import com.jalvelio.common.file.FileService;
import com.jalvelio.common.format.ByteSizeFormatter;
import com.jalvelio.common.issue.Issue;
import com.jalvelio.common.issue.IssueCollector;
import com.jalvelio.common.issue.IssueSummary;
import com.jalvelio.common.thread.NamedThreadScope;
import com.jalvelio.common.TreePath;
import com.jalvelio.common.TreePathFactory;
import com.jalvelio.disk.BackupOutput;
import com.jalvelio.disk.HardLinkSupport;
import com.jalvelio.disk.NetworkConnectionManager;
import com.jalvelio.disk.StorageSystem;
import com.jalvelio.disk.TreeWalkerFactory;
import com.jalvelio.dto.tasks.BackupMountProgress;
import com.jalvelio.dto.tasks.BackupMountSuccess;
import com.jalvelio.dto.tasks.BackupProgress;
import com.jalvelio.dto.tasks.BackupSuccess;
import com.jalvelio.dto.tasks.IssueBackupMount;
import com.jalvelio.dto.tasks.TaskProgressStage;
import com.jalvelio.dto.tasks.TaskProgressStageInfo;
import com.jalvelio.dto.tasks.TaskStatusValue;
import com.jalvelio.dto.tasks.TaskSuccessResult;
import com.jalvelio.dto.throttle.Throttle;
import com.jalvelio.dto.throttle.ThrottleMode;
import com.jalvelio.dump.Dump;
import com.jalvelio.dump.DumpService;
import com.jalvelio.event.win32.WindowsEventLogCapture;
import com.jalvelio.event.win32.WindowsEventLogCaptureSupplier;
import com.jalvelio.layout.Layout;
import com.jalvelio.layout.LayoutDetail;
import com.jalvelio.layout.MountEntry;
import com.jalvelio.layout.MountTable;
import com.jalvelio.layout.MountType;
import com.jalvelio.layout.OsDetailSupplier;
import com.jalvelio.scan.MountInput;
import com.jalvelio.security.EncryptionService;
import com.jalvelio.security.SecureKey;
import com.jalvelio.security.SecurityService;
import com.jalvelio.security.SecurityServiceProvider;
import com.jalvelio.security.SettingsKeyFactory;
import com.jalvelio.selection.SelectionModel;
import com.jalvelio.agentservice.TaskProgressHelper;
import com.jalvelio.service.account.BackupAccountResolver;
import com.jalvelio.service.backup.BackupConnectionParameters;
import com.jalvelio.service.backup.BackupInvocationType;
import com.jalvelio.service.backup.BackupPreFlightChecks;
import com.jalvelio.service.backup.PublishNextBackupTimeEvent;
import com.jalvelio.service.config.VssErrorCheckingService;
import com.jalvelio.service.instantdata.services.InstantDataServiceInfo;
import com.jalvelio.service.tasks.TaskInfoLogger;
import com.jalvelio.service.tasks.TaskLogConfiguration;
import com.jalvelio.service.tasks.TaskTimeResolutionControl;
import com.jalvelio.settings.SettingStore;
import com.jalvelio.vss.GeneralVssException;
import com.google.common.base.Function;
import com.google.common.base.Functions;
import com.google.common.base.Throwables;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.ImmutableSortedSet;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Ordering;
import com.google.common.eventbus.EventBus;
import com.google.common.primitives.Bytes;
import com.talrotro.telemetry.TelemetryOperations;
import com.talrotro.telemetry.TelemetrySessionProvider;

import jakarta.annotation.Nullable;

import java.io.File;
import java.io.IOException;
import java.net.SocketException;
import java.text.MessageFormat;
import java.time.Instant;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.OptionalLong;
import java.util.UUID;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Task id 1 and its description tie this class to the task framework; errorCode, inherited from
 * the base task, holds one of the codes below or ERROR_ALL_OK when doTask returns.
 */
@TaskId(value = 1, description = "BACKUP_TASK")
public class BackupTask extends AbstractServiceTask {

    private static final Logger LOGGER = LoggerFactory.getLogger(BackupTask.class);

    /**
     * Set when cancellationToken recognises the chosen throwable as a cancellation.
     */
    private static final int ERROR_BACKUP_CANCELLED = 21;
    /**
     * Set for any other failure. Two later checks can replace it: a GeneralVssException sets
     * ERROR_VSS_FAILED instead, and a BackupLiftoffException root cause overwrites either code
     * with ERROR_BACKUP_SKIPPED.
     */
    private static final int ERROR_BACKUP_FAILED = 22;
    /**
     * Chosen when the caught exception itself, not its root cause, is a GeneralVssException.
     */
    public static final int ERROR_VSS_FAILED = 23;
    /**
     * Set last in the failure path, so it replaces ERROR_VSS_FAILED or ERROR_BACKUP_FAILED written
     * just before it.
     */
    public static final int ERROR_BACKUP_SKIPPED = 24;

    private final TreeWalkerFactory treeWalkerFactory;
    private final StringResource strRes;
    private final SettingStore settingStore;
	private final TaskLogConfiguration taskLogConfiguration;

	private final CancellationToken cancellationToken;
    private final ConnectionContext connectionContext;
    private final SecurityServiceProvider securityServiceProvider;
    private final BackupTaskConfigurationProvider configurationProvider;
    /**
     * Null unless a snapshot is being backed up. When set, the layout feature is SNAPSHOT whatever
     * the staged setting, and the path is passed to the calculator and echoed in progress and
     * success results.
     */
    private final String snapshotPath;
    /**
     * Written into the layout and handed to both the main and local-copy mount point output
     * factories, together with backupSetInfoList.
     */
    private final UUID backupSetId;
    private final ImmutableList<BackupSetInfo> backupSetInfoList;
    private final BackupInvocationType invocationType;
	/**
	 * Shared by both RetryManagers and the progress helper, so a retry inside the backup context
	 * shows up as isRetrying in getTaskProgress.
	 */
	private final RetryStatus retryStatus;
    private final StatusText statusText;
    private final IssueCollector issueCollector;
    private final BackupAccountResolver backupAccountResolver;
    private final TaskTimeResolutionControl taskTimeResolutionControl;
    private final BackupTaskMessengerFactory backupTaskMessengerFactory;
    private final BackupResultsLogger resultsLogger;
	private final TaskProgressHelper statusHelper;
	private final SettingsKeyFactory settingsKeyFactory;
    private final FileService fileService;
	private final TaskProgressStageInfo taskProgressStageInfo;
	private final HardLinkSupport hardLinkSupport;
	private final BackupEntryScanSettings backupEntryScanSettings;
	private final ApplicationInfoService applicationInfoService;
	/**
	 * Null for an ordinary backup. When present, it supplies the backup date and the path
	 * redirection function passed to the calculator.
	 */
	private final BackupImportParameters importParameters;
	private final BackupPreFlightChecks backupPreflightChecks;
	private final TaskInfoLogger taskInfoLogger;
	private final CbtFeature cbtFeature;
    private final InstantDataServiceInfo instantDataServiceInfo;
	private final WindowsEventLogCaptureSupplier windowsEventLogCaptureSupplier;
	private final VssErrorCheckingService vssErrorCheckingService;
	private final OsDetailSupplier osDetailSupplier;
	private final EventBus eventBus;

	/**
	 * Assigned just before calculate() runs and set back to null in doTask's outer finally. While
	 * it is null, getTaskProgress returns no per-mount data.
	 */
	private BackupCalculatorExecutor backupCalculator;
	/**
	 * Calculator results per stage, each list sorted by mount point. The field stays null until
	 * calculation finishes; updateMountTable needs entries for PROCESSING and FINALIZATION, and
	 * getTaskResultOnSuccess reads every stage.
	 */
	private Map<TaskProgressStage, List<BackupResult>> backupTaskResults;
    /**
     * Wall-clock start time for a backup, or the import's backup date for an import. It is used
     * for the thread name, log attach key, started time and telemetry text, and divided by 1000
     * for the seconds-based dates.
     */
    private long backupDateInMillis;
    /**
     * Stays 0 until doTask finishes the success, cancel or fail path. While it is 0,
     * getTaskProgress computes the elapsed time live.
     */
    private long backupDurationInMillis;
    /**
     * Null until the context factory returns. The catch block and getOnlineBackupSession check for
     * null before using it.
     */
    private BackupContext backupContext;
    /**
     * Null until configurationProvider.configure returns. getTaskProgress and
     * getOnlineBackupSession skip configuration-based data while it is null.
     */
    private BackupTaskConfiguration configuration;
    /**
     * One-way flag: checkIssuesFound only ever sets it to true, so once a mount or the issue
     * collector shows a problem it stays true.
     */
    private boolean issuesFound = false;

    /**
     * Stores the collaborators and builds two helpers. The results logger and the progress helper
     * both use the strRes, retryStatus and statusText that the task itself updates, so they all
     * read the same status state.
     */
    BackupTask(TelemetrySessionProvider telemetrySessionProvider, TreeWalkerFactory treeWalkerFactory, StringResource strRes,
			   TaskLogConfiguration taskLogConfiguration, CancellationToken cancellationToken, SettingStore settingStore,
			   ConnectionContext connectionContext, SecurityServiceProvider securityServiceProvider,
			   BackupTaskConfigurationProvider configurationProvider, @Nullable String snapshotPath,
			   UUID backupSetId, ImmutableList<BackupSetInfo> backupSetInfoList, BackupInvocationType invocationType,
			   RetryStatus retryStatus, BackupAccountResolver backupAccountResolver,
			   TaskTimeResolutionControl taskTimeResolutionControl,
			   BackupTaskMessengerFactory backupTaskMessengerFactory,
			   SettingsKeyFactory settingsKeyFactory, StatusText statusText, IssueCollector issueCollector, FileService fileService,
			   TaskProgressStageInfo taskProgressStageInfo, HardLinkSupport hardLinkSupport,
			   BackupEntryScanSettings backupEntryScanSettings, ApplicationInfoService applicationInfoService,
			   BackupImportParameters importParameters, BackupPreFlightChecks backupPreflightChecks,
			   TaskInfoLogger taskInfoLogger, CbtFeature cbtFeature,
			   InstantDataServiceInfo instantDataServiceInfo,
			   WindowsEventLogCaptureSupplier windowsEventLogCaptureSupplier,
			   VssErrorCheckingService vssErrorCheckingService, OsDetailSupplier osDetailSupplier,
			   EventBus eventBus) {
		// The memory log is passed as a method reference, and the telemetry session is taken from
		// the provider once here. Every telemetrySession use in this class relies on that one
		// session.
		super(taskLogConfiguration::getMemoryLog, telemetrySessionProvider.get());
        this.treeWalkerFactory = treeWalkerFactory;
        this.strRes = strRes;
		this.taskLogConfiguration = taskLogConfiguration;
		this.cancellationToken = cancellationToken;
		this.settingStore = settingStore;
        this.connectionContext = connectionContext;
        this.securityServiceProvider = securityServiceProvider;
		this.configurationProvider = configurationProvider;
		this.snapshotPath = snapshotPath;
        this.backupSetId = backupSetId;
        this.backupSetInfoList = backupSetInfoList;
        this.invocationType = invocationType;
		this.retryStatus = retryStatus;
        this.backupAccountResolver = backupAccountResolver;
        this.taskTimeResolutionControl = taskTimeResolutionControl;
        this.backupTaskMessengerFactory = backupTaskMessengerFactory;

        resultsLogger = new BackupResultsLogger(strRes);
        this.statusText = statusText;
		this.settingsKeyFactory = settingsKeyFactory;
        this.fileService = fileService;
		this.taskProgressStageInfo = taskProgressStageInfo;
		this.hardLinkSupport = hardLinkSupport;
		this.backupEntryScanSettings = backupEntryScanSettings;
		this.applicationInfoService = applicationInfoService;
		this.backupPreflightChecks = backupPreflightChecks;
		this.taskInfoLogger = taskInfoLogger;
		this.cbtFeature = cbtFeature;
        this.instantDataServiceInfo = instantDataServiceInfo;
        this.windowsEventLogCaptureSupplier = windowsEventLogCaptureSupplier;
        this.vssErrorCheckingService = vssErrorCheckingService;
		this.osDetailSupplier = osDetailSupplier;
		this.eventBus = eventBus;

		// Reads the same retryStatus and statusText that doTask and the RetryManagers write, so
		// getTaskProgress reports their current values.
		statusHelper = new TaskProgressHelper(strRes, retryStatus, statusText);

        this.issueCollector = issueCollector;
		this.importParameters = importParameters;
    }

    /**
     * Import mode is switched on only by the presence of importParameters; no separate flag
     * exists.
     */
    private boolean isImportTask() {
        return null != importParameters;
    }

    @Override
    public boolean cancelTask(CancellationSource source) {
        transactionState = 1;
        cancellationToken.cancel(source);
        return false;
    }

    /**
     * Runs the whole backup on the calling thread. Only the catch block sets a non-OK error code,
     * and every exception from the backup is handled there and not rethrown.
     */
    @Override
    public void doTask() {
        // Called before the start time is read, so any wait it imposes is not counted in the
        // duration.
        taskTimeResolutionControl.ensureTaskResolutionIsMet();

        long backupStartInMillis = System.currentTimeMillis();
        // For an import, the backup date comes from the import parameters, while
        // backupStartInMillis still marks real time. Duration is always measured from
        // backupStartInMillis.
        backupDateInMillis = isImportTask() ? importParameters.getBackupDate().toEpochMilli() : backupStartInMillis;

        // The same key is used for both arguments of the SettingsKeyCache given to the messenger.
        String settingsKey = settingsKeyFactory.getKey();
		taskProgressStageInfo.setStage(TaskProgressStage.PREPARING);
		taskProgressStageInfo.setStartedTime(backupDateInMillis);

        // Resources close in reverse order: event log capture, then messenger, then the
        // thread-name scope. The outer finally runs after all three have closed.
        try (NamedThreadScope ignored = new NamedThreadScope("Backup " + backupDateInMillis);
             BackupTaskMessenger backupTaskMessenger = backupTaskMessengerFactory.create(
                     invocationType,
                     backupDateInMillis,
                     statusText,
                     issueCollector,
                     new SettingsKeyCache(settingsKey, settingsKey));
             WindowsEventLogCapture windowsEventLogCapture = windowsEventLogCaptureSupplier.create()
        ) {
            // Closes the task log configuration when this block ends, so the catch block below
            // still logs into the attached task log.
            try (TaskLogConfiguration logConfiguration = taskLogConfiguration) {
                // The same analysis object is filled during configuration and submitted once, on
                // the success, cancel or fail path.
                BackupAnalysis analysis = new BackupAnalysis();

                try {
                    // Integer division truncates, so 12345678999 ms gives 12345678 s. This value
                    // feeds BackupDate, the layout and the mount point output factories.
                    long backupDateInSeconds = backupDateInMillis / 1000;

                    // Attaches the task log under the backup date. A failed attach does not stop
                    // the backup; it is recorded as an error issue a few lines below.
                    logConfiguration.attach(backupDateInMillis);

                    taskInfoLogger.logHeaderInfo(LOGGER);
                    LOGGER.info(MessageFormat.format(strRes.getString(invocationType.getMessageKey()), new Date(backupDateInMillis)));

                    // Issues collected before the log was attached are copied into this task's
                    // log, so it contains them from the start.
                    issueCollector.getIssues().forEach(issue -> issue.logIssue(strRes, LOGGER));

                    if (!logConfiguration.isAttached()) {
                        issueCollector.handle(Issue.error("logging.0.error", "Backup" ));
                    }

                    taskProgressStageInfo.setStage(TaskProgressStage.PREPARING);
                    statusText.set(StatusLevel.INFO, strRes.getString("ui.backupprogressui.starting.backup"));

                    // Any BackupLiftoffException that reaches the catch block as the chosen
                    // throwable ends the task as skipped, not failed.
                    backupPreflightChecks.check(invocationType, settingStore);

					BackupAccountResolver.Result accountResult = backupAccountResolver.resolve();
					Account account = accountResult.getAccount();
					AccountCredentials credentials = accountResult.getCredentials();
                    // Everything below reads settings through this configuration, so it must be
                    // built before any other backup work starts. The CBT feature is handed the
                    // configuration right after.
                    configuration = configurationProvider.configure(
                            account,
                            issueCollector,
                            cancellationToken,
                            connectionContext,
                            analysis,
                            isImportTask(), telemetrySession);
                    logCbtFeature(cbtFeature.setConfiguration(configuration));

					//Configure the rehydrationService for Backup Task
                    Map<String,String> params = new HashMap<>(configuration.getRehydrationServiceBackupInstaller().install(
						credentials, accountResult.getStoragePlatform().getMainAccountServerHost(),
						accountResult.getStorageServer(), Instant.ofEpochMilli(backupDateInMillis), statusText ));

                    if (configuration.isStagedBackup()) {
                        LOGGER.info(strRes.getString("ui.backup.staged.mode"));
                    }

                    // The connection manager stays open until the session has ended, so it covers
                    // payload, dump and local copy connections.
                    try (NetworkConnectionManager networkConnectionManager =
                                 configuration.getNetworkConnectionManagerFactoryForBackupTask().create()) {
                        BackupDate backupDate = new BackupDate(backupDateInSeconds);

                        // The connection is made only when the location factory returns a payload
                        // directory for this account and date.
                        configuration.getBackupLocationFactory()
                                .getPayloadDirectoryPath(credentials.getAccountId(), backupDate)
                                .ifPresent(channel -> networkConnectionManager.connect(channel.getLocation()));

                        BackupContextFactory backupContextFactory = configuration.getBackupContextFactory();
                        StorageSystem storageSystem = configuration.getStorageSystem();
						// Asks the backup history for the output of this new backup; issues found
						// along the way go to the shared collector.
						BackupOutput backupOutput = configuration.getBackupHistory().nextBackup(
								credentials.getAccountId(), backupDate, configuration.getBackupLocationFactory(),
								issueCollector);

						// Both RetryManagers share this cancellation check, the configured retry
						// count and delay, and retryStatus.
						RetryManager.CancellationCheck cancellationCheck = RetryManager.CancellationCheck
								.throwBackupPayloadCancelledExceptionIfCancelled(strRes, cancellationToken);
						backupContext = backupContextFactory.createContext(
								accountResult.getStoragePlatform(), accountResult.getStorageServer(), credentials,
								backupDateInSeconds, cancellationToken,
								new RetryManager(cancellationCheck, configuration.getMaximumRetryCount(),
										configuration.getRetryDelayInMillis(), retryStatus),
								new RetryManager(cancellationCheck, configuration.getMaximumRetryCount(),
										configuration.getRetryDelayInMillis(), retryStatus),
								backupOutput);

                        // Posted before the session begins, so the next-backup time is published
                        // even if the backup later fails.
                        eventBus.post(new PublishNextBackupTimeEvent());

                        // Must come before createTransportKey and open. On success endSession
                        // closes the session; on failure the catch block calls abort instead.
                        backupContext.beginSession();

						// The random backup key outlives the security service that created it,
						// which is closed straight away. The key encrypts the mount table and is
						// passed to the output factories.
						SecureKey backupKey;
						try (SecurityService securityService = securityServiceProvider.create()) {
							backupKey = securityService.createRandomKey();
						}
						SecureKey transportKey = backupContext.createTransportKey();

                        // Each selection model gets two checks, cyclic selections and then free
                        // space. The function is handed to the calculator, which applies it.
                        Function<SelectionModel, VolumeCheck> volumeChecksFunction =
								selectionModel -> new VolumeChecks(
										selectionModel,
										new Check[]{
                                				new CheckCyclicSelections(),
												new CheckFreeSpace(fileService, settingStore)
										});

                        // Holds the dumps that have run so far; the finally below closes each one
                        // after calculation, whether it succeeded or not.
                        List<Dump> dumps = Lists.newArrayList();
						List<MountPointBackupOutputFactory> copyFactories = Lists.newArrayList();
						FeatureStatsAccumulatorService featureStatsAccumulator =
								configuration.getFeatureStatsAccumulatorService();
                        Layout backupLayout;

                        try {
							// An empty result means no base backup was found. The full-backup flag
							// is passed through so the finder can apply it, and the search has no
							// timeout.
							Optional<BackupInfo> lastBackupOptional = configuration.getPreviousBackupFinderService()
									.findBaseBackup(credentials, backupContext, configuration.getBackupFinder(),
											configuration.getBackupLocationFactory(),
											configuration.getBackupDownloadService(), settingStore,
											statusText, getTotalProgress(), configuration.isFullBackup(),
											TimeoutTimer.DISABLED, telemetrySession);
                            // This local store, taken from the configuration, hides the field.
                            // Dumps and the success-path VSS check use it, while the catch block
                            // and telemetry use this.settingStore.
                            SettingStore settingStore = configuration.getSettingStore();
                            // Dump services run one after another in configuration order. Their
                            // dumps are added to the list only after the stream has run every
                            // service.
                            dumps.addAll(configuration.getDumpServices().stream().map(dumpService ->
                                    executeDump(backupDateInSeconds, configuration, storageSystem, lastBackupOptional,
                                            settingStore, dumpService, params, configuration.getFileRedirectTracker())
                            ).toList());

                            try (EncryptionService encryptionService = securityServiceProvider.create()) {
								// The user key is parsed from the account's encryption key string.
								SecureKey userKey = SecureKey.fromString(credentials.getEncryptionKey());
								// The key table is built from backupKey and the user and transport
								// keys, in that order, and is stored in the layout.
								byte[] backupKeyTable = encryptionService.encryptKeyTable(
										backupKey, ImmutableList.of(userKey, transportKey));
								TreePathFactory treePathFactory = storageSystem.getTreePathFactory();
								// SNAPSHOT takes priority over STAGE, which takes priority over
								// STREAM. For example, a staged backup with a snapshot path is
								// recorded as SNAPSHOT.
								FeatureType layoutFeatureType = snapshotPath != null
										? FeatureType.SNAPSHOT :
										configuration.isStagedBackup() ? FeatureType.STAGE : FeatureType.STREAM;
								// Only features that implement IdentifiableFeature are kept, keyed
								// by id. Two features with the same id make Collectors.toMap throw
								// IllegalStateException.
								final Map<Integer, String> features = configuration.getFeatures().stream()
										.filter(IdentifiableFeature.class::isInstance)
										.map(IdentifiableFeature.class::cast)
										.collect(Collectors.toMap(IdentifiableFeature::getId,
												IdentifiableFeature::getInternalName));
                                // The layout feature type is added last, so it overwrites any
                                // configured feature with the same id.
                                features.put(layoutFeatureType.getId(), layoutFeatureType.getName());
								// Instant-data info is merged into the installer parameters, and
								// the layout detail records both sets.
								params.putAll(instantDataServiceInfo.getInfo(accountResult));
								LayoutDetail layoutDetail = new LayoutDetail(features, params, osDetailSupplier.get());
								// Case sensitivity comes from the storage system's tree path
								// factory, so restores can interpret the stored paths.
								backupLayout = new Layout(credentials.getAccountId(), backupDateInSeconds,
										backupSetId, treePathFactory.isCaseSensitive(),
										layoutDetail, backupKeyTable, new byte[0]);
                                // Opens the context with the layout before any mount output is
                                // created; the mount table and final detail are added to this
                                // layout in done.
                                backupContext.open(backupLayout);
                            }

                            // These are lazy Guava views over dumps. Each iteration calls the dump
                            // getters again, so the views follow later changes to the list.
                            Iterable<SelectionModelCustomizer> fileSelectionModelCustomizers =
                                    getFileSelectionModelCustomizers(dumps);
							Iterable<SelectionModelCustomizer> offlineSelectionModelCustomizers =
									getOfflineSelectionModelCustomizers(dumps);
							Iterable<IndexCustomizer> indexCustomizers = getIndexCustomizers(dumps);
							// This main output factory writes each mount into the backup context
							// with the backup key and small-file threshold.
							MountPointBackupOutputFactory mountPointBackupOutputFactory =
									backupContext.createMountPointBackupOutputFactory(
										credentials.getAccountId(), backupKey,
										storageSystem.getTreePathFactory().isCaseSensitive(), backupDateInSeconds,
										configuration.getSmallFileThreshold(), backupSetId, backupSetInfoList);
							// The customizers must be on the configuration before
							// createBackupCalculator runs.
							configuration.setFileSelectionModelCustomizers(fileSelectionModelCustomizers);
							configuration.setOfflineSelectionModelCustomizers(offlineSelectionModelCustomizers);

							LocalCopyBackupFactory localCopyBackupFactory = configuration.getLocalCopyBackupContext();

							// The method reference casts the manager before ifPresent is
							// evaluated. The manager must therefore also implement
							// MountInput.ConnectionManager, even when no local copy path is
							// configured.
							localCopyBackupFactory.getLocalCopyPath()
									.ifPresent(((MountInput.ConnectionManager) networkConnectionManager)::connect);

							// Uses the previous backup's date when a base backup was found;
							// otherwise an empty date is passed.
							BaseBackupInfo copyBaseInfo = localCopyBackupFactory
									.getBaseBackupInfo(credentials.getAccountId(),
											backupDate, lastBackupDateInSeconds(lastBackupOptional));

							// A copy factory is added only when the local copy backup supplies
							// one. Each factory added here receives the final layout after the
							// main context is done.
							localCopyBackupFactory
									.getMountPointBackupOutputFactory(credentials.getAccountId(),
													backupKey, storageSystem.getTreePathFactory().isCaseSensitive(),
													backupDateInSeconds, backupSetId, backupSetInfoList, storageSystem)
											.ifPresent(copyFactories::add);

                            // The field is set before calculate() runs, so getTaskProgress can
                            // report per-mount progress during the calculation. Ordinary backups
                            // use the identity redirection; imports use the import's function.
                            backupCalculator = configuration.createBackupCalculator(
									telemetrySession,
									issueCollector,
									storageSystem,
                                    volumeChecksFunction,
                                    new MountPointBackupMountOutputControlFactory(
                                            mountPointBackupOutputFactory, copyFactories),
                                    lastBackupOptional,
                                    securityServiceProvider,
                                    backupContext,
                                    cancellationToken,
                                    new CombinedIndexCustomizer(ImmutableList.copyOf(indexCustomizers)),
                                    networkConnectionManager,
                                    taskProgressStageInfo,
                                    snapshotPath,
                                    copyBaseInfo,
                                    statusText,
                                    hardLinkSupport,
                                    backupEntryScanSettings,
                                    isImportTask() ? importParameters.getRedirectionFunction() : Functions.identity(),
                                    treeWalkerFactory,
                                    backupDate);
                            // Blocks until every stage has been calculated and returns the result
                            // lists per stage.
                            Map<TaskProgressStage, List<BackupResult>> calculatedResults = backupCalculator.calculate();
							Ordering<BackupResult> mountPathOrdering = Ordering.from(Comparator.comparing(BackupResult::getMountPoint));

							// Each list is sorted in place by mount point before the field is
							// assigned, so readers of backupTaskResults only ever see sorted
							// lists.
							calculatedResults.forEach((k, e) -> e.sort(mountPathOrdering));
							backupTaskResults = calculatedResults;

							// On success the VSS check asks the configuration whether VSS is
							// enabled; on a VSS failure the catch block forces the check on.
							vssErrorCheckingService
									.check(settingStore,
                                            () -> configuration.isVssEnabled(),
                                            windowsEventLogCapture,
											LOGGER,
											issueCollector);
                        } finally {
                            // Reversing the list also reverses the order of the lazy customizer
                            // views built from it.
                            Collections.reverse(dumps); // shutdown in reverse order
                            for (Dump dump : dumps) {
                                // A dump's closing status, when it has one, is shown before the
                                // dump is closed.
                                dump.closeStatus(strRes).ifPresent(s ->statusText.set(StatusLevel.INFO, s));
                                dump.close();
                                LOGGER.debug(strRes.format("ui.process.status.complete.0", "Dump cleanup"));
                            }
                        }

						try (EncryptionService encryptionService = securityServiceProvider.create()) {
							// Mount entries are ordered by path; entries whose paths compare equal
							// are kept only once.
							ImmutableSet.Builder<MountEntry> builder = ImmutableSortedSet.orderedBy(
									Comparator.comparing(MountEntry::getPath));

							// Only the PROCESSING and FINALIZATION results go into the mount
							// table; both stages must have a list or get() returns null and
							// throws.
							updateMountTable(builder, List.of(TaskProgressStage.PROCESSING, TaskProgressStage.FINALIZATION));

							ImmutableList<MountEntry> mounts = builder.build().asList();

							// Throws when no entry has a non-META type. With only two META entries
							// the backup fails as empty; one entry of any other type lets it
							// continue.
							if (mounts.stream().noneMatch(m -> m.getType() != MountType.META)) {
								throw new EmptyBackupException(strRes);
							}

							// Buffers for AES-GCM: a 12-byte nonce, which nextIvGCM fills, and a
							// 16-byte tag, which encryptGCM fills.
							byte[] mountTableIv = new byte[12];
							encryptionService.nextIvGCM(mountTableIv);
							byte[] mountTableTag = new byte[16];
							byte[] mountTable = MountTable.toByteArray(mounts);

							// Encrypts in place: the input and output are the same array at offset
							// 0, so mountTable holds ciphertext afterwards.
							encryptionService.encryptGCM(backupKey, mountTableIv, mountTableTag, mountTable, 0,
									mountTable.length, mountTable, 0);

							// Backup statistics are added to the detail first, then feature
							// selection statistics are added on top of that result.
							LayoutDetailEditor layoutDetailEditor = new LayoutDetailEditor();
							LayoutDetail backupStatsLayoutDetail =
									layoutDetailEditor.addBackupStatsToDetail(backupLayout.getDetail(), mounts,
											backupTaskResults);
							featureStatsAccumulator.log();
							LayoutDetail finalLayoutDetail =
									layoutDetailEditor.addFeatureSelectionStatsToDetail(
											backupStatsLayoutDetail, featureStatsAccumulator);
							// The stored mount table is nonce, then tag, then ciphertext; a
							// 500-byte table is stored as 528 bytes.
							Layout layout = backupLayout
									.mountTable(Bytes.concat(mountTableIv, mountTableTag, mountTable))
									.detail(finalLayoutDetail);
							// The main context is completed before any local copy factory gets the
							// same final layout.
							backupContext.done(layout);
							for (MountPointBackupOutputFactory copyFactory : copyFactories) {
								copyFactory.done(layout);
							}
						}

                        // Ends the session only on the success path, after done and every copy
                        // factory have finished.
                        backupContext.endSession();

                        // Measured from backupStartInMillis, not from the backup date, so an
                        // import's duration is real time.
                        backupDurationInMillis = System.currentTimeMillis() - backupStartInMillis;
						long elapsedTimeInSeconds = backupDurationInMillis / 1000;
						IssueSummary issueSummary = IssueSummary.summarize(issueCollector.getIssues());

						statusText.set(StatusLevel.INFO, strRes.getString("ui.backupprogressui.generating.summary"));

						// The summary from logResults is used three times: for the analysis, for
						// telemetry and for the messenger's warning and error flags.
						BackupSummary summary = resultsLogger
								.logResults(backupTaskResults, elapsedTimeInSeconds, issueSummary,
										configuration.getStagedBackupLoggerFactory());

                        // Set before the analysis is submitted; if submitting throws, the catch
                        // block overwrites it with a failure code.
                        errorCode.set(ERROR_ALL_OK);

                        statusText.set(StatusLevel.INFO, strRes.getString("ui.backupprogressui.submit.analysis"));
                        backupContext.submitSuccessfulBackupAnalysis(
								analysis, elapsedTimeInSeconds, summary, issueCollector.getIssues());
						trackAnalysisTelemetry(
								BackupFinishedState.SUCCESS, analysis.getMessage(), Optional.of(summary),
								applicationInfoService, this.settingStore);
                        logEvent(backupTaskMessenger, issueSummary, summary);
                    }
                } catch (Exception e) {
					// Picks the throwable to report, in this order: the abortion reason if the
					// context was aborted, then the root cause of a CalculationExecutionException,
					// then a root cause that is a SocketException, and otherwise the caught
					// exception. An IOException that wraps a SocketException is therefore reported
					// as the SocketException.
					AbortionToken abortionToken = null;

					if (backupContext != null) {
						abortionToken = backupContext.getAbortionToken();
					}
					Throwable currentThrowable = abortionToken != null && abortionToken.isAborted()
							? abortionToken.getReason() :
							e instanceof CalculationExecutionException ? Throwables.getRootCause(e) :
							Throwables.getRootCause(e) instanceof SocketException ? Throwables.getRootCause(e) : e;

					// Cancellation is recognised from the chosen throwable; interrupted I/O, such as
					// a read timeout, only when a cancel was requested.
					if (cancellationToken.isCancellation(currentThrowable)) {
						// The source recorded when the cancel was requested is logged and sent
						// with the interrupted analysis.
						String cancellationSource = cancellationToken.getSource().toValue();
						LOGGER.error(strRes.format("backup.cancelled.by", cancellationSource),
								currentThrowable);

						// When the failure came before the context existed, for example during
						// configure, nothing is aborted and no analysis is submitted.
						if (backupContext != null) {
							backupContextAbort(backupContext, currentThrowable);
							// Elapsed time in the cancel and failure paths is measured from
							// backupStartInMillis.
							backupDurationInMillis = System.currentTimeMillis() - backupStartInMillis;
							long elapsedTimeInSeconds = backupDurationInMillis / 1000;

							backupContext.submitInterruptedBackupAnalysis(
									analysis, elapsedTimeInSeconds, cancellationSource);
							trackAnalysisTelemetry(
									BackupFinishedState.CANCELLED, analysis.getMessage(), Optional.empty(),
									applicationInfoService, this.settingStore);
						}
						// Set even when no context existed, after the analysis and telemetry if
						// there were any.
						errorCode.set(ERROR_BACKUP_CANCELLED);
						getTotalProgress().setMessage(currentThrowable.getMessage());
						// Tells the messenger about the cancel together with its source.
						backupTaskMessenger.cancelled(cancellationToken.getSource());
					} else {
						// Tests the caught exception itself, so a GeneralVssException picks the
						// VSS code and forces the VSS event check to run.
						if (e instanceof GeneralVssException) {
							errorCode.set(ERROR_VSS_FAILED);
							vssErrorCheckingService
									.check(this.settingStore, () -> true, windowsEventLogCapture, LOGGER, issueCollector
									);
						} else {
							errorCode.set(ERROR_BACKUP_FAILED);
						}

						// A skipped backup logs, sets ERROR_BACKUP_SKIPPED and notifies the
						// messenger; it does not abort the context or submit an analysis.
						if (currentThrowable instanceof BackupPreFlightChecks.BackupLiftoffException) {
							LOGGER.error(strRes.format("backup.skipped.msg", currentThrowable.getMessage()), currentThrowable);
							errorCode.set(ERROR_BACKUP_SKIPPED);
							backupTaskMessenger.skipped();
						} else {
							// Picks a message key with or without the throwable's message, since
							// that message may be null.
							if (currentThrowable.getMessage() != null) {
								LOGGER.error(strRes.format("backup.failed.msg", currentThrowable.getMessage()), currentThrowable);
							} else {
								LOGGER.error(strRes.format("backup.failed"), currentThrowable);
							}

							// A failed analysis is submitted only when a context exists, after the
							// context has been aborted.
							if (backupContext != null) {
								backupContextAbort(backupContext, currentThrowable);
								backupDurationInMillis = System.currentTimeMillis() - backupStartInMillis;
								long elapsedTimeInSeconds = backupDurationInMillis / 1000;

								backupContext.submitFailedBackupAnalysis(
										analysis, elapsedTimeInSeconds, currentThrowable.getMessage());
								trackAnalysisTelemetry(
										BackupFinishedState.FAILED, analysis.getMessage(), Optional.empty(),
										applicationInfoService, this.settingStore);
							}
							// The throwable's message, possibly null, becomes the total progress
							// message shown for the task.
							getTotalProgress().setMessage(currentThrowable.getMessage());
							setFailureStatus();
						}
					}
                }
            }
        } finally {
            // Clears the calculator however doTask ends, so getTaskProgress stops reading its
            // per-mount progress.
            backupCalculator = null;
        }
}

    /**
     * Writes a log line only when CBT is enabled for backups, showing the configured minimum file
     * size formatted by ByteSizeFormatter.
     */
    private void logCbtFeature(CbtFeature.EffectiveConfiguration cbtFeatureConfig) {
        if (cbtFeatureConfig.isEnabledForBackup()) {
            String thresholdSize = new ByteSizeFormatter(false, 2)
                    .format(cbtFeatureConfig.minimumSizeThresholdInBytes());

            LOGGER.info(strRes.format("cbt.enabled.during.backup.for.files.greater.or.equal.to.0", thresholdSize));
        }
    }

	/**
	 * Aggregate mount from result lists.
	 */
	private void updateMountTable(ImmutableSet.Builder<MountEntry> builder, List<TaskProgressStage> stages) {
		stages.forEach(stage -> backupTaskResults.get(stage).forEach(backupResult -> {
			if (!backupResult.isMountRemoved()) {
				createMountEntry(builder, backupResult);
			}
		}));
	}

    /**
     * Replaces the status with the failed text only when its level is INFO, so a warning or error
     * status set earlier stays visible.
     */
    private void setFailureStatus() {
        if (statusText.getLevel() == StatusLevel.INFO) {
            statusText.set(StatusLevel.INFO, strRes.getString("ui.progress.failed"));
        }
    }

	/**
	 * Shows the dump service's status text, runs its dump with the task's cancellation token,
	 * telemetry session and issue collector, and returns the dump for later cleanup.
	 */
	private Dump executeDump(long backupDateInSeconds, BackupTaskConfiguration configuration,
							 StorageSystem storageSystem, Optional<BackupInfo> lastBackupOptional,
							 SettingStore settingStore, DumpService dumpService, Map<String,String> paramsMap,
							 FileRedirectTracker fileRedirectTracker) {
		// start the dump execution
		statusText.set(StatusLevel.INFO, dumpService.status(strRes));
		Dump dump = dumpService.dump(strRes, settingStore, storageSystem,
                cancellationToken, telemetrySession, issueCollector, configuration.getMetaDataItemSet(),
				new BackupDate(backupDateInSeconds), lastBackupOptional,
				paramsMap, fileRedirectTracker);
		LOGGER.debug(strRes.format("ui.process.status.complete.0", "Dump execution"));
		return dump;
	}

	/**
	 * Aborts the context for the cancel and fail paths. An IOException or StoragePlatformException
	 * from abort is added as suppressed to the throwable being reported and logged with it; any
	 * other exception from abort leaves the catch block.
	 */
	private void backupContextAbort(BackupContext backupContext, Throwable currentThrowable) {
		try {
			backupContext.abort();
		} catch (IOException ex) {
			currentThrowable.addSuppressed(ex);
			LOGGER.error(strRes.getString("could.not.delete.backup"), currentThrowable);
		} catch (StoragePlatformException ex) {
			currentThrowable.addSuppressed(ex);
			LOGGER.error(strRes.getString("could.not.delete.backup.on.storageserver"), currentThrowable);
		}
	}

	/**
	 * Each flag is true if either source has a count above zero. For example, summary warnings 0
	 * and issue warnings 1 gives warnings true.
	 */
	private void logEvent(BackupTaskMessenger messenger, IssueSummary issueSummary, BackupSummary summary) {
		boolean warnings = summary.getWarningCount() > 0 || issueSummary.getWarningCount() > 0;
		boolean errors = summary.getErrorCount() > 0 || issueSummary.getErrorAndFatalCount() > 0;
		messenger.completed(warnings, errors);
	}

	/**
	 * A lazy view: each dump's file customizer is fetched when the view is iterated.
	 */
	private Iterable<SelectionModelCustomizer> getFileSelectionModelCustomizers(List<Dump> dumps) {
        return Iterables.transform(dumps, (Dump dump) -> dump.getFileSelectionModelCustomizer());
    }

	/**
	 * A lazy view over the dumps' offline selection customizers, built the same way.
	 */
	private Iterable<SelectionModelCustomizer> getOfflineSelectionModelCustomizers(List<Dump> dumps) {
		return Iterables.transform(dumps, (Dump dump) -> dump.getOfflineSelectionModelCustomizer());
	}

	/**
	 * A lazy view over the dumps' index customizers, combined by doTask into one
	 * CombinedIndexCustomizer.
	 */
	private Iterable<IndexCustomizer> getIndexCustomizers(List<Dump> dumps) {
		return Iterables.transform(dumps, (Dump dump) -> dump.getIndexCustomizer());
	}

	/**
	 * Builds the mount entry with its statistics stored as decimal strings under fixed keys. Error
	 * counts and error size combine selection and execution figures, so a selection item error
	 * count of 2, one added error and no changed errors gives itemErrorCount "3". The result's
	 * mount type must be present, or Optional.get throws NoSuchElementException.
	 */
	private void createMountEntry(ImmutableSet.Builder<MountEntry> builder, BackupResult result) {
		Map<String,String> mountStatistics = new HashMap<>();
		BackupSelectionResult selection = result.getSelection();
		BackupExecutionResult execution = result.getExecution();

		mountStatistics.put("addedItemCount", String.valueOf(execution.getTotalAddedCount()));
		mountStatistics.put("changedItemCount", String.valueOf(execution.getTotalChangedCount()));
		mountStatistics.put("missingItemCount", String.valueOf(selection.getMissingItemCount()));
		mountStatistics.put("unchangedItemCount", String.valueOf(selection.getUnchangedItemCount()));
		mountStatistics.put("removedItemCount", String.valueOf(selection.getRemovedItemCount()));
		mountStatistics.put("addedLinkCount", String.valueOf(selection.getAddedLinkCount()));
		mountStatistics.put("unchangedLinkCount", String.valueOf(selection.getUnchangedLinkCount()));
		mountStatistics.put("removedLinkCount", String.valueOf(selection.getRemovedLinkCount()));
		mountStatistics.put("addedNodeCount", String.valueOf(selection.getAddedNodeCount()));
		mountStatistics.put("unchangedNodeCount", String.valueOf(selection.getUnchangedNodeCount()));
		mountStatistics.put("removedNodeCount", String.valueOf(selection.getRemovedNodeCount()));
		mountStatistics.put("itemErrorCount", String.valueOf(selection.getItemErrorCount()
				+ execution.getAddedItemErrorCount() + execution.getChangedItemErrorCount()));
		mountStatistics.put("linkErrorCount", String.valueOf(selection.getLinkErrorCount()));
		mountStatistics.put("nodeErrorCount", String.valueOf(selection.getNodeErrorCount()));
		mountStatistics.put("totalAddedSentSize", String.valueOf(execution.getTotalAddedSentSize()));
		mountStatistics.put("totalAddedSize", String.valueOf(execution.getTotalAddedSize()));
		mountStatistics.put("totalChangedSentSize", String.valueOf(execution.getTotalChangedSentSize()));
		mountStatistics.put("totalChangedSize", String.valueOf(execution.getTotalChangedSize()));
		mountStatistics.put("totalUnchangedSize", String.valueOf(selection.getTotalUnchangedSize()));
		mountStatistics.put("totalRemovedSize", String.valueOf(selection.getTotalRemovedSize()));
		long totalErrorSize = selection.getTotalErrorSize() + execution.getTotalErrorSize();
		mountStatistics.put("totalErrorSize", String.valueOf(totalErrorSize));
		mountStatistics.put("metaChangedNodeCount", String.valueOf(selection.getMetaChangedNodeCount()));
		mountStatistics.put("metaChangedItemCount", String.valueOf(execution.getTotalMetaChangedCount()));
		mountStatistics.put("metaChangedLinkCount", String.valueOf(selection.getMetaChangedLinkCount()));
		mountStatistics.put("totalMetaChangedSize", String.valueOf(execution.getTotalMetaChangedSize()));
		mountStatistics.put("metaErrorCount", String.valueOf(selection.getMetaErrorCount()
				+ execution.getMetaErrorCount()));
		mountStatistics.put("totalProtectedSize", String.valueOf(execution.getTotalIndexItemSize()));

		builder.add(new MountEntry(
				result.getMountType().get(),
				result.getMountPoint(),
				result.getMountId(),
				mountStatistics
		));
	}

	/**
	 * Builds a fresh progress object on each call. Configuration, online session and calculator
	 * data are added only when they exist, so a call before doTask has set them returns only the
	 * basic fields.
	 */
	@Override
	public TaskStatusValue getTaskProgress() {
		BackupProgress txProgress = new BackupProgress();
        // The stage count is left at its default until the configuration exists.
        if (configuration != null) {
            txProgress.setTotalStageCount(configuration.getTotalStageCount());
        }
		txProgress.setRetrying(retryStatus.isRetrying());
		txProgress.setStatusString(statusHelper.getStatusText(taskProgressStageInfo));
		txProgress.setStatusLevel(statusHelper.getStatusTextLevel());
		txProgress.setStarted(backupDateInMillis);
		// While the backup runs, elapsed is computed live: a started value of 10000 and a current
		// time of 25000 give 15000 ms. After the backup ends, the stored duration is used.
		txProgress.setElapsed(backupDurationInMillis != 0L
				? backupDurationInMillis : System.currentTimeMillis() - backupDateInMillis);

		// Getting the session also updates its throttle speeds and mode from the current network
		// utilisation.
		Optional<BackupSession> onlineBackupSession = getOnlineBackupSession();

		if (onlineBackupSession.isPresent()) {
			Throttle throttle = onlineBackupSession.get().getThrottle();

			txProgress.setThrottle(throttle);
		}

		txProgress.setIssueCount(issueCollector.getIssues().size());
		txProgress.setSnapshotPath(snapshotPath);
		txProgress.setTaskProgressStageInfo(taskProgressStageInfo);

		// Copies the field once, so the loop below uses one calculator even if doTask sets the
		// field to null meanwhile.
		BackupCalculatorExecutor calculator = backupCalculator;
		if (calculator == null) {
			return txProgress;
		}

		// One mount progress entry per calculator progress item, added in the order the calculator
		// returns them.
		for (ProgressWithStatus<com.jalvelio.backup.BackupProgress> mountStatus : calculator.getProgress()) {
			com.jalvelio.backup.BackupProgress mount = mountStatus.getProgress();
			BackupMountProgress txMount = new BackupMountProgress();

			txMount.setMountPoint(mount.getMountPoint().getDisplayPath(File.separator));
			txMount.setStatus(statusHelper.getStatusType(mountStatus));
			txMount.setActivity(mount.getActivityInfo());

			BackupSelectionProgress selection = mount.getSelection();
			BackupExecutionProgress execution = mount.getExecution();
			TreePath currentPath = execution.getLastPath();

			// Current path, name, position and size are set only once execution has reported a
			// last path.
			if (currentPath != null) {
				txMount.setCurrentPath(currentPath.getDisplayPath(File.separator));
				txMount.setCurrentName(currentPath.getName());
				txMount.setCurrentPosition(execution.getItemPosition());
				txMount.setCurrentSize(execution.getItemSize());
			}

			txMount.setPayloadPosition(execution.getPayloadPosition());
			txMount.setCurrentProcessedPosition(execution.getPayloadCurrentProcessedPosition());
            txMount.setCurrentProcessedItemCount(execution.getPayloadCurrentProcessedFileCount());

            // Items that failed to add are not counted as added: 10 selected and 2 failed gives 8.
            txMount.setAddedItemCount(selection.getAddedItemCount() - execution.getAddedItemErrorCount());
			txMount.setAddedLinkCount(selection.getAddedLinkCount());
			txMount.setAddedNodeCount(selection.getAddedNodeCount());
			txMount.setTotalAddedSize(execution.getTotalAddedSize());

			txMount.setChangedItemCount(selection.getChangedItemCount() - execution.getChangedItemErrorCount());
			txMount.setChangedLinkCount(0); // TODO: extract from execution
			txMount.setChangedNodeCount(0); // TODO: extract from execution
			txMount.setTotalChangedSize(execution.getTotalChangedSize());

			txMount.setUnchangedItemCount(selection.getUnchangedItemCount());
			txMount.setUnchangedLinkCount(selection.getUnchangedLinkCount());
			txMount.setUnchangedNodeCount(selection.getUnchangedNodeCount());
			txMount.setTotalUnchangedSize(selection.getTotalUnchangedSize());

			txMount.setMissingItemCount(selection.getMissingItemCount());
			// Counts the items to process from selection figures. For example, 3 added, 1 missing,
			// 2 changed and 1 meta-changed gives 7.
			txMount.setTotalItemProcessCount(selection.getAddedItemCount()
					+ selection.getMissingItemCount()
					+ selection.getChangedItemCount()
					+ selection.getMetaChangedItemCount());
			// Unlike the count, the size leaves out meta-changed items and sums only added,
			// missing and changed sizes.
			txMount.setTotalProcessSize(selection.getTotalAddedSize()
					+ selection.getTotalMissingSize()
					+ selection.getTotalChangedSize());

			txMount.setRemovedItemCount(selection.getRemovedItemCount());
			txMount.setRemovedLinkCount(selection.getRemovedLinkCount());
			txMount.setRemovedNodeCount(selection.getRemovedNodeCount());
			txMount.setTotalRemovedSize(selection.getTotalRemovedSize());

			checkIssuesFound(txMount);

			txMount.setWarningCount(execution.getWarningCount());
			txMount.setErrorScanCount(selection.getScanErrorCount());
			txMount.setErrorItemCount(selection.getItemErrorCount()
					+ execution.getAddedItemErrorCount() + execution.getChangedItemErrorCount());
			txMount.setErrorLinkCount(selection.getLinkErrorCount());
			txMount.setErrorNodeCount(selection.getNodeErrorCount());
			// Error size adds the selection and execution error sizes, as in createMountEntry.
			txMount.setTotalErrorSize(selection.getTotalErrorSize() + execution.getTotalErrorSize());
			txMount.setMetaChangedNodeCount(selection.getMetaChangedNodeCount());
			txMount.setMetaChangedItemCount(selection.getMetaChangedItemCount());
			txMount.setMetaChangedLinkCount(selection.getMetaChangedLinkCount());
			txMount.setTotalMetaChangedSize(selection.getTotalMetaChangedSize());
			txMount.setMetaErrorCount(selection.getMetaErrorCount() + execution.getMetaErrorCount());
			txProgress.getMounts().add(txMount);
		}
		// Reports the flag as it stands after this call's checks, including any it latched
		// earlier.
		txProgress.setIssuesFound(issuesFound);

		return txProgress;
	}

	/**
	 * Builds the success result from the stored per-stage results, keyed by stage in the mounts
	 * map. It needs doTask to have completed, since backupTaskResults and the duration are read
	 * directly.
	 */
	@Override
	protected TaskSuccessResult getTaskResultOnSuccess() {
		BackupSuccess txSuccess = new BackupSuccess();

		txSuccess.setStarted(backupDateInMillis);
		txSuccess.setDuration(backupDurationInMillis);
		txSuccess.setIssueCount(issueCollector.getIssues().size());
		txSuccess.setSnapshotPath(snapshotPath);
		backupTaskResults.forEach((progressStage, backupResults) -> {
			List<BackupMountSuccess> txMountSuccessList = Lists.newArrayList();

			backupResults.forEach(mountResult -> {
				BackupMountSuccess txMount = new BackupMountSuccess();
				String mountPoint = mountResult.getMountPoint().getDisplayPath(File.separator);

				txMount.setMountPoint(mountPoint);
				txMount.setPayloadSize(mountResult.getExecution().getPayloadSize());
				txMount.setIndexSize(mountResult.getIndexSize());

				BackupSelectionResult selection = mountResult.getSelection();
				BackupExecutionResult execution = mountResult.getExecution();

				// Added and changed item counts have their execution errors subtracted, as in
				// progress reporting.
				txMount.setAddedItemCount(selection.getAddedItemCount() - execution.getAddedItemErrorCount());
				txMount.setAddedLinkCount(selection.getAddedLinkCount());
				txMount.setAddedNodeCount(selection.getAddedNodeCount());
				txMount.setTotalAddedSize(execution.getTotalAddedSize());

				txMount.setChangedItemCount(selection.getChangedItemCount() - execution.getChangedItemErrorCount());
				txMount.setChangedLinkCount(0); // TODO: extract from execution
				txMount.setChangedNodeCount(0); // TODO: extract from execution
				txMount.setTotalChangedSize(execution.getTotalChangedSize());

				txMount.setUnchangedItemCount(selection.getUnchangedItemCount());
				txMount.setUnchangedLinkCount(selection.getUnchangedLinkCount());
				txMount.setUnchangedNodeCount(selection.getUnchangedNodeCount());
				txMount.setTotalUnchangedSize(selection.getTotalUnchangedSize());

				txMount.setRemovedItemCount(selection.getRemovedItemCount());
				txMount.setRemovedLinkCount(selection.getRemovedLinkCount());
				txMount.setRemovedNodeCount(selection.getRemovedNodeCount());
				txMount.setTotalRemovedSize(selection.getTotalRemovedSize());

				txMount.setMissingItemCount(selection.getMissingItemCount());
				// Unlike getTaskProgress, process count and process size come from the execution
				// result, not from summed selection figures.
				txMount.setTotalItemProcessCount(execution.getItemProcessCount());
				txMount.setTotalProcessSize(execution.getTotalItemProcessSize());
				txMount.setWarningCount(execution.getWarningCount());
				txMount.setErrorScanCount(selection.getScanErrorCount());
				txMount.setErrorItemCount(selection.getItemErrorCount()
						+ execution.getAddedItemErrorCount() + execution.getChangedItemErrorCount());
				txMount.setErrorLinkCount(selection.getLinkErrorCount());
				txMount.setErrorNodeCount(selection.getNodeErrorCount());
				txMount.setTotalErrorSize(selection.getTotalErrorSize() + execution.getTotalErrorSize());

				// Runs after all the warning and error counts are set on this mount, so they count
				// toward the flag.
				checkIssuesFound(txMount);

				txMount.setMetaChangedNodeCount(selection.getMetaChangedNodeCount());
				txMount.setMetaChangedItemCount(selection.getMetaChangedItemCount());
				txMount.setMetaChangedLinkCount(selection.getMetaChangedLinkCount());
				txMount.setTotalMetaChangedSize(selection.getTotalMetaChangedSize());
				txMount.setMetaErrorCount(selection.getMetaErrorCount() + execution.getMetaErrorCount());
				txMount.setPayloadSize(execution.getPayloadSize());
				txMountSuccessList.add(txMount);
			});
            txSuccess.getMounts().put(progressStage, txMountSuccessList);
        });
		txSuccess.setIssuesFound(issuesFound);

		return txSuccess;
	}

	/**
	 * Skips the sum once the flag is set. The cast makes the sum long, so several large int counts
	 * plus the issue count cannot overflow. For example, 0 warnings and 1 scan error sets the
	 * flag.
	 */
	private void checkIssuesFound(IssueBackupMount txMount) {
		if (!issuesFound) {
			long issueCount = (long) txMount.getWarningCount()
					+ txMount.getErrorScanCount()
					+ txMount.getErrorItemCount()
					+ txMount.getErrorLinkCount()
					+ txMount.getErrorNodeCount()
					+ txMount.getMetaErrorCount()
					+ issueCollector.getIssues().size();

			issuesFound = issueCount > 0L;
		}
	}

	/**
	 * Only a context whose class is exactly OnlineBackupContext qualifies; subclasses and other
	 * contexts give empty. The session's throttle is updated in place from the current utilisation
	 * before it is returned.
	 */
	public Optional<BackupSession> getOnlineBackupSession() {
		if (backupContext != null && configuration != null
				&& backupContext.getClass() == OnlineBackupContext.class) {
			OnlineBackupContext backupContext = (OnlineBackupContext) this.backupContext;
			BackupSession backupSession = backupContext.getBackupSession();

			if (backupSession == null) {
				return Optional.empty();
			}

			BackupConnectionParameters parameters = configuration.getBackupConnectionParameters();
			NetworkUtilisation utilisation = parameters.getNetworkUtilisationProvider().getUtilisation();
			Throttle throttle = backupSession.getThrottle();
			Long speedLimit = utilisation.getSpeedLimit();
			long minimumSpeedLimit = utilisation.getMinimumSpeedLimit();

			// The minimum speed is refreshed on every call, whatever the mode.
			throttle.setMinimumSpeed(OptionalLong.of(minimumSpeedLimit));

			// A missing speed limit is reported as -1.
			OptionalLong optionalSpeed = speedLimit == null ? OptionalLong.of(-1)
					: OptionalLong.of(speedLimit);

			// Profiled utilisation always sets PROFILED mode. Otherwise TIMETABLE mode and speed
			// are applied only when no override speed is set, so an override leaves the mode as it
			// was.
			if (utilisation.isProfiled()) {
				throttle.setMode(ThrottleMode.PROFILED);
				throttle.setProfiledSpeed(optionalSpeed);
			} else if (throttle.getOverrideSpeed().isEmpty()) {
				throttle.setMode(ThrottleMode.TIMETABLE);
				throttle.setTimetableSpeed(optionalSpeed);
			}

			return Optional.of(backupSession);
		} else {
			return Optional.empty();
		}
	}

	/**
	 * Converts the base backup's descriptor date; the result stays empty when no base backup was
	 * found.
	 */
	private Optional<BackupDate> lastBackupDateInSeconds(Optional<BackupInfo> lastBackupOptional) {
		return lastBackupOptional.map(this::lastBackupDateInSeconds);
	}

	private BackupDate lastBackupDateInSeconds(BackupInfo backupInfo) {
		return BackupDate.fromInstant(backupInfo.getDescriptor().getDate());
	}

	/**
	 * True only for the SCHEDULE invocation type.
	 */
	public boolean isScheduled() {
		return invocationType == BackupInvocationType.SCHEDULE;
	}

	/**
	 * The configuration supplies an implementation; doTask calls create once and closes the
	 * manager with try-with-resources.
	 */
	public interface NetworkConnectionManagerFactory {
		NetworkConnectionManager create();
	}

	/**
	 * Sends one BACKUP_TASK_ANALYSIS event inside a BACKUP_STATS operation that closes with the
	 * try. Size, file, transfer and count fields are added only for a success summary. Application
	 * telemetry entries are merged after the fixed keys, so they can replace them.
	 */
	private void trackAnalysisTelemetry(BackupFinishedState state, String message,
										Optional<BackupSummary> summary,
										ApplicationInfoService applicationInfoService,
										SettingStore settingStore) {
		try (TelemetryOperations telemetryOperations =
					 telemetrySession.startOperation("BACKUP_STATS")) {
			Map<String, String> customData = Maps.newHashMap();

			customData.put("AnalysisType", state.getState());
			// The backup type text formats the invocation message key with the backup date's
			// string form.
			customData.put("BackupType",
					strRes.format(
							invocationType.getMessageKey(),
							new Date(backupDateInMillis).toString()));
			customData.put("Message", message);
			customData.putAll(applicationInfoService.getTelemetry(settingStore));
			summary.ifPresent(s -> {
				customData.put("SelectedSize", String.valueOf(s.getSelectedSize()));
				customData.put("SelectedFiles", String.valueOf(s.getSelectedItemCount()));
				customData.put("TransferSize", String.valueOf(s.getTransferredSize()));
				customData.put("WarningCount", String.valueOf(s.getWarningCount()));
				customData.put("ErrorCount", String.valueOf(s.getErrorCount()));
			});

			telemetryOperations.trackEvent("BACKUP_TASK_ANALYSIS", customData, Collections.emptyMap());
		}
	}

	/**
	 * Each state's text is sent as the AnalysisType telemetry value.
	 */
	private enum BackupFinishedState {
		SUCCESS("Success"),
		FAILED("Failed"),
		CANCELLED("Cancelled");

		private final String state;

		BackupFinishedState(String state) {
			this.state = state;
		}

		public String getState() {
			return state;
		}
	}
}
