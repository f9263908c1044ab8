/*
 * Builds the Unix output object for each restored entry: items, directory nodes, node links and
 * item links. All of them share one HardlinkManager and one OutputHelper, so a hard link target
 * recorded while writing one item is visible to later items of the same mount. createRoot prepares
 * the root directory before any entries are written. Item links are not restored, but their
 * metadata step still runs.
 */
package com.jalvelio.disk.unix.output;

import com.jalvelio.common.extra.ExtraMap;
import com.jalvelio.common.file.FileService;
import com.jalvelio.common.TreePath;
import com.jalvelio.disk.unix.Stat;
import com.jalvelio.scan.DefaultItemOutputPath;
import com.jalvelio.scan.ItemOutput;
import com.jalvelio.scan.ItemOutputPath;
import com.jalvelio.scan.LinkOutput;
import com.jalvelio.scan.MountOutput;
import com.jalvelio.scan.NodeOutput;
import com.google.common.base.Preconditions;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;

class UnixMountOutput implements MountOutput {
    private final FileService fileService;
    private final FilesystemOps filesystemOps;
    private final HardlinkManager hardlinkManager;
    private final OutputHelper outputHelper;

    UnixMountOutput(
            final FileService fileService,
            final FilesystemOps filesystemOps,
            final Stat.Provider statProvider,
            final List<UnixContainerMetaWriter> containerMetaWriters,
            final List<UnixItemMetaWriter> itemMetaWriters) {
        this.fileService = fileService;
        this.filesystemOps = filesystemOps;
        this.hardlinkManager = new HardlinkManager(statProvider);
        this.outputHelper = new OutputHelper(
                filesystemOps, containerMetaWriters, itemMetaWriters);
    }

    @Override
    public void createRoot(final TreePath indexPath) throws IOException {
        // An empty path names no directory, so nothing is created.
        if (indexPath.isEmpty()) {
            return;
        }
        final Path rootPath = getOutputPath(indexPath);
        if (!fileService.isDirectory(rootPath)) {
            // Creates any missing parent directories as well.
            fileService.createDirectories(rootPath);
        }
    }

    @Override
    public Path getOutputPath(final TreePath path) {
        return Paths.get(path.getDisplayPath(File.separator));
    }

    private ItemOutputPath getItemOutputPath(final TreePath path) {
        return new DefaultItemOutputPath(path);
    }

    @Override
    public ItemOutput createItem(
            final TreePath path,
            final long size,
            final String dataFormat,
            final long lastModified,
            final ExtraMap extraMap,
            final boolean restoreExtra) {
        // Any format other than "STANDARD" throws IllegalArgumentException before an output is
        // built.
        Preconditions.checkArgument(
                "STANDARD".equals(dataFormat), "Unsupported data format {}", dataFormat);
        // Passes the shared hardlinkManager so this item can look up or record a hard link target.
        return new UnixItemOutput(
                outputHelper,
                getItemOutputPath(path), lastModified,
                extraMap, restoreExtra,
                fileService, filesystemOps, hardlinkManager);
    }

    @Override
    public NodeOutput createNode(
            final TreePath originalPath,
            final TreePath alternatePath,
            final long lastModified,
            final ExtraMap extraMap,
            final boolean restoreExtra) {
        // The node is placed at alternatePath; originalPath is not used here.
        return new UnixNodeOutput(
                outputHelper,
                alternatePath, lastModified,
                extraMap, restoreExtra,
                fileService, filesystemOps);
    }

    @Override
    public LinkOutput createNodeLink(
            final TreePath path,
            final long lastModified,
            final ExtraMap extraMap,
            final boolean restoreExtra) {
        // The link is restored as a directory by UnixNodeLinkOutput.
        return new UnixNodeLinkOutput(
                outputHelper,
                path, lastModified,
                extraMap, restoreExtra,
                fileService, filesystemOps);
    }

    /**
     * Item links are not restored, as in DiskMountOutput: create throws IOException, which the
     * restore counts against the link alone.
     */
    @Override
    public LinkOutput createItemLink(
            final TreePath path,
            final long lastModified,
            final ExtraMap extraMap,
            final boolean restoreExtra) {
        // Computed once and captured by the anonymous output, so getOutputPath and writeExtra use
        // the same path.
        final Path link = getOutputPath(path);
        return new LinkOutput() {
            @Override
            public Path getOutputPath() {
                return link;
            }

            @Override
            public void create(final boolean overwrite) throws IOException {
                throw new IOException("Restore of item link " + link + " is unsupported");
            }

            @Override
            public void writeExtra() throws IOException {
                // Ownership and mode depend on restoreExtra, but the timestamp is set in either
                // case.
                if (restoreExtra) {
                    outputHelper.applyOwnershipAndMode(link, extraMap);
                }
                filesystemOps.setLastModified(link, lastModified);
            }
        };
    }
}
