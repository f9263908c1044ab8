/*
 * Builds the per-mount outputs for an online backup from settings fixed at construction. The
 * session, account, key, tuning values and tokens held here are passed unchanged into every
 * OnlineMountBackupOutput it creates. openOutput first opens a volume output on the shared backup
 * output, then opens the mount output on that volume output, and wraps the result. Every output it
 * returns uses the ONLINE entry writer type.
 */
package com.jalvelio.backup.online;

import com.jalvelio.backup.MountPointBackupOutput;
import com.jalvelio.backup.MountPointBackupOutputFactory;
import com.jalvelio.backup.payload.MountPointPayloadEntryWriter;
import com.jalvelio.backupset.BackupSetInfo;
import com.jalvelio.cloud.BackupSession;
import com.jalvelio.cloud.RetryManager;
import com.jalvelio.common.AbortionToken;
import com.jalvelio.common.CancellationToken;
import com.jalvelio.common.StringResource;
import com.jalvelio.common.TreePath;
import com.jalvelio.disk.BackupMountOutput;
import com.jalvelio.disk.BackupOutput;
import com.jalvelio.disk.BackupVolumeOutput;
import com.jalvelio.scan.Volume;
import com.jalvelio.security.SecureKey;
import com.jalvelio.security.SecurityServiceProvider;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

import java.util.Optional;
import java.util.UUID;

class OnlineMountPointBackupOutputFactory implements MountPointBackupOutputFactory {
    private final SecurityServiceProvider securityServiceProvider;
    private final BackupOutput backupOutput;
    private final BackupSession backupSession;
    private final UUID accountId;
    private final SecureKey backupKey;
    private final boolean caseSensitive;
    private final long backupDateInSeconds;
    private final UUID backupSetId;
    private final ImmutableList<BackupSetInfo> backupSetInfoList;
    private final int smallFileThreshold;
    private final long connectionPoolSize;
    private final int heartbeatTimeoutInMillis;
    private final CancellationToken cancellationToken;
    private final AbortionToken abortionToken;
    private final StringResource strRes;
    private final RetryManager retryManager;

    OnlineMountPointBackupOutputFactory(SecurityServiceProvider securityServiceProvider, BackupOutput backupOutput, BackupSession backupSession, UUID accountId, SecureKey backupKey, boolean caseSensitive, long backupDateInSeconds, UUID backupSetId, ImmutableList<BackupSetInfo> backupSetInfoList, int smallFileThreshold, long connectionPoolSize, int heartbeatTimeoutInMillis, CancellationToken cancellationToken, AbortionToken abortionToken, StringResource strRes, RetryManager retryManager) {
        // Only strRes is checked for null here; every other argument is stored exactly as given
        // and passed on to each output later.
        Preconditions.checkNotNull(strRes, "strRes");
        this.securityServiceProvider = securityServiceProvider;
        this.backupOutput = backupOutput;
        this.backupSession = backupSession;
        this.accountId = accountId;
        this.backupKey = backupKey;
        this.caseSensitive = caseSensitive;
        this.backupDateInSeconds = backupDateInSeconds;
        this.backupSetId = backupSetId;
        this.backupSetInfoList = backupSetInfoList;
        this.smallFileThreshold = smallFileThreshold;
        this.connectionPoolSize = connectionPoolSize;
        this.heartbeatTimeoutInMillis = heartbeatTimeoutInMillis;
        this.cancellationToken = cancellationToken;
        this.abortionToken = abortionToken;
        this.strRes = strRes;
        this.retryManager = retryManager;
    }

    public MountPointBackupOutput openOutput(Volume volume, TreePath mountPoint, UUID mountId, Optional<UUID> previousMountId) {
        // The volume output has to be opened first, because the mount output is obtained from it
        // rather than from the backup output directly.
        BackupVolumeOutput volumeOutput = this.backupOutput.openVolumeOutput(volume);
        // The mountId given here is used both to open the mount output and to build the wrapper,
        // so both refer to the same mount.
        BackupMountOutput mountOutput = volumeOutput.openMountOutput(mountPoint, mountId);
        // Every output opened by this factory shares the same session, retry manager and tokens,
        // and the entry writer type is fixed to ONLINE rather than supplied by the caller.
        return new OnlineMountBackupOutput(this.backupSession, mountId, this.securityServiceProvider, mountOutput, this.accountId, this.backupKey, this.caseSensitive, this.backupDateInSeconds, this.backupSetId, this.backupSetInfoList, this.smallFileThreshold, this.connectionPoolSize, this.retryManager, this.heartbeatTimeoutInMillis, this.cancellationToken, this.abortionToken, MountPointPayloadEntryWriter.Type.ONLINE, this.strRes);
    }
}
