/*
 * Creates and manages a Windows shadow-copy snapshot set that has no writers. A path is turned
 * into its volume's unique name through two Win32 calls. Each volume name is registered once in a
 * name-keyed map through the backup components object. doSnapshotSet then creates the snapshots
 * while a freeze monitor runs and the commit time is measured, hands the map to the info consumer,
 * and checks every snapshot for a device object. abort and close both run snapshot creation first,
 * with a cancelled token, if it never ran; close then releases each snapshot, deletes the set and
 * rethrows the first failure it collected.
 */
package com.jalvelio.vss.win32;

import com.jalvelio.common.CancellationSource;
import com.jalvelio.common.CancellationToken;
import com.jalvelio.common.FileRedirectTracker;
import com.jalvelio.common.NativeUtils;
import com.jalvelio.common.StringResource;
import com.jalvelio.common.thread.ThreadControl;
import com.jalvelio.common.TreePath;
import com.jalvelio.errors.win32.Win32Errors;
import com.jalvelio.scan.Volume;
import com.jalvelio.vss.VssBackupSet;
import com.jalvelio.vss.VssProvider;
import com.jalvelio.vss.VssWriterComponentId;
import com.jalvelio.vss.snapshot.VssSnapshot;
import com.jalvelio.vss.VssException;
import com.google.common.collect.Maps;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.function.LongSupplier;
import java.util.function.Supplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Win32VssBackupSet implements VssBackupSet {
  private static final Logger LOGGER = LoggerFactory.getLogger(Win32VssBackupSet.class);

  private final StringResource strRes;
  private final Win32Services win32;
  private final Win32VssBackupComponents backup;
  private final UUID snapshotSetId;
  /**
   * Keyed by the volume name given to addVolume. It is the only place snapshots are stored, and
   * close and the device-object check iterate it.
   */
  private final Map<String, VssSnapshot> snapshots = Maps.newHashMap();
  private final boolean snapshotsPersist;
  private final VssVolumeProvider vssVolumeProvider;

  private final BiConsumer<UUID, Map<String, VssSnapshot>> snapshotsInfoConsumer;
  private final Supplier<Win32VssBackupComponents> freezeMonitorFactory;
  /**
   * Replaceable through setClock, so the commit duration measured in doSnapshotSet can be driven
   * by any time source.
   */
  private LongSupplier clock = System::currentTimeMillis;
  private VssWriterFreezeMonitor freezeMonitor;

  /**
   * Stays -1 until doSnapshotSet's finally block runs; whole seconds, truncated, so 61999 ms gives
   * 61.
   */
  private long commitSeconds = -1;
  private boolean closed;
  /**
   * Set at the very start of doSnapshotSet, even if creation then throws, so abort and close never
   * start a second creation.
   */
  private boolean doSnapshotSetCalled;
  private boolean doSnapshotSetCancelled;
  private boolean abortBackupCalled;

  Win32VssBackupSet(
    StringResource strRes,
    Win32Services win32,
    Win32VssBackupComponents backup,
    UUID snapshotSetId,
    boolean snapshotsPersist,
    VssVolumeProvider vssVolumeProvider,
    BiConsumer<UUID, Map<String, VssSnapshot>> snapshotsInfoConsumer) {

    // A null freeze monitor factory makes doSnapshotSet use a disabled monitor.
    this(strRes, win32, backup, snapshotSetId, snapshotsPersist, vssVolumeProvider,
      snapshotsInfoConsumer, null);
  }

  Win32VssBackupSet(
    StringResource strRes,
    Win32Services win32,
    Win32VssBackupComponents backup,
    UUID snapshotSetId,
    boolean snapshotsPersist,
    VssVolumeProvider vssVolumeProvider,
    BiConsumer<UUID, Map<String, VssSnapshot>> snapshotsInfoConsumer,
    Supplier<Win32VssBackupComponents> freezeMonitorFactory) {

    this.strRes = strRes;
    this.win32 = win32;
    this.backup = backup;
    this.snapshotSetId = snapshotSetId;
    this.snapshotsPersist = snapshotsPersist;
    this.vssVolumeProvider = vssVolumeProvider;
    this.snapshotsInfoConsumer = snapshotsInfoConsumer;
    this.freezeMonitorFactory = freezeMonitorFactory;
  }

  void setClock(LongSupplier clock) {
    this.clock = clock;
  }

  long getCommitSeconds() {
    return commitSeconds;
  }

  VssWriterFreezeMonitor getFreezeMonitor() {
    return freezeMonitor;
  }

  static String getVolumeRootPath(StringResource strRes, Win32Services win32, String path)
    throws IOException {

    // The buffer length is passed as its capacity, and the result is read up to the first NUL
    // character.
    char[] buffer = new char[261];

    // For volume mount point this call returns the volume mount point path and not the
    // root volume path.
    if (!win32.GetVolumePathName(path, buffer, buffer.length)) {
      // GetLastError is read right after the failed call, before any other native call can
      // overwrite the thread's last error.
      int error = win32.GetLastError();
      throw Win32Errors.interpretIoError(
        strRes,
        strRes.getString("could.not.get.volume.root.path"),
        path,
        error);
    }

    return NativeUtils.convertNullTerminatedCharArrayToString(buffer);
  }

  static String getVolumeUniqueName(StringResource strRes, Win32Services win32,
    String volumeRootPath) throws IOException {

    char[] buffer = new char[261];

    if (!win32.GetVolumeNameForVolumeMountPoint(volumeRootPath, buffer, buffer.length)) {
      int error = win32.GetLastError();
      throw Win32Errors.interpretIoError(
        strRes,
        strRes.getString("could.not.get.volume.unique.name"),
        volumeRootPath,
        error);
    }

    return NativeUtils.convertNullTerminatedCharArrayToString(buffer);
  }

  @Override
  public boolean isEnabled() {
    return true;
  }

  public boolean isPersistent() {
    return snapshotsPersist;
  }

  public UUID getId() {
    return snapshotSetId;
  }

  public Iterable<VssWriterComponentId> getExplicitlyIncludedComponents() {
    return Collections.emptyList();
  }

  @Override
  public String getVolumeNameForPath(String path) throws IOException {
    // Two steps: first the volume root or mount point path, then the unique volume name for that
    // root.
    String volumeRootPath = getVolumeRootPath(strRes, win32, path);
    return getVolumeUniqueName(strRes, win32, volumeRootPath);
  }

  @Override
  public boolean isVolumeSupported(String volumeName) {
    return backup.isVolumeSupported(volumeName);
  }

  @Override
  public Win32VssSnapshot addVolume(String volumeName, VssProvider provider) {
    // Adding the same volume again returns the registered snapshot and does not call
    // addToSnapshotSet a second time. The cast holds because only this method puts entries into
    // the map, and always a Win32VssSnapshot.
    if (snapshots.containsKey(volumeName)) {
      return (Win32VssSnapshot)snapshots.get(volumeName);
    }

    // A null provider is passed on as a null provider id.
    UUID providerId = provider != null ? provider.getId() : null;

    Win32VssSnapshot snapshot = backup.addToSnapshotSet(volumeName, providerId);

    snapshots.put(volumeName, snapshot);

    return snapshot;
  }

  public Optional<VssSnapshot> getForVolume(String volumeName) {
    return Optional.ofNullable(snapshots.get(volumeName));
  }

  public void start(CancellationToken cancellationToken) {
    doSnapshotSet(cancellationToken);
  }

  void doSnapshotSet(CancellationToken cancellationToken)  {
    doSnapshotSetCalled = true;
    LOGGER.info(strRes.getString("starting.vss.snapshot"));

    // Without a factory a disabled monitor is used, so the start, stop and describeLongestFrozen
    // calls below need no null checks.
    freezeMonitor = freezeMonitorFactory == null
      ? VssWriterFreezeMonitor.disabled(strRes)
      : new VssWriterFreezeMonitor(strRes, freezeMonitorFactory);

    long startedAt = clock.getAsLong();
    freezeMonitor.start();
    try {
      // try-with-resources closes the async handle before the finally block stops the monitor.
      // waitAndCheck waits for completion while watching the token.
      try (VssAsync async = backup.doSnapshotSet()) {
        async.waitAndCheck(cancellationToken, error -> strRes.getString("vss.snapshot.creation.failed"));
      }
    } finally {
      // Runs on success, on cancellation and on failure. Example: a start at 1000 ms and an end at
      // 75500 ms give 74 s, which is over 60, so a warning names the longest-frozen writer.
      freezeMonitor.stop();
      commitSeconds = (clock.getAsLong() - startedAt) / 1000;
      if (commitSeconds > 60L) {
        LOGGER.warn(strRes.format("vss.snapshot.commit.exceeded.0.1.2",
          commitSeconds,
          60L,
          freezeMonitor.describeLongestFrozen()));
      }
    }

    // The live map is passed even when creation was cancelled, but not when waitAndCheck threw.
    snapshotsInfoConsumer.accept(snapshotSetId, snapshots);

    // The cancelled flag makes a later abort return early, and the device-object check is skipped.
    if (cancellationToken.isCancelled()) {
      LOGGER.info(strRes.getString("vss.snapshot.creation.cancelled"));
      doSnapshotSetCancelled = true;
      return;
    }

    checkSnapshotsHaveDeviceObjects();

    LOGGER.info(strRes.format("vss.snapshot.creation.successful.0", commitSeconds));
  }

  private void checkSnapshotsHaveDeviceObjects() {
    // Every volume is checked and logged before anything is thrown, so the error names all of the
    // failing volumes.
    List<String> volumesWithoutDeviceObject = new ArrayList<>();

    for (VssSnapshot snapshot : snapshots.values()) {
      if (!((Win32VssSnapshot)snapshot).hasDeviceObject()) {
        LOGGER.error(strRes.format("vsssnapshot.emptydeviceobject", snapshot.getVolumeName()));
        volumesWithoutDeviceObject.add(snapshot.getVolumeName());
      }
    }

    // One failing volume uses the singular message. Two or more are joined with ", ", e.g. "A, B".
    if (volumesWithoutDeviceObject.size() == 1) {
      throw new VssException(strRes.format("vsssnapshot.emptydeviceobject",
        volumesWithoutDeviceObject.get(0)));
    }

    if (!volumesWithoutDeviceObject.isEmpty()) {
      throw new VssException(strRes.format("vsssnapshot.emptydeviceobject.volumes",
        String.join(", ", volumesWithoutDeviceObject)));
    }
  }

  public void abort(CancellationSource source) {
    // An abort before start runs creation with an already cancelled token. If that token reports
    // cancelled, doSnapshotSetCancelled gets set and the next check returns.
    if (!doSnapshotSetCalled) {
      doSnapshotSet(CancellationToken.cancelled(source));
    }

    if (doSnapshotSetCancelled) {
      return;
    }

    // With no registered volumes there is nothing for abortBackup to undo.
    if (snapshots.isEmpty()) {
      return;
    }

    // abortBackup is attempted at most once per instance, even if abort is called again.
    if (!abortBackupCalled) {
      abortBackupCalled = true;
      try {
        ThreadControl control = ThreadControl.INSTANCE;
        // The caller waits at most one minute. If abortBackup hangs, the daemon thread keeps
        // running and only a warning is logged; being a daemon, it does not keep the JVM alive.
        Thread abortThread = control.newDaemonThread(() -> {
          LOGGER.info(strRes.getString("aborting.vss.backup"));
          backup.abortBackup();
          LOGGER.debug("vss abort backup completed");
        }, "Vss AbortBackup Invoker");
        abortThread.start();
        abortThread.join(TimeUnit.MINUTES.toMillis(1));
        if (abortThread.isAlive()) {
          LOGGER.warn(strRes.getString("aborting.vss.backup.timed.out"));
        }
      } catch (InterruptedException e) {
        throw new VssAbortBackupInterruptedException(
          strRes.getString("aborting.vss.backup.interrupted"),
          e);
      }
    }
  }

  public boolean isVolumeDeduplicationSupported(TreePath mountPoint) {
    return VssFunctions.isDeduplicationSupported(mountPoint, this, strRes);
  }

  public Optional<Function<TreePath, TreePath>> createMountPointRedirectionFunction(
    Volume volume,
    TreePath mountPoint,
    FileRedirectTracker fileRedirectTracker) {

    return VssUtils.createMountPointRedirectionFunction(
      vssVolumeProvider,
      this,
      volume,
      mountPoint,
      fileRedirectTracker,
      strRes);
  }

  public void setBackupSucceeded(VssWriterComponentId componentId, boolean succeeded) {
    // No-op: no writers take part in this snapshot set
  }

  public void done(CancellationToken cancellationToken) {
    // No-op: no writers take part in this snapshot set
  }

  public Optional<String> saveAsXML() {
    return backup.saveAsXML();
  }

  @Override
  public void close() {
    // closed is set before any work, so a close that throws is not repeated by a second call.
    if (closed) {
      return;
    }

    closed = true;

    // Close (release) all snapshots before deleting them

    RuntimeException exception = null;

    // A close before start goes through abort, which runs creation with a cancelled token. A
    // failure there becomes the primary exception.
    if (!doSnapshotSetCalled) {
      try {
        abort(CancellationSource.SYSTEM);
      } catch (RuntimeException ex) {
        exception = ex;
      }
    }

    try {
      // Every snapshot is closed even when an earlier one fails. The first failure is kept, and
      // later ones are attached as suppressed.
      for (VssSnapshot snapshot : snapshots.values()) {
        try {
          snapshot.close();
        } catch (RuntimeException closeEx) {
          if (exception == null) {
            exception = closeEx;
          } else {
            exception.addSuppressed(closeEx);
          }
        }
      }
    } finally {
      // delete all the snapshots
      try {
        LOGGER.info(strRes.getString("deleting.vss.snapshot.set"));
        // Being in finally, deletion also runs if the loop throws something not caught there, such
        // as an Error.
        backup.deleteSnapshots(snapshotSetId);
      } catch (RuntimeException deleteEx) {
        if (exception == null) {
          exception = deleteEx;
        } else {
          exception.addSuppressed(deleteEx);
        }
      }
    }

    // Thrown only after every cleanup step has run.
    if (exception != null) {
      throw exception;
    }
  }
}
