/*
 * Implements the file system operations by handing each call and its arguments straight to
 * java.nio.file.Files, returning its result and letting any IOException reach the caller as
 * thrown. It keeps no state of its own.
 */
package com.jalvelio.backup5.updater.util;

import java.io.BufferedWriter;
import java.io.IOException;
import java.nio.file.CopyOption;
import java.nio.file.FileVisitOption;
import java.nio.file.FileVisitor;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.OpenOption;
import java.nio.file.Path;
import java.nio.file.attribute.FileAttribute;
import java.nio.file.attribute.FileAttributeView;
import java.util.Set;

/**
 * {@link FileSystemOps} that passes every call on to {@link Files}.
 */
public class DefaultFileSystemOps implements FileSystemOps
{
    @Override
    public void delete(final Path path) throws IOException
    {
        // Unlike deleteIfExists below, Files.delete fails with an exception when the path does not
        // exist.
        Files.delete(path);
    }

    @Override
    public boolean deleteIfExists(final Path path) throws IOException
    {
        // Returns false rather than failing when there was nothing to delete.
        return Files.deleteIfExists(path);
    }

    @Override
    public Path move(final Path source, final Path target, final CopyOption... options) throws IOException
    {
        return Files.move(source, target, options);
    }

    @Override
    public Path walkFileTree(final Path start, final Set<FileVisitOption> options, final int maxDepth,
                             final FileVisitor<? super Path> visitor) throws IOException
    {
        return Files.walkFileTree(start, options, maxDepth, visitor);
    }

    @Override
    public Path walkFileTree(final Path start, final FileVisitor<? super Path> visitor) throws IOException
    {
        // With no options and no depth given, Files walks the whole tree without following
        // symbolic links.
        return Files.walkFileTree(start, visitor);
    }

    @Override
    public <V extends FileAttributeView> V getFileAttributeView(final Path path, final Class<V> type,
                                                                final LinkOption... options)
    {
        // Files returns null here when the file system does not support the requested view type.
        return Files.getFileAttributeView(path, type, options);
    }

    @Override
    public Path createTempFile(String prefix, String suffix, FileAttribute<?>... attrs) throws IOException
    {
        // The file goes in the default temporary directory.
        return Files.createTempFile(prefix, suffix, attrs);
    }

    @Override
    public BufferedWriter newBufferedWriter(Path path, OpenOption... options) throws IOException
    {
        // Without options, Files creates the file or truncates an existing one and writes UTF-8.
        return Files.newBufferedWriter(path, options);
    }
}
