/*
 * Opens an existing local copy backup for sequential reading. The backup time comes from the
 * backup folder name; the backup's key and payload locations come from the BackupFinder; the
 * layout file next to the backup supplies the index id of the requested mount. A payload reader
 * provider and a decrypted index reader are then built and handed, together with the stored local
 * copy metadata, to a LocalCopyBackupTracker. If any step fails, the resources opened so far are
 * closed before the error is rethrown.
 */
package com.jalvelio.service.local.copy;

import com.jalvelio.StoragePlatformBackupType;
import com.jalvelio.backup.BackupDescriptor;
import com.jalvelio.backup.BackupFinder;
import com.jalvelio.backup.BackupInfo;
import com.jalvelio.backup.LocalCopyMetadataService;
import com.jalvelio.backup.layout.LayoutInfo;
import com.jalvelio.backup.layout.LayoutService;
import com.jalvelio.backup.snapshot.LocalCopyBackupTracker;
import com.jalvelio.backup.snapshot.LocalCopyOpenBackupFactory;
import com.jalvelio.backup.snapshot.LocalCopyPayloadReader;
import com.jalvelio.cloud.AccountCredentials;
import com.jalvelio.common.CancellationToken;
import com.jalvelio.common.StringResource;
import com.jalvelio.common.TreePath;
import com.jalvelio.common.file.FileService;
import com.jalvelio.datapack.channel.DataPackInputChannel;
import com.jalvelio.dto.backup.LocalCopyMetadata;
import com.jalvelio.indexio.IndexHeader;
import com.jalvelio.indexio.IndexSequentialReader;
import com.jalvelio.indexio.SequentialIndexDataInput;
import com.jalvelio.layout.MountEntry;
import com.jalvelio.layout.MountType;
import com.jalvelio.restore.NoMorePayloadsException;
import com.jalvelio.restore.PayloadReaderProvider;
import com.jalvelio.restore.snapshot.SnapshotPayloadReaderProvider;
import com.jalvelio.security.DecryptionService;
import com.jalvelio.security.SecureKey;
import com.jalvelio.security.SecurityService;
import com.jalvelio.settings.SettingStore;
import com.jalvelio.snapshot.PayloadReader;
import com.jalvelio.snapshot.SnapshotReferencedPayloadReaderSupplierFactory;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;

import java.io.Closeable;
import java.io.IOException;
import java.nio.channels.SeekableByteChannel;
import java.nio.file.Path;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.temporal.TemporalAccessor;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.UUID;

public class LocalCopyOpenBackupFactoryService implements LocalCopyOpenBackupFactory {
  private final LocalCopyMetadataService localCopyMetadataService;
  private final FileService fileService;
  private final LayoutService layoutService;
  private final StringResource strRes;

  public LocalCopyOpenBackupFactoryService(LocalCopyMetadataService localCopyMetadataService,
      FileService fileService, LayoutService layoutService, StringResource strRes)
  {
    this.localCopyMetadataService = localCopyMetadataService;
    this.fileService = fileService;
    this.layoutService = layoutService;
    this.strRes = strRes;
  }

  /**
   * The last element of backup must be a 14-digit UTC timestamp in the pattern yyyyMMddHHmmss; any
   * other name makes the parse throw a DateTimeParseException. The parent directory becomes the
   * backup location in the descriptor.
   */
  public LocalCopyBackupTracker openNewBackupTracker(Path backup, TreePath mountPath,
      AccountCredentials accountCredentials, SecurityService securityService, SettingStore settingStore,
      CancellationToken cancellationToken, BackupFinder backupFinder)
      throws IOException
  {
    Path fileName = backup.getFileName();
    if (fileName == null) {
      throw new IllegalStateException("Parent file name cannot be null");
    }
    String fileTime = fileName.toString();
    TemporalAccessor time = DateTimeFormatter.ofPattern("yyyyMMddHHmmss")
        .withLocale(Locale.UK)
        .withZone(ZoneOffset.UTC)
        .parse(fileTime);
    Path parentPath = backup.getParent();
    if (parentPath == null) {
      throw new IllegalStateException("Parent path cannot be null");
    }
    BackupDescriptor descriptor =
        new BackupDescriptor(StoragePlatformBackupType.LOCAL, parentPath.toString(), Instant.from(time));
    BackupInfo backupInfo =
        locateBackup(accountCredentials.getEncryptionKey(), descriptor, settingStore,
            accountCredentials, backupFinder);
    SecureKey backupKey = backupInfo.getBackupKey();
    UUID mountId = getMountId(backup, securityService, backupKey, mountPath, fileTime);
    // On success the tracker receives this list, which holds the payload reader provider, and so
    // takes over closing it.
    List<Closeable> closeableList = Lists.newArrayList();
    PayloadReaderProvider targetPayloadReaderProvider =
        createPayloadReaderProvider(securityService, backupInfo, backupKey, backup, mountId, cancellationToken);
    closeableList.add(targetPayloadReaderProvider);
    SeekableByteChannel targetIndexByteChannel = null;
    try {
      PayloadReader payloadReader = targetPayloadReaderProvider.from(0, 0L);
      targetIndexByteChannel = backupInfo.getMountInput(mountId).openIndexChannel();
      DataPackInputChannel targetInputChannel =
          new DataPackInputChannel(IndexHeader.MAGIC, targetIndexByteChannel, backupKey, securityService);
      IndexSequentialReader indexReader = new IndexSequentialReader(new SequentialIndexDataInput(targetInputChannel));
      Optional<LocalCopyMetadata> backupMetadataOld = localCopyMetadataService.getBackupMetadata(backup);
      // Missing metadata throws IllegalStateException inside the try, so the opened channel and
      // provider are still closed.
      Preconditions.checkState(backupMetadataOld.isPresent(), "Local copy metadata is required");

      return new LocalCopyBackupTracker(indexReader, payloadReader, closeableList,
          backupMetadataOld.get(), new LocalCopyPayloadReader(payloadReader,
          indexReader), backup, mountId, backupKey);
    } catch (Throwable t) {
      closeSuppressed(targetIndexByteChannel, t);
      closeSuppressed(targetPayloadReaderProvider, t);
      throw t;
    }
  }

  /**
   * Accepts null, so a channel that was never opened can be passed safely.
   */
  private static void closeSuppressed(Closeable closeable, Throwable t) {
    if (closeable == null) {
      return;
    }
    try {
      closeable.close();
    } catch (IOException | RuntimeException e) {
      t.addSuppressed(e);
    }
  }

  @Override
  public Optional<LocalCopyMetadata> getLocalCopyMetaData(Path backupPath)
  {
    try {
      return localCopyMetadataService.getBackupMetadata(backupPath);
    } catch (IOException e) {
      return Optional.empty();
    }
  }

  /**
   * The user key is built from the account's encryption key string. A backup the finder cannot
   * locate results in an IllegalStateException rather than an empty result.
   */
  private BackupInfo locateBackup(String encryptionKey, BackupDescriptor descriptor, SettingStore settingStore,
      AccountCredentials accountCredentials, BackupFinder backupFinder) throws IOException {
    SecureKey userKey = SecureKey.fromString(encryptionKey);
    Optional<BackupInfo> optional = backupFinder.find(userKey, descriptor, settingStore, accountCredentials);
    return optional.orElseThrow(() -> new IllegalStateException("could not get backup info"));
  }

  /**
   * The layout file sits inside the backup folder and is named after it; for example, folder
   * /copies/a/T gives /copies/a/T/T.layout. Mount entries are decrypted with the backup key, and
   * the first entry whose path matches the expected mount path wins. If none matches,
   * NoMorePayloadsException is thrown.
   */
  private UUID getMountId(Path parent, DecryptionService decryptionService, SecureKey backupKey, TreePath mountPoint,
      String backupTime) throws IOException {
    LayoutInfo layoutInfo = layoutService.loadLayoutInfo(parent.resolve(parent.getFileName() + ".layout"));
    ImmutableList<MountEntry> mounts = layoutInfo.getMounts(decryptionService, backupKey);
    for (MountEntry mount : mounts) {
      if (mount.getPath().equals(getMountPath(mount, mountPoint, backupTime))) {
        return mount.getIndexId();
      }
    }
    throw new NoMorePayloadsException("Could not find mount Id");
  }

  /**
   * For a META mount at the same depth as the requested path, the requested path must end in
   * "meta" and have at least two parents, and its middle element is replaced by this backup's
   * time. For example, a/b/meta with backup time T becomes a/T/meta. Any other mount is compared
   * against the requested path unchanged.
   */
  private TreePath getMountPath(MountEntry entry, TreePath mountPath, String backupTime) {
    if (entry.getType() == MountType.META
        && entry.getPath().getElementCount() == mountPath.getElementCount()) {
      String metaName = "meta";
      Preconditions.checkState(mountPath.getName().equals("meta"), "Meta mount point invalid");
      java.util.Optional<TreePath> pathToDate = mountPath.getParent();
      Preconditions.checkState(pathToDate.isPresent(), "Meta mount point invalid");
      java.util.Optional<TreePath> pathToId = pathToDate.get().getParent();
      Preconditions.checkState(pathToId.isPresent(), "Meta mount point invalid");
      return pathToId.get().append(backupTime).append(metaName);
    } else {
      return mountPath;
    }
  }

  /**
   * The supplier and the provider share the backup key, the cancellation token and the file
   * service. The supplier also takes the payload container paths from the backup info, so payloads
   * are read from the containers that the finder reported.
   */
  private PayloadReaderProvider createPayloadReaderProvider(SecurityService securityService, BackupInfo backupInfo,
      SecureKey backupKey, Path backupPath, UUID mountId, CancellationToken cancellationToken) throws IOException {
    SnapshotReferencedPayloadReaderSupplierFactory payloadSupplier =
        new SnapshotReferencedPayloadReaderSupplierFactory(strRes, backupKey, backupInfo.getPayloadContainerPaths(),
            cancellationToken, fileService);
    return new SnapshotPayloadReaderProvider(strRes, backupPath, mountId, payloadSupplier, securityService,
        backupKey, cancellationToken, fileService);
  }
}
