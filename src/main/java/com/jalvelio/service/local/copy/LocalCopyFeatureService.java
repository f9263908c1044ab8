/*
 * Manages the local copy setting by combining a model stored on disk through LocalCopyIOService
 * with profile settings that override its fields. getLocalCopyModelDisk fills in the default
 * target path, and getModel then applies the profile values, which makes it the source for the
 * enabled flag, the exported metadata and base lookups. validateModel checks a transfer model in a
 * fixed order: path kind, then absoluteness, then either a live network connection or write
 * access. setModel stores any network credentials in the credentials manager under a kept or new
 * id and then saves the model, while getTransferModel returns only the stored username to callers.
 */
package com.jalvelio.service.local.copy;

import com.jalvelio.backup.BackupMetadataService;
import com.jalvelio.common.NetworkPath;
import com.jalvelio.common.ProfileSettingsFactory;
import com.jalvelio.common.SettingsMapper;
import com.jalvelio.common.StringResource;
import com.jalvelio.common.TreePath;
import com.jalvelio.common.TreePathFactory;
import com.jalvelio.common.feature.IdentifiableFeature;
import com.jalvelio.common.file.FileService;
import com.jalvelio.common.file.FileTesterService;
import com.jalvelio.common.issue.IssueHandler;
import com.jalvelio.common.meta.MetaDataItem;
import com.jalvelio.common.meta.MetaDataService;
import com.jalvelio.dto.credentials.CredentialTransferModel;
import com.jalvelio.dto.credentials.CredentialsModel;
import com.jalvelio.dto.credentials.CredentialsType;
import com.jalvelio.dto.localcopy.LocalCopyBaseModel;
import com.jalvelio.dto.localcopy.LocalCopyModel;
import com.jalvelio.dto.localcopy.LocalCopyTransferModel;
import com.jalvelio.service.authentication.InvalidCredentialsException;
import com.jalvelio.service.credentials.CredentialsManagerService;
import com.jalvelio.service.credentials.NoCredentialPasswordException;
import com.jalvelio.service.locations.InvalidPathException;
import com.jalvelio.service.locations.LocationModelValidationService;
import com.jalvelio.service.network.NetworkFailureException;
import com.jalvelio.service.network.NetworkTesterService;
import com.jalvelio.settings.SettingStore;
import com.google.common.base.Strings;
import com.talrotro.meta.MetaDataUtils;
import com.sun.jna.Platform;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.NoSuchAlgorithmException;
import java.text.MessageFormat;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Acts both as an identifiable feature (fixed id and internal name) and as a metadata source that
 * exports the effective model as JSON.
 */
public class LocalCopyFeatureService implements IdentifiableFeature, MetaDataService {

  private static final Logger LOGGER = LoggerFactory.getLogger(LocalCopyFeatureService.class);

  /**
   * Profile setting keys read by getModel; when one is present, its value replaces the matching
   * field of the stored model.
   */
  public static final String LOCALCOPY_ENABLED = "localcopy.enabled";
  public static final String LOCALCOPY_PATH = "localcopy.path";
  public static final String LOCALCOPY_RETENTION_VALUE = "localcopy.retention";
  private static final String LOCALCOPY_GLOBAL_THRESHOLD = "localcopy.global.threshold";
  public static final int LOCAL_COPY_FEATURE_ID = 80;
  private static final String LOCAL_COPY_FEATURE_NAME = "LOCAL_COPY";

  private final LocalCopyIOService localCopyIOService;
  private final StringResource strRes;
  private final TreePathFactory treePathFactory;
  private final ProfileSettingsFactory profileSettingsFactory;
  private final LocalCopyBaseFinder localCopyBaseFinder;
  /**
   * Used as the path whenever the stored model has no path or no model is stored at all.
   */
  private final Path defaultLocalCopyTargetPath;
  private final CredentialsManagerService credentialsManagerService;
  private final NetworkTesterService networkTesterService;
  private final FileTesterService fileTesterService;

  public LocalCopyFeatureService(LocalCopyIOService localCopyIOService, StringResource strRes,
      TreePathFactory treePathFactory, ProfileSettingsFactory profileSettingsFactory,
      LocalCopyBaseFinder localCopyBaseFinder, Path defaultLocalCopyTargetPath,
      CredentialsManagerService credentialsManagerService, NetworkTesterService networkTesterService,
      FileTesterService fileTesterService) {
    this.localCopyIOService = localCopyIOService;
    this.strRes = strRes;
    this.treePathFactory = treePathFactory;
    this.profileSettingsFactory = profileSettingsFactory;
    this.localCopyBaseFinder = localCopyBaseFinder;
    this.defaultLocalCopyTargetPath = defaultLocalCopyTargetPath;
    this.credentialsManagerService = credentialsManagerService;
    this.networkTesterService = networkTesterService;
    this.fileTesterService = fileTesterService;
  }

  /**
   * The form the service's configuration uses: the network test comes from the location
   * validation service and the write test from the file service.
   */
  public LocalCopyFeatureService(LocalCopyIOService localCopyIOService, StringResource strRes,
      TreePathFactory treePathFactory, ProfileSettingsFactory profileSettingsFactory,
      LocalCopyBaseFinder localCopyBaseFinder, Path defaultLocalCopyTargetPath,
      CredentialsManagerService credentialsManagerService, LocationModelValidationService locationModelValidationService,
      FileService fileService, BackupMetadataService backupMetadataService,
      FileTesterService.AccessAspect accessAspect, MetaDataUtils metaDataUtils) {
    this(localCopyIOService, strRes, treePathFactory, profileSettingsFactory, localCopyBaseFinder, defaultLocalCopyTargetPath,
        credentialsManagerService, locationModelValidationService.getNetworkTesterService(), new FileTesterService(fileService));
  }

  /**
   * Reads the profile-aware model, so a profile can turn credentials off. The result is empty when
   * credentials are disabled, when no id is stored, or when the manager holds no entry for that
   * id.
   */
  public Optional<CredentialsModel> getCredentials() {
    if (!getModel().isCredentialsEnabled()) {
      return Optional.empty();
    }

    Optional<UUID> credentialsId = getModel().getCredentialsId();

    return credentialsId.flatMap(credentialsManagerService::getCredentialModel);
  }

  /**
   * A disabled model is accepted without any checks. Otherwise checkRightPathType runs before
   * parsing, so a path of the wrong kind or a relative path is rejected before any disk or network
   * access.
   */
  public void validateModel(LocalCopyTransferModel model) throws InvalidPathException {
    if (!model.isEnabled()) {
      return;
    }

    String path = model.getPath();

    checkRightPathType(model, path);

    TreePath treePath = this.treePathFactory.parse(path);

    try {
      if (NetworkPath.isNetworkPath(path)) {

        // The saved id is passed along so that a blank password in the incoming credentials can be
        // filled from the stored entry by getCredentials.
        Optional<UUID> oldId = getLocalCopyModelDisk().getCredentialsId();
        // With credentials disabled in the form, the connection test runs without credentials even
        // if some were entered.
        Optional<CredentialsModel> credentials =
            model.isCredentialsEnabled() ? model.getCredentials() : Optional.empty();
        this.networkTesterService
            .testNetworkConnection(treePath.getFullPath(File.separator), getCredentials(credentials, oldId),
                IssueHandler.empty(), true);

      } else if (!this.fileTesterService.testWriteAccess(treePath)) {
        String msg =
            MessageFormat.format(this.strRes.getString("localcopy.write.access.denied.location.0"),
                path);
        throw new IOException(msg);
      }
    } catch (NoCredentialPasswordException | InvalidCredentialsException | IOException ex) {
      LOGGER.error(ex.getMessage(), ex);
      throw new InvalidPathException(
          this.strRes.getString("localcopy.invalid.location.title"),
          MessageFormat.format(this.strRes.getString("localcopy.access.denied.location.0"), path));
    }
  }

  /**
   * Takes no part in validation; callers are expected to run validateModel first. Credentials are
   * saved only when the transfer model carries them and the path is a network path. The
   * credentialsEnabled flag is copied into the model but does not decide whether credentials are
   * stored.
   */
  public void setModel(LocalCopyTransferModel model)
      throws IOException, InvalidPathException, InvalidCredentialsException,
      NetworkFailureException {
    try {
      String path = model.getPath();
      LocalCopyModel.Builder builder = new LocalCopyModel.Builder()
          .enabled(model.isEnabled())
          .path(path)
          .copiesToKeep(model.getCopiesToKeep())
          .credentialsEnabled(model.isCredentialsEnabled())
          .globalThreshold(model.getGlobalThreshold());

      // The id is read from the stored model, so repeated saves keep using one credentials entry
      // rather than adding a new one each time.
      Optional<UUID> oldId = getLocalCopyModelDisk().getCredentialsId();
      Optional<CredentialsModel> credentials = model.getCredentials();

      if (credentials.isPresent() && path != null && NetworkPath.isNetworkPath(path)) {
        // Example: the first save with no stored id creates a random UUID, and later saves reuse
        // it so addOrReplaceCredentialsModel overwrites the same entry.
        UUID credentialsId = oldId.orElse(UUID.randomUUID());
        this.credentialsManagerService.addOrReplaceCredentialsModel(
            new CredentialTransferModel(credentialsId, CredentialsType.LOCAL_COPY,
                credentials.get()));
        builder.credentialsId(credentialsId);
      } else {
        // A local path, or a model without credentials, drops any previous credentials entry. A
        // failed removal is only logged, and the model is still saved without an id.
        oldId.ifPresent(id -> {
          try {
            this.credentialsManagerService.removeCredentialModel(id);
          } catch (IOException | NoSuchAlgorithmException ex) {
            LOGGER.debug("Could not remove old local copy credentials");
          }
        });
      }

      this.localCopyIOService.setModel(builder.build());
    } catch (NoSuchAlgorithmException | NoCredentialPasswordException e) {
      String msg = this.strRes.getString("localcopy.could.not.save.credentials");
      LOGGER.error(msg, e);
      throw new IOException(msg);
    }
  }

  /**
   * Built from the disk model, not from getModel, so profile overrides do not appear here.
   * Credentials are rebuilt from the username alone, and the networkPath flag is derived from the
   * path.
   */
  public LocalCopyTransferModel getTransferModel() {
    LocalCopyModel model = getLocalCopyModelDisk();
    String path = model.getPath();
    LocalCopyTransferModel.Builder builder = new LocalCopyTransferModel.Builder()
        .path(path)
        .copiesToKeep(model.getCopiesToKeep())
        .enabled(model.isEnabled())
        .globalThreshold(model.getGlobalThreshold())
        .credentialsEnabled(model.isCredentialsEnabled())
        .networkPath(NetworkPath.isNetworkPath(path));

    // If the stored id points to an entry the manager no longer has, the transfer model carries no
    // credentials.
    model.getCredentialsId().ifPresent(id -> this.credentialsManagerService.getCredentialModel(id)
        .ifPresent(credentials -> builder
          .credentials(new CredentialsModel(credentials.getUsername()))));

    return builder.build();
  }

  /**
   * Starts from the disk model and overrides each field that has a profile setting. For example,
   * localcopy.retention=5 gives copiesToKeep 5 whatever is stored on disk.
   */
  public LocalCopyModel getModel() {
    LocalCopyModel.Builder builder = new LocalCopyModel.Builder(getLocalCopyModelDisk());

    try {
      Map<String, String> profileSettings = this.profileSettingsFactory.get();

      SettingsMapper
          .getSetting(profileSettings, LOCALCOPY_ENABLED)
          .ifPresent(isEnabledSetting -> builder.enabled(Boolean.valueOf(isEnabledSetting)));

      SettingsMapper
          .getSetting(profileSettings, LOCALCOPY_PATH)
          .ifPresent(builder::path);

      SettingsMapper
          .getSetting(profileSettings, LOCALCOPY_RETENTION_VALUE)
          .ifPresent(valueToKeep -> builder.copiesToKeep(Integer.valueOf(valueToKeep)));

      SettingsMapper
          .getSetting(profileSettings, LOCALCOPY_GLOBAL_THRESHOLD)
          .ifPresent(globalThreshold -> builder.globalThreshold(Long.valueOf(globalThreshold)));

    } catch (IOException ex) {
      // When the profile cannot be loaded, the failure is logged and the disk model is returned
      // unchanged.
      LOGGER.warn(this.strRes.getString("profile.fail.load"), ex);
    }

    return builder.build();
  }

  @Override
  public int getId() {
    return LOCAL_COPY_FEATURE_ID;
  }

  @Override
  public String getInternalName() {
    return LOCAL_COPY_FEATURE_NAME;
  }

  /**
   * Network share paths are offered only when running on Windows, as for snapshot exports.
   */
  public boolean isNetworkShareSupported() {
    return Platform.isWindows();
  }

  @Override
  public boolean isSupported() {
    return true;
  }

  @Override
  public boolean isEnabled(SettingStore store) {
    return isEnabled();
  }

  public boolean isEnabled() {
    return getModel().isEnabled();
  }

  @Override
  public Optional<MetaDataItem> metaData() {
    return this.localCopyIOService.toBytes(getModel())
        .map(bytes -> new MetaDataItem(
            this.treePathFactory.create("LocalCopyModel.json"), bytes));
  }

  @Override
  public boolean isEmpty(SettingStore store) {
    return true;
  }

  public Optional<LocalCopyBaseModel> findLocalBase(UUID accountId, String backupDate) {
    // Passes the profile-aware model so that the lookup uses the effective path and settings.
    return this.localCopyBaseFinder.getLocalCopyBaseModel(getModel(), accountId, backupDate);
  }

  /**
   * The model's networkPath flag must agree with whether the path looks like a network path, and
   * the path must then be absolute. For example, a relative local path passes the kind check but
   * is rejected at the end as an invalid location.
   */
  private void checkRightPathType(LocalCopyTransferModel model, String modelPath)
      throws InvalidPathException {
    try {
      Path path = Paths.get(modelPath);
      if (model.isNetworkPath()) {
        if (!NetworkPath.isNetworkPath(model.getPath())) {
          // This is the project's own InvalidPathException, so the java.nio catch below does not
          // swallow it and it reaches the caller directly.
          throw new InvalidPathException(
              this.strRes.getString("localcopy.invalid.location.title"),
              MessageFormat.format(this.strRes.getString("localcopy.invalid.path.network.0"),
                  path.toString()));
        }
      } else {
        if (NetworkPath.isNetworkPath(model.getPath())) {
          throw new InvalidPathException(
              this.strRes.getString("localcopy.invalid.location.title"),
              MessageFormat.format(this.strRes.getString("localcopy.invalid.path.local.0"),
                  path.toString()));
        }
      }
      // if the above tests pass, check absolute path condition
      if (path.isAbsolute()) {
        return;
      }
    } catch (java.nio.file.InvalidPathException ignored) {
      LOGGER.debug(MessageFormat.format("Could not convert local copy path {0}", modelPath));
    }

    throw new InvalidPathException(
        this.strRes.getString("localcopy.invalid.location.title"),
        MessageFormat.format(this.strRes.getString("localcopy.invalid.location.0"), modelPath));
  }

  /**
   * Returns the stored model, with the default target path filled in when its path is null, or a
   * fresh model holding only the default path when nothing is stored.
   */
  private LocalCopyModel getLocalCopyModelDisk() {
    Optional<LocalCopyModel> model = this.localCopyIOService.getModel();

    if (model.isPresent()) {
      LocalCopyModel.Builder builder = new LocalCopyModel.Builder(model.get());
      if (model.get().getPath() == null) {
        builder.path(this.defaultLocalCopyTargetPath.toString());
      }
      return builder.build();
    }

    // The Optional is always empty at this point, so the supplier always runs.
    return model.orElseGet(
        () -> new LocalCopyModel.Builder().path(this.defaultLocalCopyTargetPath.toString())
            .build());
  }

  /**
   * A blank password in the incoming credentials means "keep the saved password". For example, if
   * only the username was changed in the form, the result pairs the new username with the password
   * already stored under savedId. A blank password with no saved id, or with an id the manager no
   * longer holds, throws NoCredentialPasswordException.
   */
  private Optional<CredentialsModel> getCredentials(
      Optional<CredentialsModel> transferCredentialsModel, Optional<UUID> savedId)
      throws NoCredentialPasswordException {
    if (transferCredentialsModel.isPresent()) {
      CredentialsModel transferCredentials = transferCredentialsModel.get();
      if (Strings.isNullOrEmpty(transferCredentials.getPassword())) {
        if (savedId.isPresent()) {
          Optional<CredentialsModel> credentialModel =
              credentialsManagerService.getCredentialModel(savedId.get());
          if (credentialModel.isPresent()) {
            return Optional.of(
                new CredentialsModel(transferCredentials.getUsername(),
                    credentialModel.get().getPassword()));
          }
        }
        throw new NoCredentialPasswordException(
            this.strRes.getString("localcopy.could.credentials.not.found"));
      } else {
        return transferCredentialsModel;
      }
    } else {
      return Optional.empty();
    }
  }
}
