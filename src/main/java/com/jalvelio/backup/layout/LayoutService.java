/*
 * Finds, loads and serialises backup layouts on top of a FileService. listLayouts walks a search
 * folder for files ending in .layout, orders them by file name and loads each through
 * loadLayoutInfo, skipping any that fail to read or parse. findLayoutPath looks only directly
 * inside one backup folder. Loaded layouts become LayoutInfo objects that share this service's
 * FileService and ObjectMapper, so their store() writes with the same serialisation that
 * layoutBytes uses for an in-memory copy.
 */
package com.jalvelio.backup.layout;

import com.jalvelio.common.PossibleNullPointerDereferenceException;
import com.jalvelio.common.StringResource;
import com.jalvelio.common.channel.AbstractDataOutput;
import com.jalvelio.common.file.FileService;
import com.jalvelio.layout.Layout;
import com.jalvelio.layout.LayoutReader;
import com.jalvelio.layout.LayoutWriter;
import com.jalvelio.security.KeyNotFoundException;
import com.jalvelio.security.SecureKey;
import com.jalvelio.security.SecurityService;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.nio.file.DirectoryStream;
import java.nio.file.FileVisitOption;
import java.nio.file.FileVisitResult;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LayoutService {
    private static final Logger LOGGER = LoggerFactory.getLogger(LayoutService.class);
    private final StringResource strRes;
    private final FileService fileService;
    private final ObjectMapper objectMapper;

    public LayoutService(StringResource strRes, FileService fileService, ObjectMapper objectMapper) {
        this.strRes = strRes;
        this.fileService = fileService;
        this.objectMapper = objectMapper;
    }

    /**
     * The strRes parameter, not the field, supplies the log message for unreadable layouts; the
     * field is used for messages during the folder walk.
     */
    public ImmutableList<LayoutInfo> listLayouts(Path searchLocation, StringResource strRes) throws IOException {
        Preconditions.checkNotNull(searchLocation, "searchLocation");
        Preconditions.checkNotNull(strRes, "strRes");

        List<Path> layoutPaths = getLayoutPaths(searchLocation);
        // newest first: sort by file name, descending
        Collections.sort(layoutPaths, (path1, path2) -> {
            Path fileName1 = path1.getFileName();
            Preconditions.checkState(fileName1 != null, "fileName1 null");
            Path fileName2 = path2.getFileName();
            Preconditions.checkState(fileName2 != null, "fileName2 null");
            return fileName2.compareTo(fileName1);
        });
        List<LayoutInfo> layoutInfoList = Lists.newArrayList();
        for (Path layoutPath : layoutPaths) {
            try {
                layoutInfoList.add(loadLayoutInfo(layoutPath));
            } catch (InterruptedIOException e) {
                throw e;
            } catch (IOException | IllegalStateException e) {
                Path backupPath = layoutPath.getParent();
                if (backupPath == null) {
                    throw new PossibleNullPointerDereferenceException("backupPath");
                }
                String format = strRes.getString("could.not.read.the.information.of.a.previous.backup");
                String absoluteBackupPath = backupPath.toAbsolutePath().toString();
                LOGGER.info(format, absoluteBackupPath, e.getMessage());
                // The exception goes in as the last argument, so SLF4J logs its stack trace only
                // at debug level.
                LOGGER.debug(format, absoluteBackupPath, e.getMessage(), e);
            }
        }
        return ImmutableList.copyOf(layoutInfoList);
    }

    public LayoutInfo loadLayoutInfo(Path layoutPath) throws IOException {
        // The whole file is read into memory before parsing; read and parse failures propagate to
        // the caller.
        byte[] layoutBytes = fileService.readAllBytes(layoutPath);
        LayoutReader reader = new LayoutReader(objectMapper, layoutBytes);
        Layout layout = reader.read();
        // The four-argument constructor takes the layout file's parent folder as the backup path.
        return new LayoutInfo(this.fileService, this.objectMapper, layoutPath, layout);
    }

    /**
     * The layout with its key table moved from oldKey to newKey. Nothing is written until the
     * result's store().
     */
    public LayoutInfo changeUserKey(SecurityService securityService, SecureKey oldKey, SecureKey newKey,
            LayoutInfo layoutInfo) throws IOException, KeyNotFoundException {
        return layoutInfo.changeUserKey(securityService, oldKey, newKey);
    }

    private List<Path> getLayoutPaths(Path searchLocation) throws IOException {
        final ArrayList<Path> pathList = Lists.newArrayList();
        Set<FileVisitOption> fileVisitOptions = Sets.immutableEnumSet(FileVisitOption.FOLLOW_LINKS);
        // A search location that is not a directory yields an empty list, not an error.
        if (fileService.isDirectory(searchLocation)) {
            // Depth 3 reaches files at most three levels below searchLocation, and FOLLOW_LINKS
            // lets the walk enter symbolically linked folders.
            fileService.walkFileTree(searchLocation, fileVisitOptions, 3,
                new SimpleFileVisitor<Path>() {
                @Override
                public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {
                    Path fileName = file.getFileName();
                    if (fileName == null) {
                        throw new PossibleNullPointerDereferenceException("fileName");
                    }
                    if (fileName.toString().endsWith(".layout")) {
                        pathList.add(file);
                    }
                    return FileVisitResult.CONTINUE;
                }

                @Override
                public FileVisitResult visitFileFailed(Path file, IOException exc) throws IOException {
                    // A failure on one entry is logged and skipped, so one unreadable folder does
                    // not end the walk.
                    LOGGER.error(MessageFormat.format(strRes.getString("could.not.search.for.backup.layout.in.0"),
                        file, exc));
                    return FileVisitResult.CONTINUE;
                }
            });
        }
        return pathList;
    }

    public Optional<Path> findLayoutPath(Path backupPath) throws IOException {
        if (fileService.isDirectory(backupPath)) {
            try (DirectoryStream<Path> stream = fileService.newDirectoryStream(backupPath)) {
                // Directory stream order is not specified, so with several layout files any one of
                // them may be returned; entries named .layout that are not regular files are
                // passed over.
                for (Path path : stream) {
                    Path fileName = path.getFileName();
                    if (fileName == null) {
                        throw new PossibleNullPointerDereferenceException("fileName");
                    }
                    if (fileName.toString().endsWith(".layout")) {
                        if (fileService.isRegularFile(path)) {
                            return Optional.of(path);
                        }
                    }
                }
            }
        }
        return Optional.empty();
    }

    public byte[] layoutBytes(Layout layout) throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        // The sink only appends to memory; position and truncate throw, so this works only while
        // LayoutWriter.write does not call them.
        LayoutWriter layoutWriter = new LayoutWriter(objectMapper, new AbstractDataOutput() {

            public void writeData(byte[] data, int offset, int length) throws IOException {
                bos.write(data, offset, length);
            }

            public long position() {
                throw new UnsupportedOperationException();
            }

            public void truncate(long position) throws IOException {
                throw new UnsupportedOperationException();
            }

            public void writeInt8(byte v) throws IOException {
                bos.write(v);
            }

            public void close() throws IOException {
                bos.close();
            }
        });

        layoutWriter.write(layout);
        // Closing a ByteArrayOutputStream has no effect on its contents, so toByteArray still
        // returns everything written.
        bos.close();

        return bos.toByteArray();
    }
}
