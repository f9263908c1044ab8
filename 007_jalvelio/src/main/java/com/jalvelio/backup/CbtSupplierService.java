/*
 * Decides for each volume mount whether changed block tracking can limit a backup to the chunks
 * that changed between two snapshots, and builds the suppliers that answer this for each file.
 * forVolume runs the settings, backup type and path checks. It returns either a ForVolume that
 * always yields a disabled supplier factory or a ForCbtEnabledVolume. ForCbtEnabledVolume.create
 * checks the snapshot pair, then returns a factory that builds a Tracker for a given chunk size
 * and wraps it in a supplier. Failures fall back to disabled tracking, or to treating every chunk
 * as changed.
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

import java.io.File;
import java.nio.file.Path;
import java.util.BitSet;
import java.util.Collections;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Sets up change Block Tracking
 * 1. Check if CBT is enabled in settings
 * 2. Check if for the backup type (e.g. system) we support it
 * 3. Check if the volume path is supported
 * 4. Check if file is large enough
 * 5. Check if (mount, VSS from, VSS to) triplet available in preparation phase
 */
public class CbtSupplierService {
    private static final Logger LOGGER = LoggerFactory.getLogger(CbtSupplierService.class);

    private final StringResource stringResource;
    private final Settings settings;
    private final Tracker.Factory trackerFactory;
    private final SnapshotServicesFacade snapshotServices;

    /**
     * Second stage of the per-volume decision: takes the snapshot pair found for the volume, or
     * none, and yields a supplier factory keyed by chunk size.
     */
    public interface ForVolume {
        ItemChunkChangedSet.Supplier.Factory create(Optional<CbtVssSnapshotPair> vssSnapshots);
    }

    public interface Settings {
        /**
         * Settings with tracking off. forVolume checks cbtEnabled first and returns, so the two
         * throwing methods are not reached through it.
         */
        Settings DISABLED = new Settings() {
            @Override public boolean cbtEnabled() {
                return false;
            }

            @Override public long minimumSizeThresholdInBytes() {
                throw new UnsupportedOperationException();
            }

            @Override public BackupSupport getBackupSupport() {
                throw new UnsupportedOperationException();
            }

            @Override public Set<TreePath> getExcludedItems() { return Collections.emptySet(); }

            @Override public Set<TreePath> getItemsToErrorOn() { return Collections.emptySet(); }
        };

        boolean cbtEnabled();
        /**
         * Compared with >= against each item's size, e.g. with 1024 a 1024-byte file is tracked
         * and a 1023-byte file is not.
         */
        long minimumSizeThresholdInBytes();
        BackupSupport getBackupSupport();

        /**
         * Get backup items for which changes tracking should be disabled
         *
         * @return Set of the tree path items for which CBT shall be ignored.
         */
        Set<TreePath> getExcludedItems();

        /**
         *  Get backup items for which we want backup to fail for test purposes
         *
         * @return Set of the tree path items that should fail
         */
        Set<TreePath> getItemsToErrorOn();
    }

    /**
     * Result of the backup-type check: a supported flag plus, only when unsupported, the backup
     * type named in the warning.
     */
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
         * Only valid on an unsupported instance; supported() stores null, so checkNotNull throws
         * there.
         */
        String getUnsupportedBackupType() {
            return Preconditions.checkNotNull(unsupportedBackupType);
        }
    }

    /**
     * Default wiring uses Settings.DISABLED, so forVolume returns disabled factories before the
     * throwing tracker factory is ever used.
     */
    public CbtSupplierService() {
        this(StringResource.UNUSED, Settings.DISABLED, Tracker.Factory.NA, SnapshotServicesFacade.Factory.NA);
    }

    public CbtSupplierService(StringResource stringResource, Settings settings, Tracker.Factory trackerFactory,
                              SnapshotServicesFacade.Factory snapshotServiceFacade) {
        this.stringResource = stringResource;
        this.settings = settings;
        this.trackerFactory = trackerFactory;
        // Snapshot services are created once, here, with an empty issue handler, and are shared by
        // every volume this service handles.
        this.snapshotServices = snapshotServiceFacade.createSnapshotServices(IssueHandler.empty());
    }

    /**
     * Reports which blocks of one file changed between two snapshots; getChangedSet reads bit i as
     * chunk i, sized by the block size given to Factory.create.
     */
    public interface Tracker {
        BitSet getFileChanges(Path absolutePath, long size) throws Exception;

        interface VolumeMountPoint {
            String getVolumeName();
            TreePath getPath();
        }

        interface Factory {
            /**
             * Throws on every create; the enclosing supplier factory catches that and returns the
             * disabled supplier.
             */
            Factory NA = (volume, previousSnapshot, currentSnapshot, blockSize) -> { throw new UnsupportedOperationException(); };

            Tracker create(VolumeMountPoint mount, UUID from, UUID to, int blockSize) throws Exception;
        }
    }

    private static ItemChunkChangedSet.Supplier.Factory disabledSupplierFactory() {
        return chunkSize -> ItemChunkChangedSet.DISABLED_SUPPLIER;
    }

    /**
     * ForVolume for a mount that passed every check in forVolume; the mount is kept for log
     * messages and for making item paths relative.
     */
    private class ForCbtEnabledVolume implements ForVolume {
        final CbtSupplierService.Tracker.VolumeMountPoint volume;

        ForCbtEnabledVolume(CbtSupplierService.Tracker.VolumeMountPoint volume) {
            this.volume = volume;
        }

        /**
         * Checks run in order: a pair must be present, it must name a previous snapshot, and that
         * snapshot must still exist; the first failing check logs a warning and returns the
         * disabled factory.
         */
        @Override public ItemChunkChangedSet.Supplier.Factory create(Optional<CbtVssSnapshotPair> optionalSnapshot) {
            if (!optionalSnapshot.isPresent()) {

                LOGGER.warn(stringResource.format("cbt.disabled.for.volume.mount.0.no.vss.snapshots",
                        volume.getPath().getDisplayPath(File.separator)));
                return disabledSupplierFactory();
            }

            CbtVssSnapshotPair snapshot = optionalSnapshot.get();
            if (!snapshot.getFrom().isPresent()) {
                LOGGER.warn(stringResource.format("cbt.disabled.for.volume.mount.0.no.previous.vss.snapshot",
                        volume.getPath().getDisplayPath(File.separator)));
                return disabledSupplierFactory();
            }

            UUID snapshotFrom = snapshot.getFrom().get();
            if (!snapshotServices.snapshotExists(snapshotFrom)) {
                LOGGER.warn(stringResource.format("cbt.disabled.for.volume.mount.0.previous.vss.snapshot.no.longer.available",
                        volume.getPath().getDisplayPath(File.separator)));
                return disabledSupplierFactory();
            }

            // Both sets are read once, when the factory is built, and are captured by every
            // supplier it creates.
            Set<TreePath> excludedItems = settings.getExcludedItems();
            Set<TreePath> itemsToErrorOn = settings.getItemsToErrorOn();

            // Each call builds a new Tracker for the previous-to-current snapshot range at the
            // given chunk size; if creation throws, the catch below returns the disabled supplier
            // instead of failing.
            return chunkSize -> {
                try {
                    Tracker tracker = trackerFactory.create(volume, snapshotFrom, snapshot.getTo(), chunkSize);
                    LOGGER.info(stringResource.format("cbt.enabled.for.volume.mount.root", volume.getPath().getDisplayPath(File.separator)));
                    return new ItemChunkChangedSet.Supplier() {
                            @Override public boolean changeTrackingEnabled(ScanItem scanItem) {
                                // Tracking applies only to items at least the threshold size whose
                                // path is not excluded; the threshold is read from settings on
                                // every call.
                                return scanItem.getSize() >= settings.minimumSizeThresholdInBytes() &&
                                        !excludedItems.contains(scanItem.getPath());
                            }

                            @Override public ItemChunkChangedSet getChangedSet(long previousSize, ScanItem scanItem) {
                                try {
                                    // An item listed in itemsToErrorOn throws
                                    // IllegalStateException here, which the catch handles like any
                                    // tracker failure.
                                    Preconditions.checkState(!itemsToErrorOn.contains(scanItem.getPath()), "fail due to test condition");
                                    long currentFileSize = scanItem.getSize();
                                    // Chunk count for the current size, rounded up, e.g. 14 bytes
                                    // at chunk size 4 gives 4 chunks, indexes 0 to 3.
                                    final int chunkSetSize = calculateBlocks(currentFileSize);
                                    BitSet fileChanges = tracker.getFileChanges(getMountPointRelativePath(scanItem.getPath()).toJavaPath(),
                                            currentFileSize);

                                    // If current file size is greater than size in the previous backup
                                    // we need to explicitly mark the last chunk of the previous file size as changed.
                                    long filePos = previousSize == 0 ? currentFileSize : Math.min(previousSize, currentFileSize);
                                    // filePos is the smaller of the previous and current size, or
                                    // the current size when the previous size is 0. E.g. at chunk
                                    // size 4 with previous size 10 and current size 14, filePos 10
                                    // gives 3 blocks, so bit 2 is set. A previous size of 0 gives
                                    // filePos 14 and sets bit 3. An empty file sets nothing.
                                    if (filePos > 0) {
                                        fileChanges.set(calculateBlocks(filePos) - 1);
                                    }

                                    printChanges(scanItem, fileChanges);

                                    // Indexes at or beyond the current chunk count always report
                                    // changed; the rest follow the tracker bits. With 4 chunks,
                                    // index 5 is changed while index 1 depends on bit 1.
                                    return chunkIndex -> {
                                        boolean hasChanged = (chunkIndex >= chunkSetSize) || fileChanges.get(chunkIndex);
                                        if (LOGGER.isDebugEnabled()) {
                                            LOGGER.debug("CBT: ChunkSetSize: {}, Chunk {} marked as {}",
                                                    chunkSetSize, chunkIndex, hasChanged ? "changed" : "unchanged");
                                        }
                                        return hasChanged;
                                    };
                                } catch(Exception ex) {
                                    // Any failure for this item makes every chunk count as
                                    // changed, so no chunk is skipped.
                                    LOGGER.warn(stringResource.format("cbt.error.could.not.get.file.changes.for.path.0.1",
                                            scanItem.getPath().getDisplayPath(File.separator), ex.getMessage()), ex);
                                    return ItemChunkChangedSet.ALL_ITEMS_CHANGED;
                                }
                            }

                            // Ceiling of size divided by chunk size: at chunk size 4, 8 bytes
                            // gives 2, 9 bytes gives 3 and 0 bytes gives 0.
                            private int calculateBlocks(final long size) {
                                int chunkSetSizeAddition = size%chunkSize > 0 ? 1 : 0;
                                return (int)(size/chunkSize) + chunkSetSizeAddition;
                            }

                            private TreePath getMountPointRelativePath(TreePath itemPath) {
                                // Skips as many leading elements as the volume path has, leaving
                                // the item's path below the mount point.
                                return itemPath.skip(volume.getPath().getElementCount());
                            }

                            // At debug level only, logs the set-bit count and the indexes, e.g.
                            // "CBT: Total changed chunks: 2 -> [0 3]".
                            private void printChanges(ScanItem scanItem, BitSet fileChanges) {
                                if (LOGGER.isDebugEnabled()) {
                                    StringBuilder sBuilder = new StringBuilder();
                                    sBuilder.append("CBT: Total changed chunks: ")
                                            .append(fileChanges.cardinality()).append(" -> [");
                                    // Walks the set bits with nextSetBit and adds a space only
                                    // when another set bit follows, so the list has no trailing
                                    // space.
                                    int i = fileChanges.nextSetBit(0);
                                    while (i >= 0) {
                                        sBuilder.append(i);
                                        i = fileChanges.nextSetBit(i + 1);
                                        if (i >= 0) {
                                            sBuilder.append(' ');
                                        }
                                    }
                                    sBuilder.append("]");
                                    LOGGER.debug("CBT: Bitset returned for item {}: {}", scanItem.getPath().getDisplayPath(File.separator),
                                            sBuilder.toString());
                                }
                            }
                        };
                } catch (Exception ex) {
                    // if there was a problem creating the tracker, treat it as no VSS snapshots
                    LOGGER.warn(stringResource.format("cbt.error.could.not.create.tracker.for.volume.mount.0",
                            volume.getPath().getDisplayPath(File.separator)), ex);
                    return ItemChunkChangedSet.DISABLED_SUPPLIER;
                }
            };
        }
    }

    /**
     * Checks, in order, the enabled flag, backup type support, special paths and network paths.
     * Any failure returns a ForVolume that ignores the snapshot pair and yields the disabled
     * factory. Checking cbtEnabled first keeps Settings.DISABLED from reaching its throwing
     * getBackupSupport.
     */
    public ForVolume forVolume(Tracker.VolumeMountPoint volume) {
        if (!settings.cbtEnabled()) {
            LOGGER.debug("CBT disabled by settings");
            return optionalSnapshot -> disabledSupplierFactory();
        }

        final BackupSupport backupSupport = settings.getBackupSupport();
        if (!backupSupport.isSupported()) {
            LOGGER.warn(stringResource.format("cbt.warning.not.supported.for.backup.type.0",
                    backupSupport.getUnsupportedBackupType()));
            return optionalSnapshot -> disabledSupplierFactory();
        }

        TreePath volumePath = volume.getPath();

        if (SpecialPath.isSpecialPath(volumePath)) {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("CBT not supported for special volumes {}", volumePath.getDisplayPath(File.separator));
            }
            return optionalSnapshot -> disabledSupplierFactory();
        }

        if (NetworkPath.isNetworkPath(volumePath)) {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("CBT not supported for network volumes {}", volumePath.getDisplayPath(File.separator));
            }
            return optionalSnapshot -> disabledSupplierFactory();
        }

        return new ForCbtEnabledVolume(volume);
    }
}
