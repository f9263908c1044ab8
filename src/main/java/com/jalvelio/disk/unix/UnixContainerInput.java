/*
 * Presents one directory on disk as a scan container. It yields no content stream, and it gathers
 * extra metadata about the directory from a list of readers. Each readEntry call takes the next
 * name from a DirectoryStream iterator and builds the child's tree path and physical path. It then
 * asks the PathConverter to turn them into a scan entry. Null is returned once the listing is
 * exhausted, and close releases the underlying stream.
 */
package com.jalvelio.disk.unix;

import com.jalvelio.common.PossibleNullPointerDereferenceException;
import com.jalvelio.common.StringResource;
import com.jalvelio.common.extra.ExtraMap;
import com.jalvelio.common.TreePath;
import com.jalvelio.disk.UnprocessableFileTypeException;
import com.jalvelio.scan.ContainerInput;
import com.jalvelio.scan.ItemStream;
import com.jalvelio.scan.MetaResult;
import com.jalvelio.scan.ScanEntry;
import com.jalvelio.scan.ScanError;
import com.jalvelio.scan.ScanNodeLink;

import java.io.File;
import java.io.IOException;
import java.nio.file.DirectoryIteratorException;
import java.nio.file.DirectoryStream;
import java.nio.file.Path;
import java.util.Iterator;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class UnixContainerInput implements ContainerInput {
    private static final Logger LOGGER = LoggerFactory.getLogger(UnixContainerInput.class);

    private final TreePath path;
    private final String physicalPath;
    private final DirectoryStream<Path> stream;
    private final Iterator<Path> iterator;
    private final PathConverter converter;
    /**
     * Tree paths of mount points. A child in this set whose stat fails is still reported as a link
     * instead of an error.
     */
    private final Set<TreePath> mountPoints;
    private final List<UnixContainerMetaReader> containerMetaReaders;
    private final StringResource strRes;

    UnixContainerInput(
            final TreePath path,
            final String physicalPath,
            final DirectoryStream<Path> stream,
            final PathConverter converter,
            final Set<TreePath> mountPoints,
            final List<UnixContainerMetaReader> containerMetaReaders,
            final StringResource strRes) {
        this.path = path;
        this.physicalPath = physicalPath;
        this.stream = stream;
        // A DirectoryStream allows only one iterator, so it is taken once here and readEntry must
        // keep using this field.
        this.iterator = stream.iterator();
        this.converter = converter;
        this.mountPoints = mountPoints;
        this.containerMetaReaders = containerMetaReaders;
        this.strRes = strRes;
    }

    @Override
    public Optional<ItemStream> readStream() {
        return Optional.empty();
    }

    @Override
    public MetaResult readMeta() {
        ExtraMap extraMap = ExtraMap.empty();
        int failureCount = 0;

        for (UnixContainerMetaReader reader: containerMetaReaders)
            try {
                Optional<ExtraItem> extraItem = reader.read(physicalPath);
                if (extraItem.isPresent())
                    extraMap = extraMap.put(extraItem.get().key, extraItem.get().value);
            } catch (IOException ex) {
                LOGGER.error(reader.createErrorMessage(physicalPath, strRes), ex);
                ++failureCount;
            }

        return new MetaResult(extraMap, failureCount, 0);
    }

    @Override
    public ScanEntry readEntry() {
        try {
            while (iterator.hasNext()) {
                final Path raw = iterator.next();

                // getFileName returns null only for a path with no name elements, such as a root.
                // Here that is reported as an error rather than skipped.
                final Path fileName = raw.getFileName();
                if (fileName == null)
                    throw new PossibleNullPointerDereferenceException("fileName");

                final TreePath childPath = path.append(fileName.toString());
                // The physical path is joined as a string. For example, "/data" and "a.txt" give
                // "/data/a.txt" on a system whose separator is '/'.
                final String childPhysicalPath = physicalPath + File.separatorChar + fileName;

                try {
                    return converter.pathToEntry(childPath, childPhysicalPath, raw, mountPoints);
                } catch (UnprocessableFileTypeException ex) {
                    continue;
                } catch (IOException ex) {
                    // A mount point that cannot be stat'ed becomes a link with zero numeric fields
                    // and no extras. Other failures become a ScanError for that child alone, so
                    // listing continues on the next call.
                    if (mountPoints.contains(childPath)) {
                        LOGGER.debug("Could not stat mount directory", ex);
                        return new ScanNodeLink(childPath, childPhysicalPath, 0, 0, ExtraMap.empty());
                    } else
                        return ScanError.forException(childPath, ex);
                }
            }
            // Null tells the caller that this directory has no more entries.
            return null;
        } catch (DirectoryIteratorException ex) {
            LOGGER.warn(strRes.getString("could.not.access.dir"), ex);
            return null;
        }
    }

    @Override
    public void close() throws IOException {
        stream.close();
    }
}
