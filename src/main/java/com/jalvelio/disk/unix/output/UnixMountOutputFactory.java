/*
 * Keeps the file service, filesystem operations, stat provider and both meta writer lists, and
 * passes these same instances to every UnixMountOutput it builds.
 */
package com.jalvelio.disk.unix.output;

import com.jalvelio.common.file.FileService;
import com.jalvelio.common.TreePath;
import com.jalvelio.disk.MountOutputFactory;
import com.jalvelio.disk.unix.Stat;
import com.jalvelio.scan.MountOutput;

import java.util.List;

/**
 * Creates the outputs that restore into the local Unix file system; every mount point gets its own
 * output, and so its own hard link bookkeeping.
 */
public class UnixMountOutputFactory implements MountOutputFactory {
    private final FileService fileService;
    private final FilesystemOps filesystemOps;
    private final Stat.Provider statProvider;
    private final List<UnixContainerMetaWriter> containerMetaWriters;
    private final List<UnixItemMetaWriter> itemMetaWriters;

    /**
     * The two writer lists are stored as given and are not copied here.
     */
    public UnixMountOutputFactory(FileService fileService, FilesystemOps filesystemOps, Stat.Provider statProvider,
            List<UnixContainerMetaWriter> containerMetaWriters, List<UnixItemMetaWriter> itemMetaWriters) {
        this.fileService = fileService;
        this.filesystemOps = filesystemOps;
        this.statProvider = statProvider;
        this.containerMetaWriters = containerMetaWriters;
        this.itemMetaWriters = itemMetaWriters;
    }

    @Override
    public MountOutput createMountOutput(TreePath mountPoint) {
        // A new UnixMountOutput is built on every call, and none is cached or reused.
        return new UnixMountOutput(fileService, filesystemOps, statProvider, containerMetaWriters, itemMetaWriters);
    }
}
