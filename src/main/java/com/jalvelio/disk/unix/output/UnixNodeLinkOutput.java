package com.jalvelio.disk.unix.output;

import com.jalvelio.common.extra.ExtraMap;
import com.jalvelio.common.file.FileService;
import com.jalvelio.common.TreePath;
import com.jalvelio.scan.LinkOutput;

import java.io.IOException;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Path;

/**
 * Restores a node link as a real directory at the TreePath's Java path. create must run first;
 * writeExtra then sets ownership and mode, then container metadata, then the modification time.
 */
class UnixNodeLinkOutput implements LinkOutput {
    private final OutputHelper outputHelper;
    private final TreePath path;
    private final Path javaPath;
    private final long lastModified;
    private final ExtraMap extraMap;
    private final boolean restoreExtra;
    private final FileService fileService;
    private final FilesystemOps filesystemOps;

    UnixNodeLinkOutput(
            final OutputHelper outputHelper,
            final TreePath path,
            final long lastModified,
            final ExtraMap extraMap,
            final boolean restoreExtra,
            final FileService fileService,
            final FilesystemOps filesystemOps
    ) {
        this.outputHelper = outputHelper;
        this.path = path;
        this.lastModified = lastModified;
        this.extraMap = extraMap;
        this.restoreExtra = restoreExtra;
        this.fileService = fileService;
        this.filesystemOps = filesystemOps;
        // Converted once and reused by create, getOutputPath and writeExtra.
        javaPath = this.path.toJavaPath();
    }

    @Override
    public Path getOutputPath() {
        return javaPath;
    }

    @Override
    public void create(final boolean overwrite) throws IOException {
        try {
            // The plain create is tried first, and an existing entry at the path lands in the
            // catch.
            fileService.createDirectory(javaPath);
        } catch (final FileAlreadyExistsException ex) {
            if (!overwrite) {
                throw ex;
            }
            // A symlink to a directory counts as a non-directory, so the
            // symlink is deleted rather than followed.
            if (fileService.isSymbolicLink(javaPath) || !fileService.isDirectory(javaPath)) {
                // An existing real directory is kept with its contents; any other entry is removed
                // and replaced with an empty directory.
                fileService.delete(javaPath);
                fileService.createDirectory(javaPath);
            }
        }
    }

    @Override
    public void writeExtra() throws IOException {
        if (restoreExtra) {
            outputHelper.applyOwnershipAndMode(javaPath, extraMap);
        }
        // Runs whatever restoreExtra is, because the flag only filters out writers marked extra.
        outputHelper.applyContainerMeta(javaPath, restoreExtra, extraMap);
        // Set after every other change to the directory in this method.
        filesystemOps.setLastModified(javaPath, lastModified);
    }
}
