package com.jalvelio.vss.win32;

import com.jalvelio.common.CancellationSource;
import com.jalvelio.common.CancellationToken;
import com.jalvelio.common.FileRedirectTracker;
import com.jalvelio.common.NativeUtils;
import com.jalvelio.common.StringResource;
import com.jalvelio.common.thread.ThreadControl;
import com.jalvelio.common.TreePath;
import com.jalvelio.common.issue.IssueHandler;
import com.jalvelio.errors.win32.Win32Errors;
import com.jalvelio.scan.Volume;
import com.jalvelio.vss.VssBackupSet;
import com.jalvelio.vss.VssProvider;
import com.jalvelio.vss.VssWriterComponentId;
import com.jalvelio.vss.snapshot.VssSnapshot;
import com.google.common.collect.Maps;

import java.io.IOException;
import java.util.Collections;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.function.BiConsumer;
import java.util.function.Function;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Represents a collection of volume snapshots that are taken only for the volumes that participate in
 * a backup set.
 *
 */
public class Win32VssBackupSet implements VssBackupSet {
  private static final Logger LOGGER = LoggerFactory.getLogger(Win32VssBackupSet.class);
  private final StringResource strRes;
  private final Win32Services win32;
  private final Win32VssBackupComponents backup;
  private final UUID snapshotSetId;
  private final Map<String, VssSnapshot> snapshots;
  private final boolean snapshotsPersist;
  private final VssVolumeProvider vssVolumeProvider;
  private final BiConsumer<UUID, Map<String, VssSnapshot>> snapshotsInfoConsumer;
  private boolean closed;
  private boolean doSnapshotSetCalled;
  private boolean doSnapshotSetCancelled;
  private boolean abortBackupCalled;

  /**
   * Creates a new instance.
   */
  Win32VssBackupSet(
      StringResource strRes,
      Win32Services win32,
      Win32VssBackupComponents backup,
      UUID snapshotSetId,
      boolean snapshotsPersist,
      VssVolumeProvider vssVolumeProvider,
      BiConsumer<UUID, Map<String, VssSnapshot>> snapshotsInfoConsumer) {
    this.snapshots = Maps.newHashMap();
    this.strRes = strRes;
    this.win32 = win32;
    this.backup = backup;
    this.snapshotSetId = snapshotSetId;
    this.snapshotsPersist = snapshotsPersist;
    this.vssVolumeProvider = vssVolumeProvider;
    this.snapshotsInfoConsumer = snapshotsInfoConsumer;
  }

  /**
   * Returns the root path of the volume that contains the specified file.
   *
   * @param strRes string resource provider
   * @param win32 native methods provider
   * @param path file path to produce the volume root path for
   * @return a string consisting of the volume letter, a colon and backslash (e.g. {@code "C:\\"})
   * @throws IOException if failed to obtain the volume root path
   */
  static String getVolumeRootPath(StringResource strRes, Win32Services win32, String path)
      throws IOException {
    // The native call fills this buffer with a null-terminated path; its length is passed as the
    // capacity so the call cannot write past the end.
    char[] buffer = new char[261];
    if (!win32.GetVolumePathName(path, buffer, buffer.length)) {
      // GetLastError is read straight after the failing call, before any other native call can
      // replace the error code.
      int error = win32.GetLastError();
      throw Win32Errors.interpretIoError(
          strRes, strRes.getString("could.not.get.volume.root.path"), path, error);
    }

    // Only the characters before the first null are kept; the rest of the buffer is ignored.
    return NativeUtils.convertNullTerminatedCharArrayToString(buffer);
  }

  /**
   * Returns an internal string representation of a volume (commonly referred to a the "volume
   * GUID").
   *
   * @param strRes string resource provider
   * @param win32 native methods provider
   * @param volumeRootPath the volume root path (cf. {@link #getVolumeRootPath(StringResource,
   *     Win32Services, String)})
   * @return a string that identifies a volume (e.g. {@code
   *     "\\?\Volume{f605ea12-8878-4036-b25e-3a606180e280}\"}
   * @throws IOException if failed to get the volume internal representation
   */
  static String getVolumeUniqueName(StringResource strRes, Win32Services win32,
      String volumeRootPath) throws IOException {
    char[] buffer = new char[261];
    if (!win32.GetVolumeNameForVolumeMountPoint(volumeRootPath, buffer, buffer.length)) {
      int error = win32.GetLastError();
      throw Win32Errors.interpretIoError(
          strRes, strRes.getString("could.not.get.volume.unique.name"), volumeRootPath, error);
    }

    return NativeUtils.convertNullTerminatedCharArrayToString(buffer);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public boolean isEnabled() {
    return true;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public boolean isPersistent() {
    return snapshotsPersist;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public UUID getId() {
    return snapshotSetId;
  }

  /**
   * {@inheritDoc}
   *
   * <p>This implementation always returns an empty list.
   */
  @Override
  public Iterable<VssWriterComponentId> getExplicitlyIncludedComponents() {
    return Collections.emptyList();
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public String getVolumeNameForPath(String path) throws IOException {
    // we don't check here whether the path exists, only the volume where the path resides

    String volumeRootPath = getVolumeRootPath(strRes, win32, path);
    return getVolumeUniqueName(strRes, win32, volumeRootPath);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public boolean isVolumeSupported(String volumeName) {
    return backup.isVolumeSupported(volumeName);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public Win32VssSnapshot addVolume(String volumeName, VssProvider provider) {
    // Adding the same volume name twice returns the first snapshot, so each volume enters the VSS
    // snapshot set only once.
    if (snapshots.containsKey(volumeName)) {
      return (Win32VssSnapshot)snapshots.get(volumeName);
    }

    // A null provider is passed on as a null provider id.
    UUID providerId = provider != null ? provider.getId() : null;
    Win32VssSnapshot snapshot = backup.addToSnapshotSet(volumeName, providerId);
    snapshots.put(volumeName, snapshot);
    return snapshot;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public Optional<VssSnapshot> getForVolume(String volumeName) {
    return Optional.ofNullable(snapshots.get(volumeName));
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void start(CancellationToken cancellationToken) {
    doSnapshotSet(cancellationToken);
  }

  /**
   * Creates VSS snapshot for all volumes added to this backup set.
   *
   * @param cancellationToken a cancellation token
   * @throws com.jalvelio.vsstypes.VssException if a VSS-specific error occurred
   */
  void doSnapshotSet(CancellationToken cancellationToken) {
    // Set before the native call, so a failed or throwing DoSnapshotSet still counts as called;
    // abort() and close() then never start a second one.
    doSnapshotSetCalled = true;

    LOGGER.info(strRes.getString("starting.vss.snapshot"));

    try (VssAsync async = backup.doSnapshotSet()) {
      async.waitAndCheck(cancellationToken,
          error -> strRes.getString("vss.snapshot.creation.failed"));
    }

    // Reached only if waitAndCheck returned without throwing, including after cancellation. The
    // consumer receives this object's own map, not a copy.
    snapshotsInfoConsumer.accept(snapshotSetId, snapshots);

    // Cancellation is checked after the wait. The flag set here makes abort() skip AbortBackup and
    // leave cleanup to close().
    if (cancellationToken.isCancelled()) {
      LOGGER.info(strRes.getString("vss.snapshot.creation.cancelled"));
      doSnapshotSetCancelled = true;
    } else {
      LOGGER.info(strRes.getString("vss.snapshot.creation.successful"));
    }
  }

  @Override
  public void start(CancellationToken cancellationToken, IssueHandler issueHandler) {
    // Issues go to the handler this set was created with.
    start(cancellationToken);
  }

  @Override
  public void done(CancellationToken cancellationToken, IssueHandler issueHandler) {
    done(cancellationToken);
  }

  @Override
  public void abort(String source) {
    abort(CancellationSource.fromValue(source));
  }

  /**
   * Aborts the backup.
   *
   * @param source the source of the cancellation
   */
  @Override
  public void abort(CancellationSource source) {
    // Aborting before start still runs doSnapshotSet, with a token from
    // CancellationToken.cancelled.
    if (!doSnapshotSetCalled) {
      doSnapshotSet(CancellationToken.cancelled(source));
    }
    if (doSnapshotSetCancelled) {
      // snapshot set creation was cancelled; the snapshots are cleaned up in close()
      return;
    }
    // No volumes were added, so there is no snapshot to abort.
    if (snapshots.isEmpty()) {
      return;
    }

    // The flag makes AbortBackup run at most once, however often abort() is called.
    if (!abortBackupCalled) {
      // AbortBackup is called from a daemon thread and waited for with a timeout
      abortBackupCalled = true;

      try {
        ThreadControl control = ThreadControl.INSTANCE;
        Thread thread = control.newDaemonThread(() -> {
          LOGGER.info(strRes.getString("aborting.vss.backup"));
          backup.abortBackup();
          LOGGER.debug("vss abort backup completed");
        }, "Vss AbortBackup Invoker");

        thread.start();
        // Waits at most one minute (60000 ms). If AbortBackup hangs, abort() returns and the
        // daemon thread keeps running without holding the JVM open.
        thread.join(TimeUnit.MINUTES.toMillis(1));

        if (thread.isAlive()) {
          LOGGER.warn(strRes.getString("aborting.vss.backup.timed.out"));
        }
      } catch (InterruptedException ex) {
        // Only the waiting caller was interrupted; the AbortBackup thread is not stopped.
        throw new VssAbortBackupInterruptedException(
            strRes.getString("aborting.vss.backup.interrupted"), ex);
      }
    }
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public boolean isVolumeDeduplicationSupported(TreePath mountPoint) {
    return VssFunctions.isDeduplicationSupported(mountPoint, this, strRes);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public Optional<Function<TreePath, TreePath>> createMountPointRedirectionFunction(Volume volume,
      TreePath mountPoint, FileRedirectTracker fileRedirectTracker) {
    return VssUtils.createMountPointRedirectionFunction(vssVolumeProvider, this, volume, mountPoint,
        fileRedirectTracker, strRes);
  }

  @Override
  public void setBackupSucceeded(VssWriterComponentId componentId, boolean succeeded) {
    // NOP -- no writer components are involved in this implementation
  }

  @Override
  public void done(CancellationToken cancellationToken) {
    // NOP -- we will delete temporary VSS objects in close() so nothing to do here
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public Optional<String> saveAsXML() {
    return backup.saveAsXML();
  }

  /**
   * Closes backup-related resources, including temporary VSS objects, such as snapshots and the VSS
   * snapshot set.
   *
   * @throws VssAbortBackupInterruptedException if interrupted while aborting the backup
   */
  @Override
  public void close() {
    // close() is idempotent; a second call does nothing and rethrows nothing.
    if (closed) {
      return;
    }
    closed = true;

    RuntimeException exception = null;
    // A set that was never started is aborted first, so doSnapshotSet has run before the snapshots
    // are deleted. A failure here is kept and cleanup still continues.
    if (!doSnapshotSetCalled) {
      try {
        abort(CancellationSource.SYSTEM);
      } catch (RuntimeException ex) {
        exception = ex;
      }
    }

    try {
      // Every snapshot is closed even if one fails. The first failure is kept and later ones are
      // added to it as suppressed.
      for (VssSnapshot snapshot : snapshots.values()) {
        try {
          snapshot.close();
        } catch (RuntimeException ex) {
          if (exception == null) {
            exception = ex;
          } else {
            exception.addSuppressed(ex);
          }
        }
      }
    } finally {
      // In a finally block, so the snapshot set is deleted even if the loop ends with an Error.
      try {
        LOGGER.info(strRes.getString("deleting.vss.snapshot.set"));
        backup.deleteSnapshots(snapshotSetId);
      } catch (RuntimeException ex) {
        if (exception == null) {
          exception = ex;
        } else {
          exception.addSuppressed(ex);
        }
      }
    }

    // The first failure is rethrown only after all cleanup steps have been tried.
    if (exception != null) {
      throw exception;
    }
  }
}
