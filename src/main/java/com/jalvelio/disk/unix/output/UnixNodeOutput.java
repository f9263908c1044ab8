package com.jalvelio.disk.unix.output;

import com.jalvelio.common.extra.ExtraMap;
import com.jalvelio.common.file.FileService;
import com.jalvelio.common.TreePath;
import com.jalvelio.scan.NodeOutput;

import java.io.File;
import java.io.IOException;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Path;

/**
 * Restores a directory node at the TreePath's Java path. create makes the directory before its
 * contents are written. writeExtra then runs writeMeta for container metadata and writeFinalMeta
 * for ownership, mode and modification time. getPath gives the full path joined with the platform
 * separator.
 */
class UnixNodeOutput implements NodeOutput {
    private final OutputHelper outputHelper;
    private final TreePath dir;
    private final Path javaPath;
    private final long lastModified;
    private final ExtraMap extraMap;
    private final boolean restoreExtra;
    private final FileService fileService;
    private final FilesystemOps filesystemOps;

    UnixNodeOutput(
            final OutputHelper outputHelper,
            final TreePath dir,
            final long lastModified,
            final ExtraMap extraMap,
            final boolean restoreExtra,
            final FileService fileService,
            final FilesystemOps filesystemOps) {
        this.outputHelper = outputHelper;
        this.dir = dir;
        javaPath = dir.toJavaPath();
        this.lastModified = lastModified;
        this.extraMap = extraMap;
        this.restoreExtra = restoreExtra;
        this.fileService = fileService;
        this.filesystemOps = filesystemOps;
    }

    public String getPath() {
        return dir.getFullPath(File.separator);
    }

    @Override
    public Path getOutputPath() {
        return javaPath;
    }

    /**
     * Called once the directory's contents are restored, so both steps follow them.
     */
    @Override
    public void writeExtra() throws IOException {
        writeMeta();
        writeFinalMeta();
    }

    @Override
    public void create(final boolean overwrite) throws IOException {
        // Recomputed from dir, which gives the same path as javaPath.
        final Path path = dir.toJavaPath();
        try {
            // A path without a parent, such as the root, is never created, because it is expected
            // to exist already.
            if (path.getParent() != null) {
                fileService.createDirectory(path);
            }
        } catch (final FileAlreadyExistsException ex) {
            if (!overwrite) {
                throw ex;
            }
            // A symlink to a directory gets replaced by a real directory
            // instead of being reused.
            if (fileService.isSymbolicLink(path) || !fileService.isDirectory(path)) {
                // Deleting and recreating leaves an empty directory in place of the old entry.
                fileService.delete(path);
                fileService.createDirectory(path);
            }
        }
    }

    public void writeMeta() throws IOException {
        outputHelper.applyContainerMeta(javaPath, restoreExtra, extraMap);
    }

    public void writeFinalMeta() throws IOException {
        // Ownership and mode are applied only when restoreExtra is set, after writeMeta when
        // called through writeExtra.
        if (restoreExtra) {
            outputHelper.applyOwnershipAndMode(javaPath, extraMap);
        }
        // the filesystem root keeps its own timestamp
        if (!javaPath.toString().equals(File.separator)) {
            filesystemOps.setLastModified(javaPath, lastModified);
        }
    }
}
