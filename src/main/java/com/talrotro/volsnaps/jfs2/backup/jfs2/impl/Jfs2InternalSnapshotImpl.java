/*
 * Represents an internal JFS2 snapshot addressed by its name together with the volume's mount
 * point. There is no mount step: mount() and unmount() do nothing and isMounted() reports true, so
 * callers that mount or unmount around a backup pass straight through. delete() runs the snapshot
 * command, then marks itself deleted and runs the factory's registry callback.
 */
package com.talrotro.volsnaps.jfs2.backup.jfs2.impl;

import com.jalvelio.common.StringResource;
import com.jalvelio.common.shell.ShellProcessor;
import com.talrotro.volsnaps.jfs2.backup.jfs2.Jfs2Exception;
import com.talrotro.volsnaps.jfs2.backup.jfs2.Jfs2Snapshot;
import com.talrotro.volsnaps.jfs2.backup.jfs2.Jfs2Volume;

import java.nio.file.Path;
import java.text.MessageFormat;
import java.util.Arrays;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Represents a JFS2 (internal) snapshot.
 */
class Jfs2InternalSnapshotImpl implements Jfs2Snapshot {

    private static final Logger LOGGER = LoggerFactory.getLogger(Jfs2InternalSnapshotImpl.class);

    private final Jfs2Volume volume;
    private final String snapshotName;
    private final Path mountPath;

    private final ShellProcessor shellProcessor;
    private final StringResource strRes;
    private final Runnable onDelete;

    /**
     * Set only after the delete command succeeds, so a failed delete can be retried and a repeated
     * successful one does nothing.
     */
    private boolean deleted;

    Jfs2InternalSnapshotImpl(Jfs2Volume volume, String snapshotName, Path mountPath, ShellProcessor shellProcessor,
                    StringResource strRes, Runnable onDelete) {
        this.volume = volume;
        this.snapshotName = snapshotName;
        this.mountPath = mountPath;
        this.shellProcessor = shellProcessor;
        this.strRes = strRes;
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

        LOGGER.info(strRes.format("jfs2.deleting.snapshot.of.0", new Object[] {this.volume.getMountPoint()}));

        String logPrefix = "[SNAPSHOT]";

        // Output is only logged. An exception from running the command is rewrapped, and in that
        // case neither the flag nor the callback is touched.
        try (Stream<String> linesStream = shellProcessor.process(logPrefix, getDeleteSnapshotCommand()).lines()) {
            linesStream.forEach(line -> {
                LOGGER.debug(MessageFormat.format("{0} {1}", logPrefix, line));
            });
        } catch (Exception e) {
            throw new Jfs2Exception(strRes.format("jfs2.error.deleting.snapshot.of.0",
                            new Object[] {this.volume.getMountPoint()}), e);
        }

        this.deleted = true;
        this.onDelete.run();
    }

    private String[] getDeleteSnapshotCommand() {
        // Example: snapshot nightly on a volume mounted at /data gives 'snapshot -d -n nightly
        // /data'. The snapshot is identified by both its name and the mount point.
        String[] command = new String[] {"/usr/sbin/snapshot", "-d", "-n", this.snapshotName,
                        volume.getMountPoint().toString()};
        LOGGER.debug("Executing {}", Arrays.asList(command));

        return command;
    }

    @Override
    public void mount() {
        // nothing to do
    }

    @Override
    public void unmount() {
        // nothing to do
    }

    @Override
    public Path getMountPoint() {
        // Returns the path given to the constructor. Nothing in this class creates or mounts
        // anything there.
        return this.mountPath;
    }

    @Override
    public boolean isMounted() {
        // Always true because an internal snapshot has no separate mount step.
        return true;
    }

}
