package com.jalvelio.vss;

import com.jalvelio.common.FileRedirectTracker;
import com.jalvelio.common.TreePath;
import com.jalvelio.scan.Volume;
import com.talrotro.volsnap.SnapshotSet;

import java.io.IOException;
import java.util.Optional;
import java.util.UUID;
import java.util.function.Function;

/**
 * close is redeclared without a checked exception, so try-with-resources needs no catch.
 */
public interface VssBackupSet extends VssSet, SnapshotSet, AutoCloseable {
    UUID getId();

    /**
     * False for the set used when VSS is off; its messages are then not logged.
     */
    boolean isEnabled();

    /**
     * Whether the snapshots outlive the backup session.
     */
    boolean isPersistent();

    Iterable<VssWriterComponentId> getExplicitlyIncludedComponents();

    /**
     * Returns the name of the snapshot volume.
     * @throws IOException
     */
    String getVolumeNameForPath(String path) throws IOException;

    /**
     * Check this before addVolume; an implementation may throw for unsupported volumes.
     */
    boolean isVolumeSupported(String volumeName);

    /**
     * Creates a snapshot for the given volume.
     * @param volumeName e.g. \\?\Volume{53e1e289-48bf-4bb0-bf78-41b45b77fc0c}\
     */
    default VssSnapshot addVolume(String volumeName) {
        return addVolume(volumeName, null);
    }

    /**
     * Creates a snapshot for the given volume with the given provider; null lets VSS choose it.
     */
    com.jalvelio.vss.snapshot.VssSnapshot addVolume(String volumeName, VssProvider provider);

    Optional<com.jalvelio.vss.snapshot.VssSnapshot> getForVolume(String volumeName);

    boolean isVolumeDeduplicationSupported(TreePath mountPoint);

    /**
     * Maps paths under the mount point into its snapshot; empty when the volume can't be read.
     */
    Optional<Function<TreePath, TreePath>> createMountPointRedirectionFunction(Volume volume, TreePath mountPoint,
            FileRedirectTracker fileRedirectTracker);

    /**
     * Sets the "backup succeeded" status of the given component.
     */
    void setBackupSucceeded(VssWriterComponentId componentId, boolean succeeded);

    Optional<String> saveAsXML();

    void close();
}
