package com.jalvelio.disk.unix.output;

import com.jalvelio.common.extra.ExtraData;
import com.jalvelio.common.extra.ExtraMap;
import com.jalvelio.common.file.FileService;
import com.jalvelio.disk.unix.UnixHardLink;
import com.jalvelio.scan.ItemOutput;
import com.jalvelio.scan.ItemOutputPath;
import com.jalvelio.scan.ItemWriter;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

/**
 * Output for a regular file. The data goes to a temporary file beside the target, which replaces
 * the target on commit. An item that is a hard link to a file already restored on the same device
 * becomes a link to that file and its data is discarded.
 */
class UnixItemOutput implements ItemOutput {
    private final OutputHelper outputHelper;
    private final ItemOutputPath path;
    private final long lastModified;
    private final ExtraMap extraMap;
    private final boolean restoreExtra;
    private final FileService fileService;
    private final FilesystemOps filesystemOps;
    private final HardlinkManager hardlinkManager;

    UnixItemOutput(
            final OutputHelper outputHelper,
            final ItemOutputPath path,
            final long lastModified,
            final ExtraMap extraMap,
            final boolean restoreExtra,
            final FileService fileService,
            final FilesystemOps filesystemOps,
            final HardlinkManager hardlinkManager) {
        this.outputHelper = outputHelper;
        this.path = path;
        this.lastModified = lastModified;
        this.extraMap = extraMap;
        this.restoreExtra = restoreExtra;
        this.fileService = fileService;
        this.filesystemOps = filesystemOps;
        this.hardlinkManager = hardlinkManager;
    }

    @Override
    public Path getOutputPath() {
        return path.getFinalTreePath().toJavaPath();
    }

    @Override
    public void delete() throws IOException {
        fileService.deleteIfExists(getOutputPath());
    }

    /**
     * Ownership, mode and time are set once the file is complete, since writing changes them.
     */
    @Override
    public void writeExtra() throws IOException {
        if (restoreExtra) {
            outputHelper.applyOwnershipAndMode(getOutputPath(), extraMap);
        }
        filesystemOps.setLastModified(getOutputPath(), lastModified);
    }

    /**
     * Without overwrite, an existing target raises FileAlreadyExistsException.
     */
    @Override
    public ItemWriter createWriter(final boolean overwrite) throws IOException {
        final Path target = path.getInterimTreePath().toJavaPath();
        if (!overwrite && (fileService.exists(target) || fileService.isSymbolicLink(target))) {
            throw new FileAlreadyExistsException(target.toString());
        }
        return new Writer(target);
    }

    private class Writer implements ItemWriter {
        private final Path target;
        private Path temporary;
        private OutputStream output;
        private HardlinkManager.HardlinkTarget hardlinkTarget;
        private boolean committed;

        Writer(final Path target) {
            this.target = target;
        }

        @Override
        public void start() throws IOException {
            // Written by UnixHardLink.applyTo when the item was backed up.
            final ExtraData link = extraMap.get("UNIX_HARDLINK_INFO");
            if (link != null) {
                hardlinkTarget = hardlinkManager.identifyTarget(UnixHardLink.decode(link.getData()), target);
                if (hardlinkTarget.getTargetPath().isPresent()) {
                    return;
                }
            }
            temporary = fileService.createTempFile(target.toAbsolutePath().getParent(), ".restore-", ".tmp");
            output = fileService.newOutputStream(temporary);
        }

        @Override
        public int write(final byte[] buf, final int off, final int len) throws IOException {
            // A hard link that found its target has no data of its own.
            if (output != null) {
                output.write(buf, off, len);
            }
            return len;
        }

        @Override
        public void commit() throws IOException {
            if (output == null) {
                fileService.deleteIfExists(target);
                Files.createLink(target, hardlinkTarget.getTargetPath().get());
            } else {
                output.close();
                output = null;
                fileService.move(temporary, target, StandardCopyOption.REPLACE_EXISTING);
                temporary = null;
                if (hardlinkTarget != null) {
                    hardlinkTarget.commit();
                }
            }
            committed = true;
            outputHelper.applyItemMeta(target, restoreExtra, extraMap);
        }

        /**
         * Releases the temporary file of a writer that was never committed.
         */
        @Override
        public void close() throws IOException {
            try {
                if (output != null) {
                    output.close();
                }
            } finally {
                if (temporary != null) {
                    fileService.deleteIfExists(temporary);
                }
            }
        }

        /**
         * Ownership, mode and time are set once the file is complete, since writing changes them.
         */
        public void postClose() throws IOException {
            if (!committed) {
                return;
            }
            if (restoreExtra) {
                outputHelper.applyOwnershipAndMode(target, extraMap);
            }
            filesystemOps.setLastModified(target, lastModified);
        }

        public ItemOutputPath getPath() {
            return path;
        }
    }
}
