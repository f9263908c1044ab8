/*
 * Chooses the tree-entry system for a scanned volume at a mount point, based on the volume's first
 * device. A removed-mount marker device yields an empty system. A missing-mount marker device
 * yields a missing-mount system, and a volume with no devices also lands here. Any other device
 * gets a real volume system from the storage system, with an optional path redirection adapted to
 * Guava's Function type.
 */
package com.jalvelio.vss;

import com.jalvelio.common.StringResource;
import com.jalvelio.common.TreePath;
import com.jalvelio.disk.EmptyTreeEntrySystem;
import com.jalvelio.disk.MissingMountPointTreeEntrySystem;
import com.jalvelio.disk.StorageSystem;
import com.jalvelio.disk.TreeEntrySystem;
import com.jalvelio.scan.Device;
import com.jalvelio.scan.Volume;
import com.jalvelio.scan.calculator.CalculatorFunctions;
import com.google.common.base.Preconditions;
import com.google.common.collect.Iterables;

import java.io.File;
import java.util.Optional;
import java.util.function.Function;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SnapshotUtils {
    private static final Logger LOGGER = LoggerFactory.getLogger(SnapshotUtils.class);


    public static TreeEntrySystem getVolumeTreeEntrySystem(StorageSystem storageSystem,
                                                           Volume volume,
                                                           TreePath mount,
                                                           Function<TreePath, TreePath> redirectionFunction, StringResource strRes) {

        // getFirst falls back to the missing-mount marker when the device list is empty, so
        // checkNotNull fails only if the first listed device is itself null.
        Device device = Preconditions.checkNotNull(
                Iterables.getFirst(volume.getDevices(), CalculatorFunctions.MISSING_MOUNT_POINT_DEVICE)
        );
        // Markers are compared by identity, so only the shared constant instances match, not equal
        // copies.
        if (CalculatorFunctions.REMOVED_MOUNT_POINT_DEVICE == device) {
            LOGGER.debug(String.format("Creating 'empty' treeEntrySystem for mount '%s'", mount.getDisplayPath(File.separator)));
            return new EmptyTreeEntrySystem();
        } else if (CalculatorFunctions.MISSING_MOUNT_POINT_DEVICE == device) {
            LOGGER.debug(String.format("Creating 'missing' treeEntrySystem for mount '%s'", mount.getDisplayPath(File.separator)));
            // Only this branch uses strRes; the empty and volume branches ignore it.
            return new MissingMountPointTreeEntrySystem(strRes);
        } else {
            LOGGER.debug(String.format("Creating 'volume' treeEntrySystem for mount '%s'", mount.getDisplayPath(File.separator)));
            // A null redirectionFunction becomes Optional.empty(). Otherwise the
            // java.util.function lambda is wrapped as a Guava Function through a method reference,
            // because this call takes the Guava type.
            return storageSystem.getVolumeEntrySystem(volume, mount,
                    Optional.ofNullable(redirectionFunction).map(f -> (com.google.common.base.Function<TreePath, TreePath>) f::apply));
        }
    }

}
