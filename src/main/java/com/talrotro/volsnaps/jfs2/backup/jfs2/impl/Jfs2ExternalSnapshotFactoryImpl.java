/*
 * Creates an external JFS2 snapshot of one volume by running the snapshot command. The snapshot
 * goes either into a named logical volume or into a new one sized as a percentage of the volume's
 * blocks. create() builds the command, runs it through the shell processor and works out where the
 * snapshot lives. It then records the snapshot in the shared registry and returns an unmounted
 * snapshot object. That object's delete callback removes the same registry entry by volume name
 * and snapshot name.
 */
package com.talrotro.volsnaps.jfs2.backup.jfs2.impl;

import com.jalvelio.common.StringResource;
import com.jalvelio.common.file.FileService;
import com.jalvelio.common.shell.ShellProcessor;
import com.talrotro.unix.mount.MountService;
import com.talrotro.volsnaps.jfs2.backup.jfs2.Jfs2Exception;
import com.talrotro.volsnaps.jfs2.backup.jfs2.Jfs2Snapshot;
import com.talrotro.volsnaps.jfs2.backup.jfs2.Jfs2SnapshotFactory;
import com.talrotro.volsnaps.jfs2.backup.jfs2.Jfs2Volume;

import java.nio.file.Path;
import java.text.MessageFormat;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Factory for JFS2 (external) snapshots.
 */
class Jfs2ExternalSnapshotFactoryImpl implements Jfs2SnapshotFactory {

    private static final Logger LOGGER = LoggerFactory.getLogger(Jfs2ExternalSnapshotFactoryImpl.class);

    private final Jfs2Volume volume;

    private final String snapshotName;

    /*
     * logicalVolume may be:
     * - a logical volume name that is passed to the snapshot command,
     * - or null if the snapshot is sized by a percentage of the volume's blocks.
     */
    private final String logicalVolume;

    /*
     * sizePercent is:
     * - a percentage of the size of the original logical volume to use for creating the snapshot,
     * if logicalVolume is null
     * - ignored if logicalVolume is non-null
     */
    private final int sizePercent;

    private final Path mountPath;

    private final Jfs2SnapshotRegistry snapshotRegistry;
    private final FileService fileService;
    private final MountService mountService;
    private final ShellProcessor shellProcessor;
    private final StringResource strRes;

    /**
     * Percentage constructor: logicalVolume stays null, which makes isSizedSnapshot() true. The
     * command therefore sizes the snapshot itself, and create() reads the location from the
     * command's output.
     */
    Jfs2ExternalSnapshotFactoryImpl(Jfs2Volume volume, String snapshotName, int sizePercent, Path mountPath,
                    Jfs2SnapshotRegistry snapshotRegistry, FileService fileService, MountService mountService,
                    ShellProcessor shellProcessor, StringResource strRes) {
        this.volume = volume;
        this.snapshotName = snapshotName;
        this.sizePercent = sizePercent;
        this.mountPath = mountPath;
        this.snapshotRegistry = snapshotRegistry;
        this.fileService = fileService;
        this.mountService = mountService;
        this.shellProcessor = shellProcessor;
        this.strRes = strRes;
        this.logicalVolume = null;
    }

    /**
     * Named-volume constructor: with a non-null logicalVolume, the command names that volume and
     * create() uses it directly as the snapshot location instead of parsing output.
     */
    Jfs2ExternalSnapshotFactoryImpl(Jfs2Volume volume, String snapshotName,
                    String logicalVolume, Path mountPath,
                    Jfs2SnapshotRegistry snapshotRegistry, FileService fileService, MountService mountService,
                    ShellProcessor shellProcessor, StringResource strRes) {
        this.volume = volume;
        this.snapshotName = snapshotName;
        this.logicalVolume = logicalVolume;
        this.mountPath = mountPath;
        this.snapshotRegistry = snapshotRegistry;
        this.fileService = fileService;
        this.mountService = mountService;
        this.shellProcessor = shellProcessor;
        this.strRes = strRes;
        this.sizePercent = -1; // ignored
    }

    @Override
    public Jfs2Snapshot create() throws Jfs2Exception {

        LOGGER.info(strRes.format("jfs2.creating.snapshot.of.0", new Object[] {volume.getMountPoint()}));

        String logPrefix = "[SNAPSHOT]";

        // The lines are collected into a list before use because the first one may be parsed below
        // and all of them are logged. Try-with-resources closes the stream on every path.
        try (Stream<String> linesStream = shellProcessor.process(logPrefix, getCreateSnapshotCommand()).lines()) {

            List<String> lines = linesStream.collect(Collectors.toList());
            lines.forEach(line -> LOGGER.debug(MessageFormat.format("{0} {1}", logPrefix, line)));

            // Empty output counts as failure in both modes, even though only the sized mode parses
            // it.
            if (lines.isEmpty()) {
                throw new Jfs2Exception("No output from snapshot command");
            }

            // For a named volume, the location is simply the logical volume given to the
            // constructor.
            String location = logicalVolume;
            if (isSizedSnapshot()) {
                String createdOn = " created on ";
                String output = lines.get(0);
                // Only the first output line is examined. Example: 'Snapshot for /data created on
                // /dev/snaplv01' finds the marker, and the text after it, trimmed, gives location
                // '/dev/snaplv01'.
                int i = output.indexOf(createdOn);
                if (i < 0) {
                    throw new Jfs2Exception("Error parsing output of snapshot command");
                }
                location = output.substring(i + createdOn.length()).trim();
            }

            // The registry entry is written only once the location is known. The sized flag is
            // stored with it.
            snapshotRegistry.addExternalSnapshot(volume.getName(), mountPath, snapshotName, location,
                            isSizedSnapshot());
            // The snapshot starts unmounted (false). deleteLogicalVolume is true only for sized
            // snapshots, so only named-volume snapshots are later deleted with -s.
            return new Jfs2ExternalSnapshotImpl(volume, location, mountPath, false, isSizedSnapshot(),
                            fileService, mountService, shellProcessor, strRes,
                            () -> snapshotRegistry.deleteSnapshot(volume.getName(), snapshotName));

        } catch (Exception e) {
            // Every failure in the block is logged and rewrapped here with a localized message, so
            // callers get one Jfs2Exception with the cause attached. This includes the
            // Jfs2Exceptions thrown above for empty or unparsable output and any failure from the
            // registry.
            String errorMsg = strRes.format("jfs2.error.creating.external.snapshot.of.0",
                            new Object[] {volume.getMountPoint()});
            LOGGER.error(errorMsg, e);
            throw new Jfs2Exception(errorMsg, e);
        }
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
        String[] command;
        if (isSizedSnapshot()) {
            // Integer arithmetic truncates: 1,005 blocks at 10 percent gives 10,050 / 100 = 100
            // blocks. The product is computed in long, not int.
            long sizeBlocks = (this.volume.getSizeBlocks() * sizePercent) / 100;
            command = new String[] {"/usr/sbin/snapshot", "-o", "snapfrom=" + volume.getMountPoint(), "-o",
                            "size=" + sizeBlocks};
        } else {
            command = new String[] {"/usr/sbin/snapshot", "-o", "snapfrom=" + volume.getMountPoint(),
                            this.logicalVolume};
        }
        LOGGER.debug("Executing {}", Arrays.asList(command));

        return command;
    }

    /**
     * The mode is decided only by whether logicalVolume is null.
     */
    private boolean isSizedSnapshot() {
        return this.logicalVolume == null;
    }
}
