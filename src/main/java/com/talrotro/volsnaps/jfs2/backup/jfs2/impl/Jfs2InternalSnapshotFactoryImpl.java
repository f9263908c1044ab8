/*
 * Creates an internal JFS2 snapshot, one stored by name inside the volume itself, by running the
 * snapshot command with -n. create() refuses any volume whose internal-support flag is false. It
 * then runs and logs the command, records the snapshot in the shared registry, and returns a
 * snapshot object. That object's delete callback removes the registry entry by volume name and
 * snapshot name.
 */
package com.talrotro.volsnaps.jfs2.backup.jfs2.impl;

import com.jalvelio.common.StringResource;
import com.jalvelio.common.shell.ShellProcessor;
import com.talrotro.volsnaps.jfs2.backup.jfs2.Jfs2Exception;
import com.talrotro.volsnaps.jfs2.backup.jfs2.Jfs2Snapshot;
import com.talrotro.volsnaps.jfs2.backup.jfs2.Jfs2SnapshotFactory;
import com.talrotro.volsnaps.jfs2.backup.jfs2.Jfs2Volume;

import java.nio.file.Path;
import java.text.MessageFormat;
import java.util.Arrays;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Factory for JFS2 (internal) snapshots.
 */
class Jfs2InternalSnapshotFactoryImpl implements Jfs2SnapshotFactory {

    private static final Logger LOGGER = LoggerFactory.getLogger(Jfs2InternalSnapshotFactoryImpl.class);

    private final Jfs2Volume volume;
    private final String snapshotName;
    private final Path mountPath;
    private final Jfs2SnapshotRegistry snapshotRegistry;

    private final ShellProcessor shellProcessor;
    private final StringResource strRes;

    Jfs2InternalSnapshotFactoryImpl(Jfs2Volume volume, String snapshotName, Path mountPath,
                    Jfs2SnapshotRegistry snapshotRegistry, ShellProcessor shellProcessor, StringResource strRes) {
        this.volume = volume;
        this.snapshotName = snapshotName;
        this.mountPath = mountPath;
        this.snapshotRegistry = snapshotRegistry;
        this.shellProcessor = shellProcessor;
        this.strRes = strRes;
    }

    @Override
    public Jfs2Snapshot create() throws Jfs2Exception {

        // This check runs before anything is logged or executed, so an unsupported volume fails
        // without touching the system or the registry.
        if (!this.volume.isInternalSnapshotSupported()) {
            throw new Jfs2Exception("JFS2 volume " + volume.getMountPoint() + " does not support internal snapshots");
        }

        LOGGER.info(strRes.format("jfs2.creating.snapshot.of.0", new Object[] {volume.getMountPoint()}));

        String logPrefix = "[SNAPSHOT]";

        // Output is only logged. Any exception from running the command is logged and rewrapped
        // with a localized message.
        try (Stream<String> linesStream = shellProcessor.process(logPrefix, getCreateSnapshotCommand()).lines()) {
            linesStream.forEach(line -> {
                LOGGER.debug(MessageFormat.format("{0} {1}", logPrefix, line));
            });
        } catch (Exception e) {
            String errorMsg = strRes.format("jfs2.error.creating.internal.snapshot.of.0",
                            new Object[] {volume.getMountPoint()});
            LOGGER.error(errorMsg, e);
            throw new Jfs2Exception(errorMsg, e);
        }

        // This sits outside the try block: the registry is updated only after the command
        // succeeded, and an exception from the registry reaches the caller unwrapped.
        snapshotRegistry.addInternalSnapshot(volume.getName(), mountPath, snapshotName);
        return new Jfs2InternalSnapshotImpl(volume, snapshotName, mountPath,
                        shellProcessor, strRes, () -> snapshotRegistry.deleteSnapshot(volume.getName(), snapshotName));
    }

    @Override
    public Jfs2Volume getVolume() {
        return volume;
    }

    @Override
    public Path getMountPoint() {
        return mountPath;
    }

    private String[] getCreateSnapshotCommand() {
        // Example: a volume mounted at /data with snapshot name nightly gives 'snapshot -o
        // snapfrom=/data -n nightly'.
        String[] command = new String[] {"/usr/sbin/snapshot", "-o", "snapfrom=" + volume.getMountPoint(), "-n",
                        snapshotName};
        LOGGER.debug("Executing {}", Arrays.asList(command));

        return command;
    }
}
