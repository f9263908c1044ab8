/*
 * Exposes REST endpoints under /backups that either queue backup work as tasks or answer
 * synchronously about stored backups and running backup tasks. Queuing endpoints pass work to
 * BackupsService or TaskExecutor and turn the returned task id into a response through TaskUtil,
 * so callers poll the task rather than receive results directly. The synchronous endpoints list
 * files in a backup, report which restore models a backup holds, and read or change the upload
 * throttle of a running backup task found again through TaskTracker. Most endpoints need account
 * credentials and fail with an exception when none exist. Network connection managers are opened
 * per request in try-with-resources and closed before the method returns.
 */
package com.jalvelio.agentservice.web;

import com.jalvelio.StoragePlatformBackupType;
import com.jalvelio.account.AccountInfo;
import com.jalvelio.account.BackupAccountRequiredException;
import com.jalvelio.agentframework.tasks.Task;
import com.jalvelio.agentframework.tasks.TaskExecutor;
import com.jalvelio.agentframework.tasks.TaskState;
import com.jalvelio.agentservice.account.AccountSettingsManager;
import com.jalvelio.agentservice.backup.browse.files.BackupFilesService;
import com.jalvelio.agentservice.backup.browse.prep.RestoreSourcePreparationTaskFactory;
import com.jalvelio.agentservice.backup.stored.BackupInfoService;
import com.jalvelio.agentservice.backup.stored.BackupsService;
import com.jalvelio.agentservice.backup.stored.ListBackupsTask;
import com.jalvelio.agentservice.backup2.BackupTask;
import com.jalvelio.agentservice.tasks.TaskTracker;
import com.jalvelio.backup.BackupInfo;
import com.jalvelio.backup.BackupLocationFactory;
import com.jalvelio.backup.OnlineBackupLocationFactory;
import com.jalvelio.cloud.AccountCredentials;
import com.jalvelio.cloud.BackupSession;
import com.jalvelio.cloud.BackupSessionSettings;
import com.jalvelio.cloud.StoragePlatformException;
import com.jalvelio.common.SpecialPath;
import com.jalvelio.common.StringResource;
import com.jalvelio.common.TimeoutTimer;
import com.jalvelio.common.NetworkPath;
import com.jalvelio.common.TreePath;
import com.jalvelio.disk.NetworkConnectionManager;
import com.jalvelio.dto.exchange.ExchangeTransferModel;
import com.jalvelio.dto.files.BackupFilesRequest;
import com.jalvelio.dto.files.FilesResponse;
import com.jalvelio.dto.fsr.FsrTransferModel;
import com.jalvelio.dto.hyperv.HyperVTransferModel;
import com.jalvelio.dto.local.LocalTransferModel;
import com.jalvelio.dto.networks.NetworkTransferModel;
import com.jalvelio.dto.sql.SqlTransferModel;
import com.jalvelio.dto.systemstate.SystemStateTransferModel;
import com.jalvelio.dto.tasks.RestoreSourcePreparationRequest;
import com.jalvelio.dto.throttle.Throttle;
import com.jalvelio.dto.throttle.ThrottleMode;
import com.jalvelio.dto.throttle.ThrottleRequest;
import com.jalvelio.dto.vss.GenericVssTransferModel;
import com.jalvelio.dto.web.BackupInfoExtended;
import com.jalvelio.layout.MountEntry;
import com.jalvelio.messages.TaskInvocationType;
import com.jalvelio.network.NetworkConnectionManagerFactoryProvider;
import com.jalvelio.selection.schema.SelectionModel;
import com.jalvelio.agentservice.account.AccountRequiredException;
import com.jalvelio.service.backup.BackupInvocationType;
import com.jalvelio.agentservice.backup.stored.BackupLocationSource;
import com.jalvelio.agentservice.backup.stored.ListBackupsService;
import com.jalvelio.service.exchange.ExchangeFeatureService;
import com.jalvelio.service.fsr.common.FsrFeature;
import com.jalvelio.service.generic.GenericVssFeature;
import com.jalvelio.service.hyperv.HyperVFeature;
import com.jalvelio.service.local.copy.LocalCopyFeatureService;
import com.jalvelio.service.locations.BackupHistoryLocation;
import com.jalvelio.service.sql.SqlFeatureService;
import com.jalvelio.service.systemstate.SystemStateFeature;
import com.jalvelio.service.tasks.TaskLogConfigurationFactory;
import com.jalvelio.settings.SettingStore;
import com.jalvelio.shared.settings.SnapshotImportEnabledSetting;
import com.jalvelio.shared.settings.SnapshotImportPathSetting;
import com.jalvelio.vss.VssMetadataIOException;
import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.talrotro.telemetry.TelemetrySession;
import com.talrotro.telemetry.TelemetrySessionProvider;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Instant;
import java.util.List;
import java.util.Optional;
import java.util.OptionalLong;
import java.util.function.Predicate;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.util.UriComponentsBuilder;

@RestController
@RequestMapping("/backups")
public class BackupsController {

    private static final Logger LOGGER = LoggerFactory.getLogger(BackupsController.class);

    private final TaskExecutor executor;
    private final TaskTracker tracker;
    private final AccountSettingsManager accountSettingsManager;
    private final StringResource strRes;
    private final BackupInfoService backupInfoService;
    private final BackupsService backupsService;
    private final GenericVssFeature genericVssFeature;
    /**
     * Optional feature services may be absent from the application context; each model loader
     * below checks presence and reports an empty model instead of failing.
     */
    private final Optional<FsrFeature> fsrFeatureService;
    private final SystemStateFeature systemStateFeature;
    private final Optional<SqlFeatureService> sqlFeatureService;
    private final Optional<ExchangeFeatureService> exchangeFeatureService;
    private final Optional<HyperVFeature> hypervFeatureService;
    private final Optional<LocalCopyFeatureService> localCopyFeatureServiceOptional;
    private final NetworkConnectionManagerFactoryProvider networkConnectionManagerFactoryProvider;
    private final ListBackupsService listBackupsService;
    private final RestoreSourcePreparationTaskFactory restoreSourcePreparationTaskFactory;
    private final BackupFilesService backupFilesService;
    private final BackupHistoryLocation backupHistoryLocation;
    /**
     * Supplies a fresh log configuration for each ListBackupsTask built in the listing endpoint.
     */
    private final TaskLogConfigurationFactory taskMemoryLogConfigurationFactory;
    /**
     * Both snapshot import settings are read from the account setting store on every listing
     * request, so changes take effect on the next request without restarting.
     */
    private final SnapshotImportEnabledSetting snapshotImportEnabledSetting;
    private final SnapshotImportPathSetting snapshotImportPathSetting;
    private final TelemetrySessionProvider telemetrySessionProvider;


    /**
     * The parameter order differs from the field order, and the parameter named account fills
     * accountSettingsManager.
     */
    @Autowired
    public BackupsController(TelemetrySessionProvider telemetrySessionProvider, TaskExecutor executor, TaskTracker tracker, AccountSettingsManager account,
                             StringResource strRes, BackupInfoService backupInfoService, GenericVssFeature genericVssFeature, Optional<FsrFeature> fsrFeatureService,
                             SystemStateFeature systemStateFeature, Optional<SqlFeatureService> sqlFeatureService,
                             Optional<ExchangeFeatureService> exchangeFeatureService,
                             Optional<HyperVFeature> hypervFeatureService,
                             Optional<LocalCopyFeatureService> localCopyFeatureServiceOptional,
                             BackupsService backupsService,
                             NetworkConnectionManagerFactoryProvider networkConnectionManagerFactoryProvider,
                             ListBackupsService listBackupsService,
                             RestoreSourcePreparationTaskFactory restoreSourcePreparationTaskFactory,
                             BackupFilesService backupFilesService,
                             BackupHistoryLocation backupHistoryLocation,
                             TaskLogConfigurationFactory taskMemoryLogConfigurationFactory,
                             SnapshotImportEnabledSetting snapshotImportEnabledSetting,
                             SnapshotImportPathSetting snapshotImportPathSetting) {

        this.telemetrySessionProvider = telemetrySessionProvider;
        this.strRes = strRes;
        this.executor = executor;
        this.tracker = tracker;
        this.accountSettingsManager = account;
        this.backupInfoService = backupInfoService;
        this.genericVssFeature = genericVssFeature;
        this.fsrFeatureService = fsrFeatureService;
        this.systemStateFeature = systemStateFeature;
        this.sqlFeatureService = sqlFeatureService;
        this.exchangeFeatureService = exchangeFeatureService;
        this.hypervFeatureService = hypervFeatureService;
        this.localCopyFeatureServiceOptional = localCopyFeatureServiceOptional;
        this.backupsService = backupsService;
        this.networkConnectionManagerFactoryProvider = networkConnectionManagerFactoryProvider;
        this.listBackupsService = listBackupsService;
        this.restoreSourcePreparationTaskFactory = restoreSourcePreparationTaskFactory;
        this.backupFilesService = backupFilesService;
        this.backupHistoryLocation = backupHistoryLocation;
        this.taskMemoryLogConfigurationFactory = taskMemoryLogConfigurationFactory;
        this.snapshotImportEnabledSetting = snapshotImportEnabledSetting;
        this.snapshotImportPathSetting = snapshotImportPathSetting;
    }

    /**
     * POST /backups queues a manual backup and returns a response built from the task id, not the
     * backup result.
     */
    @RequestMapping(method = RequestMethod.POST)
    public ResponseEntity<?> queueManualBackupTask(UriComponentsBuilder uriComponentsBuilder) {
        String taskId = backupsService.backup(BackupInvocationType.MANUAL);
        return TaskUtil.createTaskResponse(taskId, uriComponentsBuilder);
    }

    @RequestMapping(value = "/import", method = RequestMethod.POST)
    public ResponseEntity<?> queueImportTask(@RequestParam("root") String root,
                                             @RequestParam("backupDate") Instant backupDate,
                                             UriComponentsBuilder uriComponentsBuilder) throws IOException {
        // The root arrives URL-encoded and is decoded as UTF-8, so for example "D%3A%2Fimport"
        // becomes "D:/import"; URLDecoder also turns any '+' into a space.
        root = URLDecoder.decode(root, "UTF-8");

        // A string the file system cannot parse throws InvalidPathException out of this method
        // instead of producing a 400 response.
        Path rootPath = Paths.get(root);

        // A missing path and a path naming a regular file both fail this check and get a 400 with
        // the localized message.
        if (!Files.isDirectory(rootPath)) {
            String msg = strRes.format("import.root.0.does.not.exist", root);
            LOGGER.error(msg);
            return ResponseEntity.badRequest().body(msg);
        }

        boolean rootEmpty;
        // Only the first entry is requested, so a large directory is not walked just to test for
        // emptiness; try-with-resources closes the directory stream.
        try (Stream<Path> entries = Files.list(rootPath)) {
            rootEmpty = !entries.findFirst().isPresent();
        }
        if (rootEmpty) {
            String msg = strRes.format("import.root.0.is.empty", root);
            LOGGER.error(msg);
            return ResponseEntity.badRequest().body(msg);
        }

        // The decoded string, not the Path, is passed on, along with the backup date given by the
        // caller.
        String taskId = backupsService.queueImport(root, backupDate);
        return TaskUtil.createTaskResponse(taskId, uriComponentsBuilder);
    }


    /**
     * Cleanup is tagged with TaskInvocationType while the manual backup above uses
     * BackupInvocationType.
     */
    @RequestMapping(value = "/cleanup", method = RequestMethod.POST)
    public ResponseEntity<?> queueBackupCleanupTask(UriComponentsBuilder uriComponentsBuilder) {
        String taskId = backupsService.cleanup(TaskInvocationType.MANUAL);
        return TaskUtil.createTaskResponse(taskId, uriComponentsBuilder);
    }

    /**
     * GET /backups/dates does not return dates directly; it starts a ListBackupsTask and returns
     * its task response, with finalizePending defaulting to true and alternateServer possibly
     * null.
     */
    @RequestMapping(value = "/dates", method = RequestMethod.GET)
    public ResponseEntity<?> queueBackupListTask(
            @RequestParam(value = "finalizePending", defaultValue = "true") boolean finalizePending,
            @RequestParam(value = "alternateServer", required = false) String alternateServer,
            UriComponentsBuilder uriComponentsBuilder)
            throws BackupAccountRequiredException {

        // One setting store instance feeds the snapshot settings, the backup history path and the
        // task itself, so all of them see the same settings.
        SettingStore settingStore = accountSettingsManager.getSettingStore();
        boolean snapshotRestoreEnabled = snapshotImportEnabledSetting.getValue(settingStore);
        // The stored path is parsed before the enabled flag is consulted, so an unparsable stored
        // value throws InvalidPathException even when snapshot import is off.
        Path snapshotRestorePath = Paths.get(snapshotImportPathSetting.getValue(settingStore));

        Path backupHistoryPath = backupHistoryLocation.resolvePath(settingStore);
        BackupLocationFactory backupLocations = new OnlineBackupLocationFactory(backupHistoryPath);

        AccountInfo accountInfo = accountSettingsManager.getAccountInfo();
        Optional<AccountCredentials> credentialsOptional = accountInfo.getAccountCredentials();
        // Settings are read before this check, but nothing is queued without credentials; the
        // request fails with BackupAccountRequiredException.
        if (!credentialsOptional.isPresent()) {
            LOGGER.error(strRes.getString("a.backup.account.is.required.for.this.action"));
            throw new BackupAccountRequiredException(strRes);
        }
        AccountCredentials credentials = credentialsOptional.get();

        // Snapshot and local copy sources once we have credentials
        List<BackupLocationSource> backupLocationSources = Lists.newArrayList();

        // Sources are added in a fixed order: the snapshot folder first, then the local copy
        // folder.
        if (snapshotRestoreEnabled) {
            backupLocationSources.add(BackupLocationSource.snapshots(snapshotRestorePath));
        }

        if (localCopyFeatureServiceOptional.isPresent()) {
            LocalCopyFeatureService localCopyFeatureService = localCopyFeatureServiceOptional.get();
            String localCopyPath = localCopyFeatureService.getModel().getPath();
            // A null or empty local copy path adds no local copy source rather than an invalid
            // one.
            if (!Strings.isNullOrEmpty(localCopyPath)) {
                try {
                    // Local copies are keyed by the account id from the credentials checked above.
                    backupLocationSources.add(BackupLocationSource.localCopies(Paths.get(localCopyPath), credentials.getAccountId()));
                } catch (InvalidPathException ex) {
                    // An unparsable local copy path only logs a warning; listing continues with
                    // the remaining sources.
                    LOGGER.warn(strRes.format("localcopy.could.not.parse.path"), ex);
                }
            }
        }
        // The task gets a snapshot of the network connection manager factory and a disabled
        // timeout, so it is not cut off by a timer.
        ListBackupsTask backupsTask = new ListBackupsTask(telemetrySessionProvider.get(), strRes, taskMemoryLogConfigurationFactory.create(), listBackupsService, credentials, backupLocations,
                backupLocationSources, settingStore, networkConnectionManagerFactoryProvider.snap(), finalizePending, TimeoutTimer.DISABLED, alternateServer);
        String taskId = executor.executeTask(backupsTask);

        // Without a task id, fall back to the most recent list task; in rare cases that may be
        // one started right after the one initiated by this request.
        if (Strings.isNullOrEmpty(taskId)) {
            // When no earlier list task is tracked either, an empty id is passed on to the
            // response builder.
            return TaskUtil.createTaskResponse(tracker.getMostRecentTaskId(backupsTask).orElse(""), uriComponentsBuilder);
        }

        return TaskUtil.createTaskResponse(taskId, uriComponentsBuilder);
    }

    /**
     * POST /{date}/browse queues preparation of a backup as a restore source; the path segment is
     * bound as an Instant and a missing alternateServer becomes Optional.empty().
     */
    @RequestMapping(value = "/{date}/browse", method = RequestMethod.POST)
    public ResponseEntity<?> queueRestoreSourcePreparationTask(@PathVariable("date") Instant date, @RequestParam(value = "alternateServer", required = false) String alternateServer, @RequestBody RestoreSourcePreparationRequest request, UriComponentsBuilder uriComponentsBuilder) throws IOException {
        String taskId = executor.executeTask(restoreSourcePreparationTaskFactory.createTask(date, request, Optional.ofNullable(alternateServer)));
        return TaskUtil.createTaskResponse(taskId, uriComponentsBuilder);
    }

    @RequestMapping(value = "/{date}/browse/local/files", method = RequestMethod.POST)
    public FilesResponse getLocalFiles(@PathVariable("date") Instant date, @RequestBody BackupFilesRequest request) throws IOException {
        // Local files exclude both roots whose name is a special path and network paths, so the
        // two browse endpoints split mounts without overlap on network paths.
        return listFilesInBackup(date, request, path -> {
            String rootName = path.getRoot().getName();
            return !SpecialPath.isSpecialPath(rootName) && !NetworkPath.isNetworkPath(path);
        });
    }

    @RequestMapping(value = "/{date}/browse/networks/files", method = RequestMethod.POST)
    public FilesResponse getNetworkFiles(@PathVariable("date") Instant date, @RequestBody BackupFilesRequest request) throws IOException {
        // The network endpoint keeps only network paths and shares the listing logic below.
        return listFilesInBackup(date, request, NetworkPath::isNetworkPath);
    }

    /**
     * Connects to the backup location before reading credentials, so a network backup path is
     * reachable before the file listing runs. Missing credentials raise AccountRequiredException
     * here, unlike the BackupAccountRequiredException thrown by the other endpoints. The
     * connection manager is closed when the response has been built or when any step throws.
     */
    private FilesResponse listFilesInBackup(Instant date, BackupFilesRequest request, Predicate<TreePath> filter) throws IOException {
        try (NetworkConnectionManager networkConnectionManager = networkConnectionManagerFactoryProvider.snap().create(true)) {
            networkConnectionManager.connect(Paths.get(request.getBackupPath()));
            AccountInfo account = accountSettingsManager.getAccountInfo();
            AccountCredentials credentials = account.getAccountCredentials().orElseThrow(() -> new AccountRequiredException(strRes));
            SettingStore settingStore = accountSettingsManager.getSettingStore();
            return backupFilesService.listFilesInBackup(credentials, settingStore, date, request, filter);
        }
    }


    /**
     * GET /{date} reports which kinds of restore content a backup holds by returning a model for
     * each kind found and an empty Optional for the rest.
     */
    @RequestMapping(value = "/{date}", method = RequestMethod.GET)
    public BackupInfoExtended getExtendedInfoForBackup(@PathVariable("date") Instant date, @RequestParam("backupType") StoragePlatformBackupType storagePlatformBackupType, @RequestParam(value = "alternateServer", required = false) String alternateServer)
            throws BackupAccountRequiredException {
        LOGGER.info("Querying backup extended information for " + date);

        // Account info comes from BackupInfoService here rather than from the settings manager
        // used by the other endpoints.
        Optional<AccountInfo> accountInfoOptional = backupInfoService.getAccountInfo();
        if (!accountInfoOptional.isPresent()) {
            LOGGER.error(strRes.getString("a.backup.account.is.required.for.this.action"));
            throw new BackupAccountRequiredException(strRes);
        }

        // Both resources close in reverse order when the method returns or throws, ending the
        // telemetry operation named after the backup date.
        try (NetworkConnectionManager networkConnectionManager = networkConnectionManagerFactoryProvider.snap().create(true);
             TelemetrySession telemetrySession = telemetrySessionProvider.get().startOperation(String.format("querying backup info for '%s'", date)))
        {
            Optional<BackupInfo> backupInfoOptional = backupInfoService.getBackupInfo(accountInfoOptional.get(), date, storagePlatformBackupType,
                    networkConnectionManager, Optional.ofNullable(alternateServer), telemetrySession);

            if (!backupInfoOptional.isPresent()) {
                // A missing backup surfaces as a plain RuntimeException, not as a not-found
                // response.
                throw new RuntimeException("Backup " + date + " does not exist.");
            }

            BackupInfo backupInfo = backupInfoOptional.get();
            int localCount = 0;
            int networkCount = 0;
            // Each mount is counted once as network or local; for example, mounts C:\ and
            // \\host\share give one of each, so both models are returned.
            for (MountEntry e : backupInfo.getMounts()) {
                if (NetworkPath.isNetworkPath(e.getPath())) {
                    ++networkCount;
                } else {
                    ++localCount;
                }
            }

            // The models carry empty selections; their presence alone signals that the backup has
            // local or network content.
            Optional<LocalTransferModel> localModel = (localCount == 0) ? Optional.empty() : Optional.of(new LocalTransferModel(new SelectionModel()));
            Optional<NetworkTransferModel> networkModel = (networkCount == 0) ? Optional.empty() : Optional.of(new NetworkTransferModel(new SelectionModel()));
            // Each feature loader catches its own load errors, so one unreadable feature leaves
            // only its model empty and the others are still returned.
            Optional<GenericVssTransferModel> vssModel = getVssModel(backupInfo);
            Optional<FsrTransferModel> fsrTransferModel = getFsrModel(backupInfo);
            Optional<SqlTransferModel> sqlTransferModel = getSqlModel(backupInfo);
            Optional<ExchangeTransferModel> exchangeTransferModel = getExchangeModel(backupInfo);
            Optional<HyperVTransferModel> hypervTransferModel = getHyperVModel(backupInfo);
            Optional<SystemStateTransferModel> systemStateTransferModel = getSystemStateModel(backupInfo);

            return new BackupInfoExtended(localModel, networkModel, vssModel, fsrTransferModel, sqlTransferModel, exchangeTransferModel, hypervTransferModel, systemStateTransferModel);
        }
    }

    /**
     * Loads the full system model only when the feature service is present; IOException and
     * VssMetadataIOException are logged and turned into an empty model.
     */
    private Optional<FsrTransferModel> getFsrModel(BackupInfo backupInfo) {
        try {
            return fsrFeatureService.isPresent() ? fsrFeatureService.get().loadFromBackup(backupInfo) : Optional.empty();
        } catch (IOException | VssMetadataIOException ex) {
            LOGGER.error("Could not load full system backup model", ex);
            return Optional.empty();
        }
    }

    /**
     * System state is always installed, so the loader is called unconditionally; load errors are
     * logged and give an empty model.
     */
    private Optional<SystemStateTransferModel> getSystemStateModel(BackupInfo backupInfo) {
        try {
            return systemStateFeature.loadFromBackup(backupInfo);
        } catch (IOException | VssMetadataIOException ex) {
            LOGGER.error("Could not load system state model", ex);
            return Optional.empty();
        }
    }

    /**
     * Same pattern as the other optional features: absent service or load error both give an empty
     * model.
     */
    private Optional<ExchangeTransferModel> getExchangeModel(BackupInfo backupInfo) {
        try {
            return exchangeFeatureService.isPresent() ? exchangeFeatureService.get().loadFromBackup(backupInfo) : Optional.empty();
        } catch (IOException | VssMetadataIOException ex) {
            LOGGER.error("Could not load exchange model", ex);
            return Optional.empty();
        }
    }

    /**
     * An absent Hyper-V feature or a failed load leaves the Hyper-V model empty.
     */
    private Optional<HyperVTransferModel> getHyperVModel(BackupInfo backupInfo) {
        try {
            return hypervFeatureService.isPresent() ? hypervFeatureService.get().loadFromBackup(backupInfo) : Optional.empty();
        } catch (IOException | VssMetadataIOException ex) {
            LOGGER.error("Could not load hyper-v model", ex);
            return Optional.empty();
        }
    }

    /**
     * An absent SQL feature or a failed load leaves the SQL model empty.
     */
    private Optional<SqlTransferModel> getSqlModel(BackupInfo backupInfo) {
        try {
            return sqlFeatureService.isPresent() ? sqlFeatureService.get().loadFromBackup(backupInfo) : Optional.empty();
        } catch (IOException | VssMetadataIOException ex) {
            LOGGER.error("Could not load sql model", ex);
            return Optional.empty();
        }
    }

    /**
     * Generic VSS is always installed; only load errors make its model empty.
     */
    private Optional<GenericVssTransferModel> getVssModel(BackupInfo backupInfo) {
        try {
            return genericVssFeature.loadFromBackup(backupInfo);
        } catch (IOException | VssMetadataIOException ex) {
            LOGGER.error("Could not load generic vss model", ex);
            return Optional.empty();
        }
    }

    /**
     * Returns 404 only for an unknown task id; the other lookup failures raised in
     * getBackupSession propagate as exceptions.
     */
    @GetMapping("/tasks/{taskId}/throttle")
    public ResponseEntity<?> getThrottleSpeed(@PathVariable String taskId) {
        Optional<BackupSession> sessionOptional = getBackupSession(taskId);
        if (!sessionOptional.isPresent()) return ResponseEntity.notFound().build();
        BackupSession session = sessionOptional.get();
        Throttle throttle = session.getThrottle();
        return ResponseEntity.ok(throttle);
    }

    @PutMapping("/tasks/{taskId}/throttle")
    public ResponseEntity<?> setThrottleSpeed(@PathVariable String taskId, @RequestBody ThrottleRequest throttleRequest) throws IOException, StoragePlatformException {
        ThrottleMode mode = throttleRequest.getMode();
        // A PROFILED request is rejected before the task is even looked up.
        if (mode == ThrottleMode.PROFILED) throw new IllegalArgumentException("Profiled throttleRequest not allowed");

        Optional<BackupSession> sessionOptional = getBackupSession(taskId);
        if (!sessionOptional.isPresent()) return ResponseEntity.notFound().build();
        BackupSession session = sessionOptional.get();

        Throttle throttle = session.getThrottle();
        // A session whose throttle is currently profiled cannot be switched by this endpoint.
        if (throttle.getMode() == ThrottleMode.PROFILED) throw new IllegalStateException("Throttle speed is profiled");

        // The settings sent to the session carry a speed limit only when one is set below;
        // otherwise they go out without one.
        BackupSessionSettings settings = new BackupSessionSettings();
        // Switching to TIMETABLE clears any override and applies the timetable speed if the
        // throttle has one.
        if (mode == ThrottleMode.TIMETABLE) {
            throttle.setOverrideSpeed(OptionalLong.empty());
            throttle.setMode(ThrottleMode.TIMETABLE);

            OptionalLong timetableSpeed = throttle.getTimetableSpeed();
            if (timetableSpeed.isPresent()) settings.setSpeedLimit(timetableSpeed.getAsLong());
        } else {
            // Any mode that is neither PROFILED nor TIMETABLE is treated as an override.
            long speed = throttleRequest.getOverrideSpeed();
            throttle.setMode(ThrottleMode.OVERRIDE);
            // Every negative speed is normalized to -1, so -5 and -1 store the same value; zero
            // and positive speeds pass through unchanged.
            if (speed < 0) {
                throttle.setOverrideSpeed(OptionalLong.of(-1L));
                settings.setSpeedLimit(-1L);
            } else {
                throttle.setOverrideSpeed(OptionalLong.of(speed));
                settings.setSpeedLimit(speed);
            }
        }

        // The new limit reaches the running session only through this call; the throttle object
        // was updated beforehand.
        session.sendSettings(settings, telemetrySessionProvider.get());
        return ResponseEntity.ok().build();
    }

    /**
     * Resolves a task id to the online session of a running backup task. An unknown id gives an
     * empty Optional; a task of another class, a task not running, or a task without an online
     * session throws instead.
     */
    private Optional<BackupSession> getBackupSession(String taskId) {
        Task task = tracker.getTask(taskId);
        if (task == null) return Optional.empty();

        // The exact class is compared, so subclasses of BackupTask are rejected as well.
        if (task.getClass() != BackupTask.class) throw new IllegalArgumentException("Only backup tasks supported");
        BackupTask backupTask = (BackupTask) task;
        if (backupTask.getTaskState() != TaskState.RUNNING) throw new IllegalStateException("Backup task is not running");

        Optional<BackupSession> sessionOptional = backupTask.getOnlineBackupSession();
        if (!sessionOptional.isPresent()) throw new IllegalStateException("No backup session available");
        return sessionOptional;
    }
}
