/*
 * Exposes HTTP endpoints under /restore that queue restore jobs from a backup chosen by date, type
 * and path, plus a check of the backup's mount points against the current volumes. Each endpoint
 * first requires an account with both an encryption key and credentials, then finds the backup
 * through locateBackup and builds a StorageSystem, a selection editor and either a location policy
 * or a VSS scenario. startRestore turns these into a RestoreTask and submits it to the task
 * executor, whose id becomes the response. File restores go to the original location or to a
 * checked alternate path and download layout info first for online, HSM and rollup types.
 * Application restores share restoreVssFeature and need their optional service bean.
 */
package com.jalvelio.agentservice.web;

import com.jalvelio.StoragePlatformBackupType;
import com.jalvelio.account.AccountInfo;
import com.jalvelio.account.BackupAccountCheckException;
import com.jalvelio.account.BackupAccountRequiredException;
import com.jalvelio.agentframework.tasks.TaskExecutor;
import com.jalvelio.agentframework.tasks.dto.TaskDto;
import com.jalvelio.agentservice.account.AccountSettingsManager;
import com.jalvelio.agentservice.restore2.InvalidRestorePathOptionException;
import com.jalvelio.agentservice.restore2.RestoreTask;
import com.jalvelio.agentservice.restore2.RestoreTaskCreator;
import com.jalvelio.backup.BackupDate;
import com.jalvelio.backup.BackupDescriptor;
import com.jalvelio.backup.BackupFinder;
import com.jalvelio.backup.BackupInfo;
import com.jalvelio.check.Check;
import com.jalvelio.check.VolumeCheck;
import com.jalvelio.check.VolumeChecks;
import com.jalvelio.cloud.AccountCredentials;
import com.jalvelio.cloud.AccountNotConnectedException;
import com.jalvelio.cloud.StoragePlatformException;
import com.jalvelio.common.NetworkConfiguration;
import com.jalvelio.common.StringResource;
import com.jalvelio.common.file.FileTesterService;
import com.jalvelio.common.issue.Issue;
import com.jalvelio.common.issue.IssueCollector;
import com.jalvelio.common.path.PathService;
import com.jalvelio.common.NetworkPath;
import com.jalvelio.common.TreePath;
import com.jalvelio.common.TreePathFactory;
import com.jalvelio.disk.NetworkConnectionManager;
import com.jalvelio.disk.StorageSystem;
import com.jalvelio.disk.StorageSystemService;
import com.jalvelio.dto.tasks.BackupType;
import com.jalvelio.dto.tasks.MountCheck;
import com.jalvelio.dto.tasks.RestoreCheckResult;
import com.jalvelio.layout.MountEntry;
import com.jalvelio.network.NetworkConfigurationService;
import com.jalvelio.network.NetworkConnectionManagerFactoryProvider;
import com.jalvelio.network.NetworkCredentialsManager;
import com.jalvelio.restore.AlternateRestoreLocationPolicy;
import com.jalvelio.restore.FilesRestoreScanConfigurationScenarioFactory;
import com.jalvelio.restore.FlatRestoreLocationPolicy;
import com.jalvelio.restore.MinimalRestoreLocationPolicy;
import com.jalvelio.restore.OriginalRestoreLocationPolicy;
import com.jalvelio.restore.RestoreDate;
import com.jalvelio.restore.RestoreLocationPolicy;
import com.jalvelio.restore.RestoreMountCheck;
import com.jalvelio.restore.RestoreNetworkConnectionFactory;
import com.jalvelio.restore.RestoreScanConfigurationFactory;
import com.jalvelio.security.SecureKey;
import com.jalvelio.selection.Authority;
import com.jalvelio.selection.LayeredSelectionModelEditor;
import com.jalvelio.selection.SelectionIO;
import com.jalvelio.selection.basic.BasicLayeredSelectionModelEditor;
import com.jalvelio.selection.schema.SelectionModel;
import com.jalvelio.agentservice.backup.browse.download.BackupDownloader;
import com.jalvelio.service.exchange.ExchangeRestoreService;
import com.jalvelio.service.generic.GenericVssRestoreService;
import com.jalvelio.service.hyperv.HyperVRestoreService;
import com.jalvelio.service.locations.InvalidPathException;
import com.jalvelio.service.restore.VssRestoreScanConfigurationScenarioFactory;
import com.jalvelio.service.restore.VssRestoreScenarioConfiguration;
import com.jalvelio.service.restore.VssRestoreService;
import com.jalvelio.service.sql.SqlRestoreService;
import com.jalvelio.service.systemstate.SystemStateRestoreService;
import com.jalvelio.settings.SettingStore;
import com.jalvelio.shared.restore.RestoreFoldersMode;
import com.jalvelio.validation.response.ErrorInfo;
import com.google.common.base.Joiner;
import com.google.common.collect.Collections2;
import com.talrotro.telemetry.TelemetrySession;

import io.swagger.v3.oas.annotations.Hidden;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.MessageFormat;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseStatus;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.util.UriComponentsBuilder;

/**
 * Spring REST controller. Every field is final and set in the constructor, so requests share no
 * mutable state here; each request makes its own IssueCollector, editors and policies.
 */
@RestController
@RequestMapping("/restore")
public class RestoreController {

  private static final Logger LOGGER = LoggerFactory.getLogger(RestoreController.class);
  /**
   * Supplies the AccountInfo (key, credentials, account id) and the SettingStore that every
   * endpoint reads before doing any restore work.
   */
  private final AccountSettingsManager accountSettingsManager;
  private final BackupFinder backupFinder;
  private final PathService pathService;
  private final StringResource strRes;
  private final StorageSystemService storageSystemService;
  private final TreePathFactory treePathFactory;
  private final TaskExecutor executor;
  private final RestoreTaskCreator restoreTaskCreator;
  private final FilesRestoreScanConfigurationScenarioFactory filesRestoreScanConfigurationFactory;
  /**
   * Builds scan configurations for the application (VSS) restores, while
   * filesRestoreScanConfigurationFactory serves the plain file restores.
   */
  private final VssRestoreScanConfigurationScenarioFactory scenarioFactory;
  /**
   * Optional application restore services. When one is empty its endpoint throws
   * UnsupportedOperationException, which handleUnsupportedOperationRequest turns into a 400
   * response.
   */
  private final Optional<GenericVssRestoreService> genericVssRestoreService;
  private final Optional<SqlRestoreService> sqlRestoreService;
  private final Optional<ExchangeRestoreService> exchangeRestoreService;
  private final Optional<HyperVRestoreService> hypervRestoreService;
  /**
   * Holds a factory, not a service, so the system state endpoint builds a fresh
   * SystemStateRestoreService for each request.
   */
  private final Optional<SystemStateRestoreService.Factory> systemStateRestoreServiceFactory;
  /**
   * snap().create(true) yields a closable NetworkConnectionManager; each use below opens one in
   * try-with-resources, so connections last only for that block.
   */
  private final NetworkConnectionManagerFactoryProvider networkConnectionManagerFactoryProvider;
  /**
   * Derives network configuration from backup metadata when a direct connection to an alternate
   * network restore path fails.
   */
  private final RestoreNetworkConnectionFactory restoreNetworkConnectionFactory;
  private final FileTesterService fileTesterService;
  /**
   * Used only by updateBackupLayout to fetch layout info for online, HSM and rollup backups.
   */
  private final BackupDownloader backupDownloader;

  /**
   * Spring injects all collaborators through this constructor. The Optional parameters come in
   * empty when no bean of that type exists, which leaves the matching endpoint unsupported.
   */
  @Autowired
  public RestoreController(
      StorageSystemService storageSystemService,
      TaskExecutor executor,
      PathService pathService,
      AccountSettingsManager accountSettingsManager,
      BackupFinder backupFinder,
      StringResource strRes,
      TreePathFactory treePathFactory,
      RestoreTaskCreator restoreTaskCreator,
      FilesRestoreScanConfigurationScenarioFactory filesRestoreScanConfigurationFactory,
      VssRestoreScanConfigurationScenarioFactory scenarioFactory,
      Optional<GenericVssRestoreService> genericVssRestoreService,
      Optional<SqlRestoreService> sqlRestoreService,
      Optional<ExchangeRestoreService> exchangeRestoreService,
      Optional<HyperVRestoreService> hypervRestoreService,
      Optional<SystemStateRestoreService.Factory> systemStateRestoreServiceFactory,
      NetworkConnectionManagerFactoryProvider networkConnectionManagerFactoryProvider,
      RestoreNetworkConnectionFactory restoreNetworkConnectionFactory,
      FileTesterService fileTesterService,
      BackupDownloader backupDownloader) {
    this.filesRestoreScanConfigurationFactory = filesRestoreScanConfigurationFactory;
    this.storageSystemService = storageSystemService;
    this.executor = executor;
    this.accountSettingsManager = accountSettingsManager;
    this.backupFinder = backupFinder;
    this.pathService = pathService;
    this.strRes = strRes;
    this.treePathFactory = treePathFactory;
    this.restoreTaskCreator = restoreTaskCreator;
    this.scenarioFactory = scenarioFactory;
    this.genericVssRestoreService = genericVssRestoreService;
    this.sqlRestoreService = sqlRestoreService;
    this.exchangeRestoreService = exchangeRestoreService;
    this.hypervRestoreService = hypervRestoreService;
    this.systemStateRestoreServiceFactory = systemStateRestoreServiceFactory;
    this.networkConnectionManagerFactoryProvider = networkConnectionManagerFactoryProvider;
    this.restoreNetworkConnectionFactory = restoreNetworkConnectionFactory;
    this.fileTesterService = fileTesterService;
    this.backupDownloader = backupDownloader;
  }

  /**
   * Keeps only the mount paths that are network paths and returns the name of each. They are
   * collected into a Set, so a share that shows up in several mount entries is returned once.
   */
  private Iterable<String> getNetworkSharesFromBackup(BackupInfo backupInfo) {
    return backupInfo.getMounts().stream()
        .map(MountEntry::getPath)
        .filter(NetworkPath::isNetworkPath)
        .map(TreePath::getName)
        .collect(Collectors.toSet());
  }

  /**
   * Starts from the storage system for the current settings and adds one network volume per share
   * recorded in the backup, so the original location policy and the mount check also see those
   * shares. Issues reported through the callback are only logged at warn level and are not
   * rethrown here. The original location restore, the mount check and restoreVssFeature use this
   * method; the alternate location restore builds its storage system without the backup's shares.
   */
  private StorageSystem createStorageSystemForRestoreToOriginalLocation(
      SettingStore settingStore, BackupInfo backupInfo) {
    Iterable<String> networkShares = getNetworkSharesFromBackup(backupInfo);
    StorageSystem storageSystem = storageSystemService.getStorageSystem(settingStore);
    for (String networkShareName : networkShares) {
      storageSystem.addNetworkVolume(networkShareName, issue -> LOGGER.warn("{}", issue));
    }
    return storageSystem;
  }

  /**
   * Spring applies this handler to InvalidPathException thrown from this controller's endpoints.
   * It logs the exception and answers 400 with the exception's title and message as the error
   * body.
   */
  @ResponseStatus(HttpStatus.BAD_REQUEST)
  @ExceptionHandler(InvalidPathException.class)
  ErrorInfo handleInvalidPathRequest(InvalidPathException ex) {
    LOGGER.error(ex.getMessage(), ex);
    return ErrorInfo.builder().title(ex.getTitle()).detail(ex.getMessage()).build();
  }

  /**
   * Queues a file restore back to where the files were backed up from. The body is optional;
   * without it loadSelectionModelEditor selects every mount path of the backup. overwrite and
   * restoreExtra default to false, restoreEmpty and verify to true. The response is built by
   * TaskUtil from the id of the submitted task.
   */
  @PostMapping("/{backupDate}/original")
  public ResponseEntity<?> queueRestoreToOriginalLocationTask(
      @PathVariable("backupDate") Instant backupDate,
      @RequestParam("backupType") BackupType backupType,
      @RequestParam("backupPath") String backupPath,
      @RequestParam(value = "overwrite", defaultValue = "false") boolean overwrite,
      @RequestParam(value = "restoreExtra", defaultValue = "false") boolean restoreExtra,
      @RequestParam(value = "restoreEmpty", defaultValue = "true") boolean restoreEmpty,
      @RequestParam(value = "verify", defaultValue = "true") boolean verify,
      @RequestParam(value = "alternateServer", required = false) String alternateServer,
      @RequestBody(required = false) SelectionModel selectionModel,
      UriComponentsBuilder uriComponentsBuilder)
      throws ResourceNotFoundException, IOException, StoragePlatformException,
          BackupAccountCheckException, BackupAccountRequiredException {

    // Account check shared by all restore endpoints. Both the encryption key and the credentials
    // must be present, and the unguarded get() calls further down rely on it.
    AccountInfo accountInfo = accountSettingsManager.getAccountInfo();
    Optional<String> encryptionKeyOpt = accountInfo.getEncryptionKey();
    Optional<AccountCredentials> accountCredentialsOpt = accountInfo.getAccountCredentials();

    if (encryptionKeyOpt.isEmpty() || accountCredentialsOpt.isEmpty()) {
      LOGGER.error(strRes.getString("a.backup.account.is.required.for.this.action"));
      throw new BackupAccountRequiredException(strRes);
    }

    SettingStore settingStore = accountSettingsManager.getSettingStore();

    // Runs before locateBackup, so for online, HSM and rollup backups the layout info is
    // downloaded before the backup is looked up. Other types skip this step.
    updateBackupLayout(
        backupType, accountCredentialsOpt.get(), settingStore, backupDate, alternateServer);

    // TaskDto.toBackupType maps the request's BackupType to the platform type that the
    // BackupDescriptor and BackupFinder use.
    BackupDescriptor backupDescriptor =
        new BackupDescriptor(TaskDto.toBackupType(backupType), backupPath, backupDate);
    // Throws ResourceNotFoundException when the backup cannot be found or opened; nothing has been
    // queued at that point.
    BackupInfo backupInfo =
        locateBackup(
            encryptionKeyOpt.get(), backupDescriptor, settingStore, accountCredentialsOpt.get());

    // Fresh per request and passed through startRestore into the task, which gets the issues
    // gathered for this restore.
    IssueCollector issueCollector = new IssueCollector();

    // Built with the backup's network shares added, so items that came from a share can be matched
    // to a volume by the original location policy.
    StorageSystem storageSystem =
        createStorageSystemForRestoreToOriginalLocation(settingStore, backupInfo);
    RestoreLocationPolicy restoreLocationPolicy =
        new OriginalRestoreLocationPolicy(storageSystem);
    // treePathFactory.create() supplies the base path the request's selection is loaded against. A
    // null body becomes Optional.empty and so selects every mount.
    BasicLayeredSelectionModelEditor filesSelectionModelEditor =
        loadSelectionModelEditor(
            backupInfo, treePathFactory.create(), Optional.ofNullable(selectionModel));

    RestoreScanConfigurationFactory scanConfigurationFactory =
        filesRestoreScanConfigurationFactory.createConfigurationFactory(
            treePathFactory,
            filesSelectionModelEditor,
            backupInfo,
            restoreLocationPolicy);

    // The verify flag goes into startRestore as compareHash. restart is always false for file
    // restores, and a missing alternateServer is passed on as Optional.empty.
    String taskId =
        startRestore(
            backupInfo,
            overwrite,
            restoreExtra,
            restoreEmpty,
            verify,
            storageSystem,
            scanConfigurationFactory,
            issueCollector,
            Optional.ofNullable(alternateServer),
            false);

    return TaskUtil.createTaskResponse(taskId, uriComponentsBuilder);
  }

  /**
   * Queues a file restore into restorePath instead of the original location. foldersMode (default
   * FULL) picks how the folder structure is rebuilt under that path. Like the original restore,
   * the selection body is optional, and the remaining flags have the same defaults.
   */
  @PostMapping("/{backupDate}/alternate")
  public ResponseEntity<?> queueRestoreToAlternateLocationTask(
      @PathVariable("backupDate") Instant backupDate,
      @RequestParam("backupType") BackupType backupType,
      @RequestParam("backupPath") String backupPath,
      @RequestParam("restorePath") String restorePath,
      @RequestParam(value = "overwrite", defaultValue = "false") boolean overwrite,
      @RequestParam(value = "restoreExtra", defaultValue = "false") boolean restoreExtra,
      @RequestParam(value = "restoreEmpty", defaultValue = "true") boolean restoreEmpty,
      @RequestParam(value = "foldersMode", defaultValue = "FULL") RestoreFoldersMode foldersMode,
      @RequestParam(value = "verify", defaultValue = "true") boolean verify,
      @RequestParam(value = "alternateServer", required = false) String alternateServer,
      @RequestBody(required = false) SelectionModel selectionModel,
      UriComponentsBuilder uriComponentsBuilder)
      throws ResourceNotFoundException, InvalidRestorePathOptionException, InvalidPathException,
          StoragePlatformException, IOException, BackupAccountCheckException, BackupAccountRequiredException {

    AccountInfo accountInfo = accountSettingsManager.getAccountInfo();
    Optional<String> encryptionKeyOpt = accountInfo.getEncryptionKey();
    Optional<AccountCredentials> accountCredentialsOpt = accountInfo.getAccountCredentials();

    if (encryptionKeyOpt.isEmpty() || accountCredentialsOpt.isEmpty()) {
      LOGGER.error(strRes.getString("a.backup.account.is.required.for.this.action"));
      throw new BackupAccountRequiredException(strRes);
    }

    // Looked up once and reused as the title of every path error this request can raise.
    String restoreErrorTitle = strRes.getString("restore.path.error.title");
    // A relative restorePath is rejected before any layout download or backup lookup takes place.
    if (!pathService.isAbsolute(restorePath)) {
      String errorMessage =
          MessageFormat.format(
              strRes.getString("restore.location.inaccessible"), restorePath);
      LOGGER.error(errorMessage);
      throw new InvalidPathException(restoreErrorTitle, errorMessage);
    }

    // From here the flow matches the original location restore until the restore path is checked.
    SettingStore settingStore = accountSettingsManager.getSettingStore();

    updateBackupLayout(
        backupType, accountCredentialsOpt.get(), settingStore, backupDate, alternateServer);

    BackupDescriptor backupDescriptor =
        new BackupDescriptor(TaskDto.toBackupType(backupType), backupPath, backupDate);
    BackupInfo backupInfo =
        locateBackup(
            encryptionKeyOpt.get(), backupDescriptor, settingStore, accountCredentialsOpt.get());

    // Has to run after locateBackup because a network restore path may need connection settings
    // taken from the backup's metadata. It returns the canonical form of restorePath, and each
    // policy below parses that form, not the raw request value.
    String canonicalRestorePath = testAlternativePath(restorePath, backupInfo, restoreErrorTitle);

    IssueCollector issueCollector = new IssueCollector();

    // Unlike the original location restore, no network volumes from the backup are added here.
    StorageSystem storageSystem = storageSystemService.getStorageSystem(settingStore);

    BasicLayeredSelectionModelEditor filesSelectionModelEditor =
        loadSelectionModelEditor(
            backupInfo, treePathFactory.create(), Optional.ofNullable(selectionModel));

    // FULL rebuilds the backed-up structure under the target and is the only mode given the
    // StorageSystemService rather than the StorageSystem. NONE uses a flat policy. MINIMAL also
    // receives the built selection from the same editor that the scan configuration receives.
    RestoreLocationPolicy restoreLocationPolicy;
    switch (foldersMode) {
      case FULL:
        restoreLocationPolicy =
            new AlternateRestoreLocationPolicy(
                storageSystemService, treePathFactory.parse(canonicalRestorePath));
        break;
      case NONE:
        restoreLocationPolicy =
            new FlatRestoreLocationPolicy(
                storageSystem, treePathFactory.parse(canonicalRestorePath));
        break;
      case MINIMAL:
        restoreLocationPolicy =
            new MinimalRestoreLocationPolicy(
                storageSystem,
                treePathFactory.parse(canonicalRestorePath),
                filesSelectionModelEditor.build());
        break;
      // Reached only by a RestoreFoldersMode constant that none of the cases above handle.
      default:
        throw new IllegalStateException("unsupported folders mode: " + foldersMode);
    }
    RestoreScanConfigurationFactory scanConfigurationFactory =
        filesRestoreScanConfigurationFactory.createConfigurationFactory(
            treePathFactory,
            filesSelectionModelEditor,
            backupInfo,
            restoreLocationPolicy);

    // Same call as in the original location restore; only the location policy inside
    // scanConfigurationFactory differs.
    String taskId =
        startRestore(
            backupInfo,
            overwrite,
            restoreExtra,
            restoreEmpty,
            verify,
            storageSystem,
            scanConfigurationFactory,
            issueCollector,
            Optional.ofNullable(alternateServer),
            false);

    return TaskUtil.createTaskResponse(taskId, uriComponentsBuilder);
  }

  /**
   * Only ONLINE, HSM and ROLLUP trigger a download; any other type returns without doing anything.
   * The Instant is turned into a BackupDate, a missing alternateServer into Optional.empty, and
   * telemetry is not recorded.
   */
  private void updateBackupLayout(BackupType backupType, AccountCredentials acc,
      SettingStore settingStore, Instant backupDate, String alternateServer)
      throws IOException, StoragePlatformException, BackupAccountCheckException {
    if (backupType == BackupType.ONLINE || backupType == BackupType.HSM
        || backupType == BackupType.ROLLUP) {
      backupDownloader.downloadLayoutInfo(acc, settingStore,
          BackupDate.fromInstant(backupDate), Optional.ofNullable(alternateServer),
          TelemetrySession.NO_OP);
    }
  }

  /**
   * Within one connection manager it first connects to the path (network paths only), then
   * canonicalizes it and tests write access. The connection comes first so that both steps can
   * reach a share. A path that is not writable raises InvalidPathException with a network or a
   * local message. An IOException from canonicalizing or testing becomes
   * InvalidRestorePathOptionException with the path and cause text. The manager is closed on every
   * exit, including the normal return.
   */
  private String testAlternativePath(String restorePath, BackupInfo backupInfo, String restoreErrorTitle)
      throws InvalidPathException, InvalidRestorePathOptionException {
    try (NetworkConnectionManager networkConnectionManager =
        networkConnectionManagerFactoryProvider.snap().create(true)) {
      connectToNetworkLocation(networkConnectionManager, restorePath, backupInfo);
      try {
        String canonicalRestorePath = pathService.getCanonicalPath(restorePath);
        // Write access is tested on the path as given, while the canonical form is what gets
        // returned.
        if (!fileTesterService.testWriteAccess(treePathFactory.parse(restorePath))) {
          if (NetworkPath.isNetworkPath(restorePath)) {
            throw new InvalidPathException(
                restoreErrorTitle,
                strRes.getString("network.restore.could.not.connect"));
          } else {
            throw new InvalidPathException(
                restoreErrorTitle,
                strRes.getString("restore.local.folder.write.access.denied"));
          }
        }
        return canonicalRestorePath;
      } catch (IOException ex) {
        String message =
            MessageFormat.format(
                strRes.getString("issue.processing.restore.path.0.1"),
                restorePath,
                ex.getMessage());
        LOGGER.error(message);
        throw new InvalidRestorePathOptionException(message);
      }
    }
  }

  /**
   * Does nothing for local paths. For a network path it first tries a direct connect, and only if
   * that returns false builds a configuration: from the backup's metadata for this target when one
   * can be made, otherwise a share path built from the name of the restore path's root with no
   * other option and empty credentials.
   */
  private void connectToNetworkLocation(NetworkConnectionManager networkConnectionManager,
      String restorePath, BackupInfo backupInfo) {
    Path target = Paths.get(restorePath);
    if (!NetworkPath.isNetworkPath(restorePath)) {
      return;
    }
    if (networkConnectionManager.connect(target)) {
      return;
    }
    try {
      NetworkConfiguration configuration = restoreNetworkConnectionFactory
          .createConfigurationFromBackupMetaData(backupInfo.getMetaInput().getMetaDataMap(), target)
          .orElse(new NetworkConfigurationService(
              NetworkPath.toNetworkSharePath(
                  treePathFactory, treePathFactory.parse(restorePath).getRoot().getName()),
              Optional.empty(),
              NetworkCredentialsManager.EMPTY));
      networkConnectionManager.connectAlternativeNetworkLocation(configuration);
    } catch (IOException ex) {
      LOGGER.warn(ex.getMessage(), ex);
    }
  }

  /**
   * Compares the mount points recorded in the backup with the volumes now present, without
   * queueing a task. Unlike the restore endpoints the selection body is required, and no layout
   * download is done. The result carries the start time in epoch milliseconds, the duration, and
   * one MountCheck per issue, plus an empty MountCheck for each recorded mount that had no issue.
   */
  @PostMapping("/{date}/check")
  public RestoreCheckResult restoreMountCheck(
      @PathVariable("date") Instant backupDate,
      @RequestParam("backupType") BackupType backupType,
      @RequestParam("backupPath") String backupPath,
      @RequestBody SelectionModel selectionModel)
      throws ResourceNotFoundException, BackupAccountRequiredException {

    LOGGER.info(strRes.getString("request.for.restore.mount.check.received"));

    AccountInfo accountInfo = accountSettingsManager.getAccountInfo();
    Optional<String> encryptionKeyOpt = accountInfo.getEncryptionKey();
    Optional<AccountCredentials> accountCredentialsOpt = accountInfo.getAccountCredentials();

    if (encryptionKeyOpt.isEmpty() || accountCredentialsOpt.isEmpty()) {
      LOGGER.error(strRes.getString("a.backup.account.is.required.for.this.action"));
      throw new BackupAccountRequiredException(strRes);
    }

    // The request's selection is loaded at User authority and built into the selection model that
    // VolumeChecks checks against.
    LayeredSelectionModelEditor editor = new BasicLayeredSelectionModelEditor();
    SelectionIO.load(selectionModel, treePathFactory.create(), editor, Authority.User);
    com.jalvelio.selection.SelectionModel selection = editor.build();

    SettingStore settingStore = accountSettingsManager.getSettingStore();

    StoragePlatformBackupType type = TaskDto.toBackupType(backupType);
    BackupDescriptor backupDescriptor = new BackupDescriptor(type, backupPath, backupDate);
    BackupInfo backupInfo =
        locateBackup(
            encryptionKeyOpt.get(), backupDescriptor, settingStore, accountCredentialsOpt.get());

    // Guava's transform returns a lazy view, so the function runs again each time the collection
    // is read. Null mount entries map to null paths.
    Collection<TreePath> previousMountPoints =
        Collections2.transform(backupInfo.getMounts(), mount -> mount != null ? mount.getPath() : null);

    // RestoreMountCheck receives the recorded mount points and a joiner on the platform's file
    // separator.
    Check restoreMountCheck =
        new RestoreMountCheck(previousMountPoints, Joiner.on(File.separator));

    VolumeCheck volumeCheck = new VolumeChecks(selection, restoreMountCheck);

    // The timing covers only building the storage system and running the check, not the backup
    // lookup above.
    long startedTime = System.currentTimeMillis();
    LOGGER.info(strRes.getString("starting.restore.mount.check"));
    StorageSystem storageSystem =
        createStorageSystemForRestoreToOriginalLocation(settingStore, backupInfo);
    // Run against the volumes of a storage system that includes the backup's network shares, so
    // recorded shares can be found.
    Iterable<Issue> issues = volumeCheck.check(storageSystem.listVolumes());
    LOGGER.info(strRes.getString("completed.restore.mount.check"));
    long elapsedTime = System.currentTimeMillis() - startedTime;

    RestoreCheckResult result = new RestoreCheckResult();
    result.setStarted(startedTime);
    result.setDuration(elapsedTime);

    List<MountCheck> mounts = result.getMounts();
    Collection<TreePath> mountsWithIssues = new ArrayList<>();
    for (Issue issue : issues) {
      MountCheck mountCheck = new MountCheck();

      // The first issue argument is taken as the mount path; an issue without arguments is filed
      // under "NONE". Each issue gets its own MountCheck, so a mount with two issues shows up
      // twice. For example, an issue whose args are {"X"} yields mount point "X", and "X" is
      // parsed into mountsWithIssues.
      String mountPath = issue.getArgs().length > 0 ? issue.getArgs()[0] : "NONE";
      mountsWithIssues.add(treePathFactory.parse(mountPath));
      mountCheck.setMountPoint(mountPath);
      mountCheck.getIssues().add(TaskDto.toIssue(issue));
      mounts.add(mountCheck);
    }
    // A recorded mount is treated as free of issues only if no parsed issue path is equal to it,
    // so this depends on TreePath equality between the parsed argument and the recorded path.
    previousMountPoints.stream()
        .filter(previousMountPoint -> !mountsWithIssues.contains(previousMountPoint))
        .forEach(
            previousMountPoint -> {
              MountCheck mountCheck = new MountCheck();
              mountCheck.setMountPoint(
                  previousMountPoint.getFullPath(Joiner.on(File.separatorChar)));
              mounts.add(mountCheck);
            });
    return result;
  }

  /**
   * Connects to the backup path first (the result is ignored), parses the key and asks
   * BackupFinder for the backup. An empty result or an IOException both become
   * ResourceNotFoundException with no filename and the descriptor's date as the name, giving the
   * message Resource "<date>" is expected. The IOException is kept as the cause, and the
   * connection manager is closed before returning or throwing.
   */
  private BackupInfo locateBackup(
      String encryptionKey,
      BackupDescriptor backupDescriptor,
      SettingStore settingStore,
      AccountCredentials accountCredentials)
      throws ResourceNotFoundException {
    try (NetworkConnectionManager networkConnectionManager =
        networkConnectionManagerFactoryProvider.snap().create(true)) {
      networkConnectionManager.connect(Paths.get(backupDescriptor.getPath()));
      SecureKey userEncryptionKey = SecureKey.fromString(encryptionKey);
      Optional<BackupInfo> backupInfoOpt =
          backupFinder.find(userEncryptionKey, backupDescriptor, settingStore, accountCredentials);
      if (backupInfoOpt.isEmpty()) {
        throw new ResourceNotFoundException(null, backupDescriptor.getDate().toString());
      }
      return backupInfoOpt.get();
    } catch (IOException ex) {
      ResourceNotFoundException resourceNotFoundException =
          new ResourceNotFoundException(null, backupDescriptor.getDate().toString());
      resourceNotFoundException.initCause(ex);
      throw resourceNotFoundException;
    }
  }

  /**
   * Loads the request's selection model into a new editor at User authority, using emptyPath as
   * the base path. Every caller in this class passes treePathFactory.create().
   */
  protected BasicLayeredSelectionModelEditor loadSelectionModelEditor(
      TreePath emptyPath, SelectionModel selectionModel) {
    BasicLayeredSelectionModelEditor editor = new BasicLayeredSelectionModelEditor();
    SelectionIO.load(selectionModel, emptyPath, editor, Authority.User);
    return editor;
  }

  /**
   * With a selection model present it delegates to the overload above. Without one it includes
   * every mount path of the backup in the User layer, so a restore request without a body restores
   * everything that was backed up.
   */
  private BasicLayeredSelectionModelEditor loadSelectionModelEditor(
      BackupInfo backupInfo, TreePath emptyPath, Optional<SelectionModel> selectionModel) {
    if (selectionModel.isPresent()) {
      return loadSelectionModelEditor(emptyPath, selectionModel.get());
    } else {
      BasicLayeredSelectionModelEditor editor = new BasicLayeredSelectionModelEditor();
      for (MountEntry entry : backupInfo.getMounts()) {
        editor.getLayerEditor(Authority.User).includeNode(entry.getPath());
      }
      return editor;
    }
  }

  /**
   * Has the creator build the RestoreTask from all inputs unchanged and submits it to the
   * executor. The returned string is the id the executor assigns, which the endpoints turn into
   * their response.
   */
  protected String startRestore(
      BackupInfo backupInfo,
      boolean overwrite,
      boolean restoreExtra,
      boolean restoreEmpty,
      boolean compareHash,
      StorageSystem storageSystem,
      RestoreScanConfigurationFactory scanConfigurationFactory,
      IssueCollector issueCollector,
      Optional<String> alternateServer,
      boolean restart) {
    RestoreTask task =
        restoreTaskCreator.create(
            backupInfo,
            overwrite,
            restoreExtra,
            restoreEmpty,
            compareHash,
            storageSystem,
            scanConfigurationFactory,
            issueCollector,
            alternateServer,
            restart);
    return executor.executeTask(task);
  }

  /**
   * Catches the UnsupportedOperationException thrown when an optional application restore service
   * is absent. It logs it and answers 400 with a localized title and the exception message, which
   * is null for the no-argument form used here.
   */
  @ResponseStatus(HttpStatus.BAD_REQUEST)
  @ExceptionHandler(UnsupportedOperationException.class)
  ErrorInfo handleUnsupportedOperationRequest(UnsupportedOperationException ex) {
    LOGGER.error(ex.getMessage(), ex);
    return ErrorInfo.builder()
        .title(strRes.format("unsupported.operation"))
        .detail(ex.getMessage())
        .build();
  }

  @Hidden
  @PostMapping("/{date}/applications")
  public ResponseEntity<?> queueRestoreApplicationsTask(
      @PathVariable("date") Instant backupDate,
      @RequestParam("backupType") BackupType backupType,
      @RequestParam("backupPath") String backupPath,
      @RequestParam(value = "verify", defaultValue = "true") boolean verify,
      @RequestParam(value = "alternateServer", required = false) String alternateServer,
      @RequestBody SelectionModel selectionModel,
      UriComponentsBuilder uriComponentsBuilder)
      throws ResourceNotFoundException, BackupAccountRequiredException, IOException {
    // An empty Optional throws here, before any account check or backup lookup.
    GenericVssRestoreService restoreService =
        genericVssRestoreService.orElseThrow(UnsupportedOperationException::new);
    String taskId =
        restoreVssFeature(
            backupDate,
            backupType,
            backupPath,
            verify,
            selectionModel,
            restoreService,
            Optional.ofNullable(alternateServer),
            false);
    return TaskUtil.createTaskResponse(taskId, uriComponentsBuilder);
  }

  /**
   * Same flow as the generic application restore, using the SQL restore service. The service type
   * fixes the transfer model type that restoreVssFeature looks up.
   */
  @PostMapping("/{date}/microsoft/sql/databases")
  public ResponseEntity<?> queueRestoreSqlTask(
      @PathVariable("date") Instant backupDate,
      @RequestParam("backupType") BackupType backupType,
      @RequestParam("backupPath") String backupPath,
      @RequestParam(value = "verify", defaultValue = "true") boolean verify,
      @RequestParam(value = "alternateServer", required = false) String alternateServer,
      @RequestBody SelectionModel selectionModel,
      UriComponentsBuilder uriComponentsBuilder)
      throws ResourceNotFoundException, BackupAccountRequiredException, IOException {
    SqlRestoreService restoreService =
        sqlRestoreService.orElseThrow(UnsupportedOperationException::new);
    String taskId =
        restoreVssFeature(
            backupDate,
            backupType,
            backupPath,
            verify,
            selectionModel,
            restoreService,
            Optional.ofNullable(alternateServer),
            false);
    return TaskUtil.createTaskResponse(taskId, uriComponentsBuilder);
  }

  /**
   * Same flow, using the Exchange restore service.
   */
  @PostMapping("/{date}/microsoft/exchange/databases")
  public ResponseEntity<?> queueRestoreExchangeTask(
      @PathVariable("date") Instant backupDate,
      @RequestParam("backupType") BackupType backupType,
      @RequestParam("backupPath") String backupPath,
      @RequestParam(value = "verify", defaultValue = "true") boolean verify,
      @RequestParam(value = "alternateServer", required = false) String alternateServer,
      @RequestBody SelectionModel selectionModel,
      UriComponentsBuilder uriComponentsBuilder)
      throws ResourceNotFoundException, BackupAccountRequiredException, IOException {
    ExchangeRestoreService restoreService =
        exchangeRestoreService.orElseThrow(UnsupportedOperationException::new);
    String taskId =
        restoreVssFeature(
            backupDate,
            backupType,
            backupPath,
            verify,
            selectionModel,
            restoreService,
            Optional.ofNullable(alternateServer),
            false);
    return TaskUtil.createTaskResponse(taskId, uriComponentsBuilder);
  }

  /**
   * Same flow, using the Hyper-V restore service.
   */
  @PostMapping("/{date}/microsoft/hyperv/virtualmachines")
  public ResponseEntity<?> queueRestoreHyperVTask(
      @PathVariable("date") Instant backupDate,
      @RequestParam("backupType") BackupType backupType,
      @RequestParam("backupPath") String backupPath,
      @RequestParam(value = "verify", defaultValue = "true") boolean verify,
      @RequestParam(value = "alternateServer", required = false) String alternateServer,
      @RequestBody SelectionModel selectionModel,
      UriComponentsBuilder uriComponentsBuilder)
      throws ResourceNotFoundException, BackupAccountRequiredException, IOException {
    HyperVRestoreService restoreService =
        hypervRestoreService.orElseThrow(UnsupportedOperationException::new);
    String taskId =
        restoreVssFeature(
            backupDate,
            backupType,
            backupPath,
            verify,
            selectionModel,
            restoreService,
            Optional.ofNullable(alternateServer),
            false);
    return TaskUtil.createTaskResponse(taskId, uriComponentsBuilder);
  }

  /**
   * The only application restore that passes a restart flag. Spring binds a missing restart
   * parameter as false, because a primitive boolean cannot hold null.
   */
  @PostMapping("/{date}/systemstate/writers")
  public ResponseEntity<?> queueRestoreSystemStateTask(
      @PathVariable("date") Instant backupDate,
      @RequestParam("backupType") BackupType backupType,
      @RequestParam("backupPath") String backupPath,
      @RequestParam(value = "verify", defaultValue = "true") boolean verify,
      @RequestParam(value = "alternateServer", required = false) String alternateServer,
      @RequestParam(value = "restart", required = false) boolean restart,
      @RequestBody SelectionModel selectionModel,
      UriComponentsBuilder uriComponentsBuilder)
      throws ResourceNotFoundException, BackupAccountRequiredException, IOException {
    // The factory must be present; a new service is created for each request.
    SystemStateRestoreService restoreService =
        systemStateRestoreServiceFactory.orElseThrow(UnsupportedOperationException::new).create();
    String taskId =
        restoreVssFeature(
            backupDate,
            backupType,
            backupPath,
            verify,
            selectionModel,
            restoreService,
            Optional.ofNullable(alternateServer),
            restart);
    return TaskUtil.createTaskResponse(taskId, uriComponentsBuilder);
  }

  /**
   * Shared body of all application restores: account check, backup lookup, a storage system with
   * the backup's network shares, then the service's transfer model, scenario configuration and
   * scan configuration factory. Unlike the file restores, no layout download happens. The restore
   * is always queued with overwrite, restoreExtra and restoreEmpty set to true, and verify becomes
   * compareHash. The connection manager stays open until the task has been submitted and this
   * method returns.
   */
  private <S extends VssRestoreService<T>, T> String restoreVssFeature(
        Instant backupDate,
        BackupType backupType,
        String backupPath,
        boolean verify,
        SelectionModel selectionModel,
        S restoreService,
        Optional<String> alternateServer,
        boolean restart)
        throws ResourceNotFoundException, BackupAccountRequiredException, IOException {

      AccountInfo accountInfo = accountSettingsManager.getAccountInfo();
      Optional<String> encryptionKeyOpt = accountInfo.getEncryptionKey();
      Optional<AccountCredentials> accountCredentialsOpt = accountInfo.getAccountCredentials();

      if (encryptionKeyOpt.isEmpty() || accountCredentialsOpt.isEmpty()) {
        LOGGER.error(strRes.getString("a.backup.account.is.required.for.this.action"));
        throw new BackupAccountRequiredException(strRes);
      }

      IssueCollector issueCollector = new IssueCollector();
      SettingStore settingStore = accountSettingsManager.getSettingStore();

      BackupDescriptor backupDescriptor =
          new BackupDescriptor(TaskDto.toBackupType(backupType), backupPath, backupDate);
      BackupInfo backupInfo =
          locateBackup(
              encryptionKeyOpt.get(), backupDescriptor, settingStore, accountCredentialsOpt.get());

      StorageSystem storageSystem =
          createStorageSystemForRestoreToOriginalLocation(settingStore, backupInfo);

      // The restore date is the request time, taken once and passed into the scan configuration.
      RestoreDate restoreDate = new RestoreDate(Instant.now());

      try (NetworkConnectionManager networkConnectionManager =
          networkConnectionManagerFactoryProvider.snap().create(true)) {

        // Connects to the backup location before the service reads its transfer model from the
        // backup.
        networkConnectionManager.connect(Paths.get(backupDescriptor.getPath()));

            // A backup without a model for this application raises ResourceNotFoundException. Its
            // filename argument is the sentence, so the message reads Resource "<name>" is
            // expected in "No <name> model found for <backupInfo>".
            Optional<T> transferModelOptional = restoreService.findTransferModel(backupInfo);
            if (transferModelOptional.isEmpty()) {
              String applicationName = restoreService.getName();
              throw new ResourceNotFoundException(
                  "No " + applicationName + " model found for " + backupInfo, applicationName);
            }

            VssRestoreScenarioConfiguration scenarioConfiguration =
                restoreService.createRestoreConfiguration(
                    transferModelOptional.get(), selectionModel, backupInfo, issueCollector);

            // The account id is required here; an account without one throws
            // AccountNotConnectedException at this point, after the scenario has been built.
            RestoreScanConfigurationFactory configurationFactory =
                scenarioFactory.createConfigurationFactory(
                    treePathFactory,
                    backupInfo,
                    issueCollector,
                    scenarioConfiguration,
                    storageSystem,
                    accountInfo.getAccountId().orElseThrow(AccountNotConnectedException::new),
                    restoreDate);

        // The three true literals are overwrite, restoreExtra and restoreEmpty in startRestore's
        // parameter order.
        return startRestore(
            backupInfo,
            true,
            true,
            true,
            verify,
            storageSystem,
            configurationFactory,
            issueCollector,
            alternateServer,
            restart);
      }
    }

  /**
   * Checked exception declared by the endpoints when a backup or an application model cannot be
   * found. Its message is built only from the two constructor arguments.
   */
  static class ResourceNotFoundException extends Exception {

    ResourceNotFoundException(String resourceFilename, String resourceName) {
      super(buildDefaultMessage(resourceFilename, resourceName));
    }

    /**
     * A null filename leaves out the location part. For example, (null, "2020") gives Resource
     * "2020" is expected, and ("a.xml", "b") gives Resource "b" is expected in "a.xml".
     */
    private static String buildDefaultMessage(String resourceFilename, String resourceName) {
      if (resourceFilename == null) {
        return "Resource \"" + resourceName + "\" is expected";
      }
      return "Resource \"" + resourceName + "\" is expected in \"" + resourceFilename + "\"";
    }
  }
}
