package com.jalvelio.stage.manager.factories;

import com.jalvelio.backup.MountPointDescriptor;
import com.jalvelio.vss.snapshot.VssSnapshot;

import java.util.Optional;

/**
 * Creates the stage managers of a backup: a stream backup processes each mount point in one pass,
 * a staged backup estimates and hashes its items in stages before processing them.
 */
public interface BackupStageManagerFactory {

    /** Whether the backup runs its stages apart (staged) or in one pass (stream). */
    boolean isStaged();

    /**
     * The VSS snapshot the current backup reads a mount point through, if any.
     */
    @FunctionalInterface
    interface VssMountSnapshotSupplier {
        Optional<VssSnapshot> get(MountPointDescriptor mountPointDescriptor);
    }
}
