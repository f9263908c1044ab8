/*
 * Builds one snapshot backup output per mount point and finishes the backup by writing its layout.
 * Each openOutput call opens a volume output from the shared backup output, opens a mount output
 * inside it for the given path and mount id, and wraps that in a SnapshotMountPointBackupOutput.
 * That output gets the settings fixed at construction plus the base mount's info. The only mutable
 * state is the container id counter, advanced once per call with no synchronization, so ids follow
 * call order.
 */
package com.jalvelio.backup.snapshot;

import com.jalvelio.backup.BaseBackupInfo;
import com.jalvelio.backup.MountPointBackupOutput;
import com.jalvelio.backup.MountPointBackupOutputFactory;
import com.jalvelio.backup.payload.MountPointPayloadEntryWriter;
import com.jalvelio.backupset.BackupSetInfo;
import com.jalvelio.common.AbortionToken;
import com.jalvelio.common.TreePath;
import com.jalvelio.disk.BackupMountOutput;
import com.jalvelio.disk.BackupOutput;
import com.jalvelio.disk.BackupVolumeOutput;
import com.jalvelio.layout.Layout;
import com.jalvelio.scan.Volume;
import com.jalvelio.security.SecureKey;
import com.jalvelio.security.SecurityServiceProvider;
import com.google.common.collect.ImmutableList;

import java.io.IOException;
import java.util.Optional;
import java.util.UUID;

public class SnapshotMountPointBackupOutputFactory implements MountPointBackupOutputFactory {

    private final SecurityServiceProvider securityServiceProvider;
    private final BackupOutput backupOutput;
    private final UUID accountId;
    private final SecureKey backupKey;
    private final boolean ignoreCase;
    private final long startTime;
    private final UUID backupSetId;
    private final ImmutableList<BackupSetInfo> backupSetConfiguration;
    /**
     * Container ids are handed out in call order, starting at 0. Being a short, the value wraps to
     * -32768 after 32767 openOutput calls.
     */
    private short nextContainerId = 0;
    private final BaseBackupInfo baseBackupInfo;
    private final AbortionToken abortionToken;
    private final MountPointPayloadEntryWriter.Type type;
    /**
     * Passed as is to each output, so an empty Optional reaches every mount point alike.
     */
    private final Optional<GlobalContainerConfiguration> globalContainerConfiguration;

    public SnapshotMountPointBackupOutputFactory(SecurityServiceProvider securityServiceProvider, BackupOutput backupOutput,
        UUID accountId, SecureKey backupKey, boolean ignoreCase, long startTime, UUID backupSetId,
        ImmutableList<BackupSetInfo> backupSetConfiguration, BaseBackupInfo baseBackupInfo, AbortionToken abortionToken, MountPointPayloadEntryWriter.Type type, Optional<GlobalContainerConfiguration> globalContainerConfiguration) {
        // Arguments are stored as given, without null checks, and handed unchanged to every output
        // this factory opens.
        this.securityServiceProvider = securityServiceProvider;
        this.backupOutput = backupOutput;
        this.accountId = accountId;
        this.backupKey = backupKey;
        this.ignoreCase = ignoreCase;
        this.startTime = startTime;
        this.backupSetId = backupSetId;
        this.backupSetConfiguration = backupSetConfiguration;
        this.baseBackupInfo = baseBackupInfo;
        this.abortionToken = abortionToken;
        this.type = type;
        this.globalContainerConfiguration = globalContainerConfiguration;
    }

    @Override
    public MountPointBackupOutput openOutput(Volume volume, TreePath backupPath, UUID mountId,
        Optional<UUID> baseMountId) {

        // Every call opens a fresh volume output and mount output, even for a volume that was
        // opened before.
        BackupVolumeOutput volumeOutput = this.backupOutput.openVolumeOutput(volume);
        // The mount output is opened from the volume output just created, so it belongs to that
        // volume output.
        BackupMountOutput mountOutput = volumeOutput.openMountOutput(backupPath, mountId);

        // The post-increment hands out the current id before advancing, e.g. the first call passes
        // 0 and leaves 1 for the next; the base mount id Optional goes straight to getMountInfo,
        // which decides what an empty one yields.
        return new SnapshotMountPointBackupOutput(mountId,
            securityServiceProvider,
            nextContainerId++, mountOutput, accountId, backupKey, ignoreCase, startTime,
            backupSetId, backupSetConfiguration, this.baseBackupInfo.getMountInfo(baseMountId), this.abortionToken, this.type, this.globalContainerConfiguration);
    }

    /**
     * Writes the layout to this factory's output, so a local copy carries the backup's layout.
     */
    @Override
    public void done(Layout layout) throws IOException {
        // An IOException from the backup output is not caught here and reaches the caller.
        backupOutput.done(layout);
    }
}
