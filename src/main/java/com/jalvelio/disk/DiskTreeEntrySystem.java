/*
 * Maps tree paths onto the local file system. locate passes the requested path through the
 * redirection function, builds a physical path string from the result with the current joiner, and
 * hands both the requested and physical paths to a DiskPathConverter, which turns them into a
 * ScanEntry. traverse opens a directory stream over a container's physical path and wraps it, with
 * the same converter and mount points, in a DiskContainerInput. The joiner is mutable shared
 * state: after setPathJoiner, later locate calls build physical paths with the new joiner.
 */
package com.jalvelio.disk;

import com.jalvelio.common.StringResource;
import com.jalvelio.common.TreePath;
import com.jalvelio.common.file.FileService;
import com.jalvelio.scan.ContainerInput;
import com.jalvelio.scan.ScanContainerEntry;
import com.jalvelio.scan.ScanEntry;
import com.google.common.base.Function;
import com.google.common.base.Joiner;
import com.google.common.base.Preconditions;

import java.io.File;
import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Set;

import javax.annotation.Nonnull;

public class DiskTreeEntrySystem implements TreeEntrySystem {

    private final DiskPathConverter converter;
    private final FileService fileService;
    private final Function<TreePath, TreePath> redirectionFunction;

    /**
     * Starts as the platform separator joiner; setPathJoiner rejects null, so locate always has a
     * joiner to build paths with.
     */
    private Joiner pathJoiner;
    private Set<TreePath> mountPoints;

    public DiskTreeEntrySystem(
            final Set<TreePath> mountPoints,
            @Nonnull final StringResource strRes,
            @Nonnull final FileService fileService,
            @Nonnull final Function<TreePath, TreePath> redirectionFunction
    ) {
        this.fileService = fileService;
        this.converter = new DiskPathConverter(strRes, fileService);
        this.mountPoints = mountPoints;
        this.pathJoiner = Joiner.on(File.separator);
        this.redirectionFunction = redirectionFunction;
    }

    @Override
    public Joiner getPathJoiner() {
        return pathJoiner;
    }

    @Override
    public void setPathJoiner(final Joiner pathJoiner) {
        Preconditions.checkNotNull(pathJoiner, "pathJoiner");
        this.pathJoiner = pathJoiner;
    }

    /**
     * A one-element path gets a trailing separator so it names a root; for example, a root whose
     * full path is "C:" becomes "C:\" on Windows, while longer paths are joined unchanged.
     */
    private String toPhysicalPath(final TreePath treePath) {
        if (treePath.getElementCount() == 1) {
            return treePath.getFullPath(pathJoiner) + File.separatorChar;
        }
        return treePath.getFullPath(pathJoiner);
    }

    @Override
    public boolean isEmpty() {
        return false;
    }

    @Override
    public ScanEntry locate(final TreePath path) throws IOException {
        // The redirected path, not the requested one, decides where on disk the entry is read; a
        // null result stops here before any path string is built.
        final TreePath redirected = redirectionFunction.apply(path);
        if (redirected == null) {
            throw new NullPointerException();
        }
        final String physicalPath = toPhysicalPath(redirected);
        try {
            // Paths.get throws the unchecked InvalidPathException for malformed strings; the catch
            // below rewraps it so callers only have to handle IOException.
            Path safePhysicalPath = Paths.get(physicalPath);
            // The entry keeps the path it was asked for; only its physical path is redirected.
            return converter.pathToEntry(path, physicalPath, safePhysicalPath, mountPoints);
        } catch (final InvalidPathException ex) {
            throw new InvalidPathIOException(ex);
        }
    }

    @Override
    public ContainerInput traverse(
            final ScanContainerEntry container
    ) throws IOException {
        final DirectoryStream<Path> stream;
        // The stream opened here is handed to the DiskContainerInput, which then owns it; callers
        // close the returned input rather than the stream.
        stream = fileService.newDirectoryStream(Paths.get(container.getPhysicalPath()));
        return new DiskContainerInput(container.getPath(), container.getPhysicalPath(), stream, converter, mountPoints);
    }
}
