/*
 * Decides per volume mount whether changed-block tracking can be used during a backup, and builds
 * the suppliers that report which fixed-size chunks of each file changed. forVolume applies the
 * settings, backup-type, special-path and network-path checks and returns either a no-op ForVolume
 * or a ForCbtEnabledVolume. That object's create checks for a usable previous VSS snapshot and
 * returns a factory that, given a chunk size, opens a Tracker and wraps it in a Supplier. The
 * Supplier merges the tracker's bit set with a size-change marker and answers per-chunk queries,
 * treating everything as changed when an error occurs. Each rejection along the way yields the
 * disabled supplier rather than an exception.
 */
package com.jalvelio.backup;

import com.jalvelio.backup.patching.ItemChunkChangedSet;
import com.jalvelio.common.SpecialPath;
import com.jalvelio.common.StringResource;
import com.jalvelio.common.issue.IssueHandler;
import com.jalvelio.common.NetworkPath;
import com.jalvelio.common.TreePath;
import com.jalvelio.scan.ScanItem;
import com.jalvelio.vss.SnapshotServicesFacade;
import com.google.common.base.Preconditions;

import jakarta.annotation.Nullable;

import java.io.File;
import java.nio.file.Path;
import java.util.BitSet;
import java.util.Collections;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Creates ChangedSet.Supplier objects to supply chunk change information. Disabled when no change
 * tracking is available or supported by settings
 */
public class CbtSupplierService {
  private static final Logger LOGGER = LoggerFactory.getLogger(CbtSupplierService.class);

  private final StringResource stringResource;
  private final Settings settings;
  private final Tracker.Factory trackerFactory;

  /**
   * Built once in the constructor with an empty issue handler, and used only to check that the
   * previous snapshot still exists.
   */
  private final SnapshotServicesFacade snapshotServices;

  /** Contract for obtaining file change information for a volume. */
  public interface Tracker extends AutoCloseable {
    /** Returns a bit set of 0-based chunk index's with the provided chunkSize changed in the file. */
    BitSet getFileChanges(Path path, long currentFileSize) throws Exception;

    /**
     * Called by the Supplier's close, or by the chunk-size factory in create when building the
     * Supplier fails, so whoever holds the returned Supplier owns the tracker.
     */
    void close() throws Exception;

    interface VolumeMountPoint {
      String getVolumeName();

      TreePath getPath();
    }

    interface Factory {
      /**
       * Used by the no-argument constructor; create always throws, and the chunk-size factory in
       * create would catch that and return the disabled supplier with a warning.
       */
      Factory NA =
              (volume, previousSnapshot, currentSnapshot, blockSize) -> {
                throw new UnsupportedOperationException();
              };

      /**
       * sizeInBytes receives the chunk size passed to the supplier factory, so the returned bit
       * set is indexed in chunks of that size.
       */
      Tracker create(
              VolumeMountPoint volume, UUID previousSnapshot, UUID currentSnapshot, int sizeInBytes)
              throws Exception;
    }
  }

  /** True if backup types is supported otherwise unsupported type is provided */
  public static class BackupSupport {
    private final boolean supported;
    private final String unsupportedBackupType;

    private BackupSupport(boolean supported, @Nullable String unsupportedBackupType) {
      this.supported = supported;
      this.unsupportedBackupType = unsupportedBackupType;
    }

    public static BackupSupport supported() {
      return new BackupSupport(true, null);
    }

    public static BackupSupport unsupported(String backupType) {
      return new BackupSupport(false, backupType);
    }

    public boolean isSupported() {
      return supported;
    }

    /**
     * Only meaningful for an unsupported result; on a supported one the null check throws.
     * forVolume calls it only after isSupported returned false.
     */
    String getUnsupportedBackupType() {
      return Preconditions.checkNotNull(unsupportedBackupType);
    }
  }

  public interface Settings {
    /**
     * forVolume reads cbtEnabled first and returns the disabled path when it is false, so the two
     * throwing methods here are not reached through forVolume.
     */
    Settings DISABLED =
        new Settings() {
          @Override
          public boolean cbtEnabled() {
            return false;
          }

          @Override
          public long minimumSizeThresholdInBytes() {
            throw new UnsupportedOperationException();
          }

          @Override
          public BackupSupport getBackupSupport() {
            throw new UnsupportedOperationException();
          }

          @Override
          public Set<TreePath> getExcludedItems() {
            return Collections.emptySet();
          }

          @Override
          public Set<TreePath> getItemsToErrorOn() {
            return Collections.emptySet();
          }
        };

    boolean cbtEnabled();

    long minimumSizeThresholdInBytes();

    BackupSupport getBackupSupport();

    Set<TreePath> getExcludedItems();

    Set<TreePath> getItemsToErrorOn();
  }

  public interface ForVolume {
    ItemChunkChangedSet.Supplier.Factory create(Optional<CbtVssSnapshotPair> snapshotPair);
  }

  public CbtSupplierService() {
    // Wires a service that is disabled by settings, so forVolume stops at its first check and the
    // NA tracker factory is never asked for a tracker.
    this(StringResource.UNUSED, Settings.DISABLED, Tracker.Factory.NA, SnapshotServicesFacade.Factory.NA);
  }

  public CbtSupplierService(
          StringResource stringResource,
          Settings settings,
          Tracker.Factory trackerFactory,
          SnapshotServicesFacade.Factory snapshotServiceFacade) {
    this.stringResource = stringResource;
    this.settings = settings;
    this.trackerFactory = trackerFactory;
    this.snapshotServices = snapshotServiceFacade.createSnapshotServices(IssueHandler.empty());
  }

  /**
   * Ignores the requested chunk size and always returns the shared disabled supplier.
   */
  private static ItemChunkChangedSet.Supplier.Factory disabledSupplierFactory() {
    return bufferSize -> ItemChunkChangedSet.DISABLED_SUPPLIER;
  }

  /**
   * Used when building the supplier fails after the tracker was opened, so a close failure is only
   * logged and the original exception still reaches the outer handler.
   */
  private static void closeQuietly(Tracker tracker) {
    try {
      tracker.close();
    } catch (Exception e) {
      LOGGER.warn("Failed to close change tracker", e);
    }
  }

  private class ForCbtEnabledVolume implements ForVolume {

    final Tracker.VolumeMountPoint volume;

    ForCbtEnabledVolume(Tracker.VolumeMountPoint volume) {
      this.volume = volume;
    }

    @Override
    public ItemChunkChangedSet.Supplier.Factory create(Optional<CbtVssSnapshotPair> optionalSnapshot) {
      // Checks run in order: a snapshot pair must exist, it must name a previous snapshot, and
      // that snapshot must still exist. Any failure logs a warning and disables tracking for this
      // volume.
      if (optionalSnapshot.isEmpty()) {
        LOGGER.warn(
                stringResource.format(
                        "cbt.disabled.for.volume.mount.0.no.vss.snapshots",
                        volume.getPath().getDisplayPath(File.separator)));
        return disabledSupplierFactory();
      }
      CbtVssSnapshotPair snapshot = optionalSnapshot.get();

      if (snapshot.getFrom().isEmpty()) {
        LOGGER.warn(
                stringResource.format(
                        "cbt.disabled.for.volume.mount.0.no.previous.vss.snapshot",
                        volume.getPath().getDisplayPath(File.separator)));
        return disabledSupplierFactory();
      }

      UUID snapshotFrom = snapshot.getFrom().get();

      if (!snapshotServices.snapshotExists(snapshotFrom)) {
        LOGGER.warn(
                stringResource.format(
                        "cbt.disabled.for.volume.mount.0.previous.vss.snapshot.no.longer.available",
                        volume.getPath().getDisplayPath(File.separator)));
        return disabledSupplierFactory();
      }

      // Read once per create call and captured by the returned factory and by every supplier it
      // builds.
      final Set<TreePath> excludedItems = settings.getExcludedItems();
      final Set<TreePath> itemsToErrorOn = settings.getItemsToErrorOn();

      // Tracker creation is deferred until the chunk size is known. A failure to create the
      // tracker or to build the supplier is logged and yields the disabled supplier instead of
      // propagating.
      return chunkSize -> {
        try {
          Tracker tracker = trackerFactory.create(volume, snapshotFrom, snapshot.getTo(), chunkSize);
          try {
            return makeSupplier(tracker, chunkSize, excludedItems, itemsToErrorOn);
          } catch (Exception e) {
            // Closes the tracker that makeSupplier did not take over, then rethrows to the outer
            // handler.
            closeQuietly(tracker);
            throw e;
          }
        } catch (Exception e) {
          LOGGER.warn(
                  stringResource.format(
                          "cbt.error.could.not.create.tracker.for.volume.mount.0",
                          volume.getPath().getDisplayPath(File.separator)),
                  e);
          return ItemChunkChangedSet.DISABLED_SUPPLIER;
        }
      };
    }

    private ItemChunkChangedSet.Supplier makeSupplier(
            final Tracker tracker,
            final int chunkSize,
            final Set<TreePath> excludedItems,
            final Set<TreePath> itemsToErrorOn) {
      LOGGER.info(
              stringResource.format(
                      "cbt.enabled.for.volume.mount.root",
                      volume.getPath().getDisplayPath(File.separator)));

      return new ItemChunkChangedSet.Supplier() {

        @Override
        public void close() throws Exception {
          // The supplier owns the tracker from here on, so closing the supplier releases it.
          tracker.close();
        }

        @Override
        public boolean changeTrackingEnabled(ScanItem scanItem) {
          // Files smaller than the threshold, or listed as excluded, are not tracked. The
          // threshold is read from settings on every call.
          return scanItem.getSize() >= settings.minimumSizeThresholdInBytes()
                  && !excludedItems.contains(scanItem.getPath());
        }

        @Override
        public ItemChunkChangedSet getChangedSet(long previousSize, ScanItem scanItem) {
          try {
            // A path in the error-on set makes this throw, and the catch below turns that into
            // ALL_ITEMS_CHANGED.
            Preconditions.checkState(
                    !itemsToErrorOn.contains(scanItem.getPath()), "fail due to test condition");

            long currentFileSize = scanItem.getSize();
            int chunkSetSize = calculateBlocks(currentFileSize);
            BitSet fileChanges =
                    tracker.getFileChanges(
                            getMountPointRelativePath(scanItem.getPath()).toJavaPath(), currentFileSize);

            // Mark the last chunk within the smaller of the previous and current size as changed,
            // to capture a file size change. A previous size of 0 falls back to the current size.
            long filePos = previousSize == 0 ? currentFileSize : Math.min(previousSize, currentFileSize);
            // Example with chunkSize 4096: a previous size of 5000 and a current size of 10000
            // give filePos 5000 and calculateBlocks 2, so bit 1 is set. A zero filePos sets
            // nothing.
            if (filePos > 0) {
              fileChanges.set(calculateBlocks(filePos) - 1);
            }

            printChanges(scanItem, fileChanges);

            return chunkIndex -> {
              // Chunks beyond the current size count as changed; otherwise use the tracker's bit set.
              boolean hasChanged = chunkIndex >= chunkSetSize || fileChanges.get(chunkIndex);
              if (LOGGER.isDebugEnabled()) {
                LOGGER.debug(
                        "CBT: ChunkSetSize: {}, Chunk {} marked as {}",
                        chunkSetSize,
                        chunkIndex,
                        hasChanged ? "changed" : "unchanged");
              }
              return hasChanged;
            };
          } catch (Exception ex) {
            // Any failure, including the error-on check, makes the whole file count as changed.
            LOGGER.warn(
                    stringResource.format(
                            "cbt.error.could.not.get.file.changes.for.path.0.1",
                            scanItem.getPath().getDisplayPath(File.separator), ex.getMessage()),
                    ex);
            return ItemChunkChangedSet.ALL_ITEMS_CHANGED;
          }
        }

        // Ceiling division of size by chunkSize: 10000 bytes at 4096 gives 2 full chunks plus 1
        // for the remainder, so 3. A size of 0 gives 0.
        private int calculateBlocks(long size) {
          int chunkSetSizeAddition = size % chunkSize > 0 ? 1 : 0;
          return (int) (size / chunkSize) + chunkSetSizeAddition;
        }

        private TreePath getMountPointRelativePath(TreePath itemPath) {
          // Drops as many leading elements as the mount path has; a three-element item under a
          // one-element mount keeps its last two.
          return itemPath.skip(volume.getPath().getElementCount());
        }

        private void printChanges(ScanItem scanItem, BitSet fileChanges) {
          if (LOGGER.isDebugEnabled()) {
            StringBuilder sBuilder = new StringBuilder();
            sBuilder.append("CBT: Total changed chunks: ").append(fileChanges.cardinality());
            sBuilder.append(" -> [");
            for (var i = fileChanges.nextSetBit(0); i >= 0; i = fileChanges.nextSetBit(i + 1)) {
              sBuilder.append(i);
              // length() is one past the highest set bit, so no space follows the last index.
              if (i + 1 < fileChanges.length()) {
                sBuilder.append(" ");
              }
            }
            sBuilder.append("]");
            LOGGER.debug(
                    "CBT: Bitset returned for item {}: {}",
                    scanItem.getPath().getDisplayPath(File.separator),
                    sBuilder);
          }
        }
      };
    }
  }

  public ForVolume forVolume(Tracker.VolumeMountPoint volume) {
    // The checks are ordered so the throwing members of Settings.DISABLED are never reached. Each
    // rejection returns a ForVolume whose create ignores the snapshot pair and yields the disabled
    // supplier factory.
    if (!settings.cbtEnabled()) {
      LOGGER.debug("CBT disabled by settings");
      return vssSnapshotPair -> disabledSupplierFactory();
    }

    BackupSupport backupSupport = settings.getBackupSupport();
    if (!backupSupport.isSupported()) {
      LOGGER.warn(
              stringResource.format(
                      "cbt.warning.not.supported.for.backup.type.0", backupSupport.getUnsupportedBackupType()));
      return vssSnapshotPair -> disabledSupplierFactory();
    }

    TreePath volumePath = volume.getPath();

    if (SpecialPath.isSpecialPath(volumePath)) {
      if (LOGGER.isDebugEnabled()) {
        LOGGER.debug("CBT not supported for special volumes {}", volumePath.getDisplayPath(File.separator));
      }
      return vssSnapshotPair -> disabledSupplierFactory();
    }

    if (NetworkPath.isNetworkPath(volumePath)) {
      if (LOGGER.isDebugEnabled()) {
        LOGGER.debug("CBT not supported for network volumes {}", volumePath.getDisplayPath(File.separator));
      }
      return vssSnapshotPair -> disabledSupplierFactory();
    }

    return new ForCbtEnabledVolume(volume);
  }
}
