/*
 * Restores a scanned tree onto the local filesystem. Each create method turns a tree path into a
 * Path, joining its parts with the platform separator, and returns a small output object bound to
 * that Path, its modification time and its extra map. The caller then drives that object: nodes
 * and node links create directories, items open a byte channel through a writer, and item links
 * refuse with an IOException. Every filesystem call goes through the shared FileService. The
 * stored time is applied after creation or on writeExtra through four protected hooks, which all
 * delegate to writeBasicInfo so a subclass can override each entry kind separately.
 */
package com.jalvelio.disk;

import com.jalvelio.common.StringResource;
import com.jalvelio.common.TreePath;
import com.jalvelio.common.extra.ExtraMap;
import com.jalvelio.common.file.FileService;
import com.jalvelio.scan.ItemOutput;
import com.jalvelio.scan.ItemWriter;
import com.jalvelio.scan.LinkOutput;
import com.jalvelio.scan.MountOutput;
import com.jalvelio.scan.NodeOutput;
import com.google.common.base.Joiner;
import com.google.common.base.Preconditions;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.SeekableByteChannel;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.OpenOption;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.nio.file.attribute.FileTime;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DiskMountOutput implements MountOutput {

    private static final Logger LOGGER = LoggerFactory.getLogger(DiskMountOutput.class);

    private final FileService fileService;
    private final StringResource stringResource;

    public DiskMountOutput(FileService fileService,
                           StringResource stringResource) {
        this.fileService = fileService;
        this.stringResource = stringResource;
    }

    @Override
    public Path getOutputPath(TreePath path) {
        // The tree path is rendered as one string with File.separatorChar as the joiner, so the
        // result follows the separator of the running platform.
        final String fullPath = path.getFullPath(Joiner.on(File.separatorChar));
        return Paths.get(fullPath);
    }

    @Override
    public void createRoot(TreePath indexPath) throws IOException {
        // An empty index path creates nothing. Otherwise the root and any missing parents are
        // created, but only when no directory is already there.
        if(!indexPath.isEmpty()) {
            final Path rootPath = getOutputPath(indexPath);
            if (!fileService.isDirectory(rootPath)) {
                fileService.createDirectories(rootPath);
            }
        }
    }

    @Override
    public ItemOutput createItem(TreePath path, long size, String dataFormat, long lastModified, ExtraMap extraMap, boolean restoreExtra) {
        // Only "STANDARD" is accepted. Any other value, null included, fails with
        // IllegalArgumentException before a path is resolved.
        Preconditions.checkArgument("STANDARD".equals(dataFormat),"Unsupported data format %s",dataFormat);
        final Path targetPath = getOutputPath(path);
        return new DiskItemOutput(fileService, targetPath, lastModified, extraMap);
    }

    @Override
    public NodeOutput createNode(TreePath originalPath, TreePath alternatePath, long lastModified, ExtraMap extraMap, boolean restoreExtra) {
        // The directory is placed at alternatePath. originalPath does not affect where it is
        // written.
        final Path dir = getOutputPath(alternatePath);
        return new DiskNodeOutput(dir, lastModified, extraMap);
    }

    @Override
    public LinkOutput createItemLink(TreePath path, long lastModified, ExtraMap extraMap, boolean restoreExtra) {
        return new DiskItemLinkOutput(getOutputPath(path), lastModified, extraMap);
    }

    @Override
    public LinkOutput createNodeLink(TreePath path, long lastModified, ExtraMap extraMap, boolean restoreExtra) {
        return new DiskNodeLinkOutput(getOutputPath(path), lastModified, extraMap);
    }

    /**
     * Each hook passes extraMap on to overriding subclasses. The base version only sets the
     * modification time.
     */
    protected void writeItemBasicInfo(Path path, long lastModified, ExtraMap extraMap) throws IOException {
        writeBasicInfo(path, lastModified);
    }

    protected void writeNodeBasicInfo(Path path, long lastModified, ExtraMap extraMap) throws IOException {
        writeBasicInfo(path, lastModified);
    }

    protected void writeItemLinkBasicInfo(Path path, long lastModified, ExtraMap extraMap) throws IOException {
        writeBasicInfo(path, lastModified);
    }

    protected void writeNodeLinkBasicInfo(Path path, long lastModified, ExtraMap extraMap) throws IOException {
        writeBasicInfo(path, lastModified);
    }

    private void writeBasicInfo(Path path, long lastModified) throws IOException {
        // lastModified is taken as milliseconds since the epoch and converted with
        // FileTime.fromMillis.
        fileService.setLastModifiedTime(path, FileTime.fromMillis(lastModified));
    }

    /**
     * It is an inner, non-static class so it can use the enclosing fileService and the overridable
     * node hook.
     */
    private final class DiskNodeOutput implements NodeOutput {

        private final Path dir;
        private final long lastModified;
        private final ExtraMap extraMap;

        private DiskNodeOutput(Path dir, long lastModified, ExtraMap extraMap) {
            this.dir = dir;
            this.lastModified = lastModified;
            this.extraMap = extraMap;
        }

        @Override
        public Path getOutputPath() {
            return dir;
        }

        @Override
        public void create(boolean overwrite) throws IOException {
            try {
                // A path without parent is a filesystem root and is never created
                if (dir.getParent() != null) {
                    fileService.createDirectory(dir);
                    writeNodeBasicInfo(dir, lastModified, extraMap);
                }
            } catch (FileAlreadyExistsException ex) {
                // Without overwrite, any existing entry at the path is reported to the caller.
                if (!overwrite) {
                    throw ex;
                }
                // With overwrite, a file or symlink in the way is deleted and replaced by a new
                // directory. An existing directory is kept and only gets its time reset. Any other
                // kind of entry leaves the method without change or error.
                if (fileService.isRegularFile(dir) || fileService.isSymbolicLink(dir)) {
                    fileService.delete(dir);
                    fileService.createDirectory(dir);
                    writeNodeBasicInfo(dir, lastModified, extraMap);
                } else if (fileService.isDirectory(dir)) {
                    writeNodeBasicInfo(dir, lastModified, extraMap);
                }
            }
        }

        @Override
        public void writeExtra() throws IOException {
            // Reapplies the stored time independently of create. Calling it after the contents are
            // written keeps the creation of children from leaving a newer time on the directory.
            writeNodeBasicInfo(dir, lastModified, extraMap);
        }
    }

    private final class DiskItemLinkOutput implements LinkOutput {

        private final Path link;
        private final long lastModified;
        private final ExtraMap extraMap;

        private DiskItemLinkOutput(Path link, long lastModified, ExtraMap extraMap) {
            this.link = link;
            this.lastModified = lastModified;
            this.extraMap = extraMap;
        }

        @Override
        public Path getOutputPath() {
            return link;
        }

        @Override
        public void create(boolean overwrite) throws IOException {
            // Item links are not restored. create always logs a warning and throws IOException,
            // whatever overwrite is, while writeExtra still sets the time at the link path.
            LOGGER.warn(stringResource.getString("restore.of.item.link.0.currently.unsupported"), link.toString());
            throw new IOException(stringResource.getString("restore.of.item.link.0.currently.unsupported"));
        }

        @Override
        public void writeExtra() throws IOException {
            writeItemLinkBasicInfo(link, lastModified, extraMap);
        }
    }

    private final class DiskNodeLinkOutput implements LinkOutput {

        private final Path path;
        private final long lastModified;
        private final ExtraMap extraMap;

        private DiskNodeLinkOutput(Path path, long lastModified, ExtraMap extraMap) {
            this.path = path;
            this.lastModified = lastModified;
            this.extraMap = extraMap;
        }

        @Override
        public Path getOutputPath() {
            return path;
        }

        @Override
        public void create(boolean overwrite) throws IOException {
            try {
                // A node link is restored as a plain directory and overwrite is ignored. Any
                // existing entry makes create fail: a file or symlink becomes an "incompatible
                // target" IOException wrapping the original, and anything else rethrows the
                // original.
                fileService.createDirectory(this.path);
                writeNodeLinkBasicInfo(this.path, lastModified, extraMap);
            } catch (FileAlreadyExistsException ex) {
                if (fileService.isRegularFile(this.path) || fileService.isSymbolicLink(this.path)) {
                    throw new IOException("incompatible target", ex);
                } else {
                    throw ex;
                }
            }
        }

        @Override
        public void writeExtra() throws IOException {
            writeNodeLinkBasicInfo(path, lastModified,extraMap);
        }
    }

    /**
     * Holds the FileService handed over by createItem, which is the enclosing instance's own
     * service.
     */
    private final class DiskItemOutput implements ItemOutput {

        private final FileService fileService;
        private final Path path;
        private final long lastModified;
        private final ExtraMap extraMap;

        private DiskItemOutput(FileService fileService,
                               Path path,
                               long lastModified,
                               ExtraMap extraMap) {
            this.fileService = fileService;
            this.path = path;
            this.lastModified = lastModified;
            this.extraMap = extraMap;
        }

        @Override
        public ItemWriter createWriter(boolean overwrite) throws IOException {
            final OpenOption[] options;
            // With overwrite, CREATE plus TRUNCATE_EXISTING empties an existing file before
            // writing. Without it, CREATE_NEW makes the open fail with FileAlreadyExistsException
            // when anything already exists at the path.
            if (overwrite) {
                options = new OpenOption[]{StandardOpenOption.CREATE, StandardOpenOption.WRITE,
                        StandardOpenOption.TRUNCATE_EXISTING};
            } else {
                options = new OpenOption[]{StandardOpenOption.CREATE_NEW, StandardOpenOption.WRITE};
            }

            try {
                return new DiskItemWriter(fileService, path, options, lastModified, extraMap);
            } catch (FileAlreadyExistsException e) {
                // A directory at the path is reported as an "incompatible target" IOException.
                // Other conflicts rethrow the original exception unchanged.
                if (fileService.isDirectory(path)) {
                    throw new IOException("incompatible target", e);
                } else {
                    throw e;
                }
            }
        }

        @Override
        public Path getOutputPath() {
            return path;
        }

        @Override
        public void delete() throws IOException {
            fileService.delete(path);
        }

        @Override
        public void writeExtra() throws IOException {
            // Sets the item's time at any point, apart from the time the writer sets when it
            // closes.
            writeItemBasicInfo(path, lastModified, extraMap);
        }
    }

    /**
     * Wraps one channel that is opened in the constructor. Calls run start, then write repeatedly,
     * then commit, then close, and close decides whether the file survives.
     */
    private class DiskItemWriter implements ItemWriter {

        private final FileService fileService;
        private final Path path;
        private final long lastModified;
        private final ExtraMap extraMap;
        private final SeekableByteChannel channel;
        private boolean committed;
        private boolean closed;

        DiskItemWriter(FileService fileService,
                       Path path,
                       OpenOption[] options,
                       long lastModified,
                       ExtraMap extraMap) throws IOException {
            this.fileService = fileService;
            this.path = path;
            this.lastModified = lastModified;
            this.extraMap = extraMap;
            // The channel is opened eagerly, so an open failure such as FileAlreadyExistsException
            // is thrown from the constructor, where createWriter catches it.
            this.channel = fileService.newByteChannel(path, options);
        }

        @Override
        public void start() throws IOException {
            // Rewinds to offset 0, so the next write starts at the beginning of the file.
            this.channel.position(0);
        }

        @Override
        public int write(byte[] data, int offset, int length) throws IOException {
            // Writes data[offset] through data[offset + length - 1], for example bytes 4 to 13 for
            // offset 4 and length 10, and returns the count the channel reports written.
            return channel.write(ByteBuffer.wrap(data, offset, length));
        }

        @Override
        public void commit() throws IOException {
            // Only sets the flag. The keep-or-delete decision is made in close.
            committed = true;
        }

        @Override
        public void close() throws IOException {
            // A repeated close returns at once, so the time update and any deletion happen only
            // once.
            if (closed) {
                return;
            }
            closed = true;

            try {
                channel.close();
                // The time is set after the channel is closed, so the channel's own writes cannot
                // change it afterwards.
                writeItemBasicInfo(path, lastModified, extraMap);
            } finally {
                // Uncommitted output is discarded
                if (!committed) {
                    // Because this runs in finally, an uncommitted file is removed even when
                    // closing or setting the time throws. A committed file stays in either case.
                    fileService.deleteIfExists(path);
                }
            }
        }
    }
}
