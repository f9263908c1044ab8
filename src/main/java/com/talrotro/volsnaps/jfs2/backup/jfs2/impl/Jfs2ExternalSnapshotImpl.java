/*
 * Wraps one external JFS2 snapshot held in a logical volume, so callers can mount it at a
 * directory, unmount it and delete it with the snapshot command. The mounted flag is the only
 * record of mount state, so mount() and unmount() must alternate, and delete() unmounts first when
 * needed. A deleted flag makes delete() a no-op after one successful run. The onDelete callback
 * supplied by the factory runs only after the command succeeds.
 */
package com.talrotro.volsnaps.jfs2.backup.jfs2.impl;

import com.jalvelio.common.StringResource;
import com.jalvelio.common.file.FileService;
import com.jalvelio.common.shell.ShellProcessor;
import com.talrotro.unix.mount.MountException;
import com.talrotro.unix.mount.MountService;
import com.talrotro.volsnaps.jfs2.backup.jfs2.Jfs2Exception;
import com.talrotro.volsnaps.jfs2.backup.jfs2.Jfs2Snapshot;
import com.talrotro.volsnaps.jfs2.backup.jfs2.Jfs2Volume;

import java.io.IOException;
import java.nio.file.Path;
import java.text.MessageFormat;
import java.util.Arrays;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Represents a JFS2 (external) snapshot.
 */
class Jfs2ExternalSnapshotImpl implements Jfs2Snapshot {

    private static final Logger LOGGER = LoggerFactory.getLogger(Jfs2ExternalSnapshotImpl.class);

    private final Jfs2Volume volume;

    /*
     * location is the logical volume holding the snapshot. If deleteLogicalVolume is false,
     * the option -s is used when deleting the snapshot.
     */
    private final String location;
    private final Path mountPath;
    /**
     * Tracks whether this object mounted the snapshot. It changes only after a mount service call
     * succeeds and is never read back from the system.
     */
    private boolean mounted;
    private final boolean deleteLogicalVolume;

    private final FileService fileService;
    private final MountService mountService;
    private final ShellProcessor shellProcessor;
    private final StringResource strRes;
    private final Runnable onDelete;

    /**
     * Set only after the delete command succeeds, so a failed delete can be retried.
     */
    private boolean deleted;

    Jfs2ExternalSnapshotImpl(Jfs2Volume volume, String location, Path mountPath, boolean mounted,
                    boolean deleteLogicalVolume, FileService fileService,
                    MountService mountService, ShellProcessor shellProcessor, StringResource strRes, Runnable onDelete) {
        this.volume = volume;
        this.location = location;
        this.mountPath = mountPath;
        this.fileService = fileService;
        this.mountService = mountService;
        this.shellProcessor = shellProcessor;
        this.strRes = strRes;
        this.mounted = mounted;
        this.deleteLogicalVolume = deleteLogicalVolume;
        this.onDelete = onDelete;
    }

    @Override
    public Jfs2Volume getVolume() {
        return this.volume;
    }

    @Override
    public void delete() throws Jfs2Exception {

        if (this.deleted) {
            return;
        }

        // Unmounting comes first. If it fails, its Jfs2Exception propagates and the snapshot
        // command is not run.
        if (this.isMounted()) {
            this.unmount();
        }

        LOGGER.info(strRes.format("jfs2.deleting.snapshot.of.0", new Object[] {this.volume.getMountPoint()}));

        String logPrefix = "[SNAPSHOT]";

        // Output is only logged. Failure is detected only by process() or the stream throwing, and
        // it is rewrapped with a localized message.
        try (Stream<String> linesStream = shellProcessor.process(logPrefix, getDeleteSnapshotCommand()).lines()) {
            linesStream.forEach(line -> {
                LOGGER.debug(MessageFormat.format("{0} {1}", logPrefix, line));
            });
        } catch (Exception e) {
            throw new Jfs2Exception(strRes.format("jfs2.error.deleting.snapshot.of.0",
                            new Object[] {this.volume.getMountPoint()}), e);
        }

        // The flag and the registry callback are reached only when the command completed without
        // an exception.
        this.deleted = true;
        this.onDelete.run();
    }

    private String[] getDeleteSnapshotCommand() {
        String[] command;
        // Example: location /dev/snaplv01 gives 'snapshot -d /dev/snaplv01' for a sized snapshot,
        // and 'snapshot -d -s /dev/snaplv01' otherwise.
        if (deleteLogicalVolume) {
            command = new String[] {"/usr/sbin/snapshot", "-d", this.location};
        } else {
            command = new String[] {"/usr/sbin/snapshot", "-d", "-s", this.location};
        }
        LOGGER.debug("Executing {}", Arrays.asList(command));

        return command;
    }

    @Override
    public void mount() throws Jfs2Exception {
        // Precondition: not mounted. A second mount() is rejected with IllegalStateException, not
        // Jfs2Exception.
        if (this.mounted) {
            throw new IllegalStateException("Snapshot already mounted");
        }

        try {
            // The mount directory is created on each mount because unmount() removes it again
            // afterwards.
            this.fileService.createDirectories(this.mountPath);
        } catch (IOException e) {
            throw new Jfs2Exception(String.format("Unable to create mount point %s", this.mountPath), e);
        }

        try {
            // Mounts the snapshot's logical volume as jfs2 with the snapshot option. mounted is
            // set only if this call returns normally.
            this.mountService.mount(location, mountPath.toString(), new String[] {"-v", "jfs2", "-o", "snapshot"});
            mounted = true;
        } catch (MountException e) {
            throw new Jfs2Exception(String.format("Unable to mount snapshot %s at %s", this.location, this.mountPath),
                            e);
        }
    }

    @Override
    public void unmount() throws Jfs2Exception {
        if (!this.mounted) {
            throw new IllegalStateException("Snapshot not mounted");
        }

        try {
            this.mountService.unmount(this.mountPath.toString());
            // Cleared as soon as the unmount succeeds. The directory removal below cannot undo
            // this, because its IOException is only logged.
            mounted = false;
        } catch (MountException e) {
            throw new Jfs2Exception(
                    String.format("Unable to unmount snapshot %s at %s", this.location, this.mountPath),
                    e);
        }
        try {
            this.fileService.delete(this.mountPath);
        } catch (IOException e) {
            // failure to delete shouldn't be treated as an error
            LOGGER.warn(strRes.format("jfs2.error.deleting.mountpoint.0", new Object[] {this.mountPath}), e);
        }
    }

    @Override
    public Path getMountPoint() {
        return this.mountPath;
    }

    @Override
    public boolean isMounted() {
        return this.mounted;
    }

}
