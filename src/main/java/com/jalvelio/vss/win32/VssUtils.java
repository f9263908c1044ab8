/*
 * Converts GUIDs between Windows byte order and Java UUIDs, and decides for each mount point how
 * scanned paths are redirected. createMountPointRedirectionFunction sorts mounts into three
 * outcomes: no function (network share, or the volume name lookup failed), a
 * MountPointRedirectionFunction built from the mount, the volume's root path and the optional
 * tracker (special volumes, unsupported or oversized volumes), or a function that redirects into a
 * VSS snapshot after the volume is added to the backup set. Info messages go through logInfo, so
 * they appear only when the backup set is enabled.
 */
package com.jalvelio.vss.win32;

import com.jalvelio.common.FileRedirectTracker;
import com.jalvelio.common.StringResource;
import com.jalvelio.common.TreePath;
import com.jalvelio.disk.NetworkVolume;
import com.jalvelio.disk.win32.GUID;
import com.jalvelio.disk.SpecialVolume;
import com.jalvelio.scan.Volume;
import com.jalvelio.vss.VssBackupSet;
import com.jalvelio.vss.VssProvider;
import com.jalvelio.vss.snapshot.VssSnapshot;
import com.google.common.base.Joiner;
import com.talrotro.volsnap.MountPointRedirectionFunction;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Optional;
import java.util.UUID;
import java.util.function.Function;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/* VssUtils.java - utility functions for volume shadow copy
 *
 */
class VssUtils {
    private static final Logger LOGGER = LoggerFactory.getLogger(VssUtils.class);

    /**
     * A GUID in the byte order Windows stores it (first three fields little-endian) as a UUID.
     */
    static UUID toUUID(byte[] bytes) {
        return GUID.decodeFromSystem(bytes).toUUID();
    }

    /**
     * Inverse of toUUID; toBytes(UUID[]) relies on the result holding the 16 GUID bytes at its
     * start.
     */
    static byte[] toBytes(UUID uuid) {
        return GUID.decodeFromJava(uuid).toBytes();
    }

    /**
     * The GUIDs one after the other, 16 bytes each.
     */
    static byte[] toBytes(UUID[] uuids) {
        // The buffer holds 16 bytes per UUID, so three UUIDs give 48 bytes with the second at
        // offset 16; an empty array gives an empty result.
        byte[] bytes = new byte[uuids.length * 16];
        for (int i = 0; i < uuids.length; i++) {
            System.arraycopy(toBytes(uuids[i]), 0, bytes, i * 16, 16);
        }
        return bytes;
    }

    /**
     * Info messages are dropped when the backup set is disabled; the debug and warn logs in this
     * class bypass this check.
     */
    private static void logInfo(VssBackupSet backupSet, String msg)
    {
        if (!backupSet.isEnabled())
        {
            return;
        }
        LOGGER.info(msg);
    }

    /**
     * Only the snapshot branch changes the backup set, through addVolume. The IOException paths
     * log and return empty rather than throwing.
     */
    static Optional<Function<TreePath, TreePath>> createMountPointRedirectionFunction(VssVolumeProvider vssVolumeProvider, VssBackupSet vssBackupSet, Volume volume,
            TreePath mount, FileRedirectTracker fileRedirectTracker, StringResource strRes)
    {
        String mountPointDisplayPath = mount.getDisplayPath(File.separator);

        if (volume instanceof NetworkVolume)
        {
            // volume is on a network share => no snapshot available
            logInfo(vssBackupSet, strRes.format("snapshot.not.supported.for.network.share.0", mountPointDisplayPath));
            return Optional.empty();
        }
        if (volume instanceof SpecialVolume)
        {
            // volume needs special handling
            return Optional.of(new MountPointRedirectionFunction(mount, volume::getRootPath, Optional.ofNullable(fileRedirectTracker)));
        }

        try
        {
            // The full path is joined with the separator char for filesystem lookups, while the
            // display path only feeds log messages.
            String fullPath = mount.getFullPath(Joiner.on(File.separatorChar));
            String volumeName = vssBackupSet.getVolumeNameForPath(fullPath);
            // The size check runs on the mount's full path, not on the volume name looked up just
            // above.
            if (volumeUnderSizeLimit(fullPath))
            {
                if (vssBackupSet.isVolumeSupported(volumeName))
                {
                    // When no provider matches, null goes to addVolume and the log names the
                    // default provider from the string resources.
                    Optional<VssProvider> vssProvider = vssVolumeProvider.get(fullPath, volumeName);
                    String vssProviderName = vssProvider.isPresent() ?
                            String.format("'%s' (%s)", vssProvider.get().getName(), vssProvider.get().getId()) :
                            strRes.getString("vss.default.provider.name");

                    logInfo(vssBackupSet, strRes.format("adding.volume.0.to.snapshot.with.provider.1",
                            mountPointDisplayPath, vssProviderName));
                    VssSnapshot snapshot = vssBackupSet.addVolume(volumeName, vssProvider.orElse(null));
                    // The snapshot's redirection function for this mount is fetched each time the
                    // returned function is applied, not once here.
                    return Optional.of(path -> snapshot.getRedirectionFunction(mount).apply(path));
                }
                // Reached for unsupported volumes; execution then falls through to the unchanged
                // redirection function below.
                logInfo(vssBackupSet, strRes.format("snapshot.not.supported.for.path.0", mountPointDisplayPath));
            }
            else
            {
                logInfo(vssBackupSet, strRes.format("snapshot.not.supported.for.large.volumes.0", mountPointDisplayPath));
            }
            // use no-change function
            return Optional.of(new MountPointRedirectionFunction(mount, volume::getRootPath, Optional.ofNullable(fileRedirectTracker)));
        }
        catch (FileNotFoundException ex)
        {
            // path does not exist
            LOGGER.debug(strRes.format("could.not.determine.volume.name.for.missing.path.0",
                    mountPointDisplayPath), ex);
        }
        catch (IOException e)
        {
            LOGGER.warn(strRes.format("could.not.determine.volume.name.for.path.0", mountPointDisplayPath), e);
        }

        // Reached only after an IOException; a FileNotFoundException is logged at debug level, any
        // other at warn.
        return Optional.empty();
    }

    /**
     * Receives a full path despite the parameter name. File.getTotalSpace returns 0 for a path
     * that names no partition, which counts as under the limit.
     */
    private static boolean volumeUnderSizeLimit(String volumeName)
    {
        final File volumeFile = new File(volumeName);
        try
        {
            final long totalSpace = volumeFile.getTotalSpace();
            // The comparison is strict, so a volume of exactly this size or larger is rejected.
            final long maxVolumeSize = 70360154226688L; // just below 64 TiB
            return totalSpace < maxVolumeSize;
        }
        catch (SecurityException ex)
        {
            LOGGER.debug(String.format("could not determine size for volume '%s'", volumeName), ex);
        }

        // assume volume size unknown = unlimited = true
        return true;
    }
}
