/*
 * Lists one directory as a container of scan entries. Each readEntry call takes the next child
 * from the directory stream and turns it, through the converter, into an entry. The entry's
 * logical tree path and physical path are the container's paths with the child's name appended. A
 * directory here carries no data stream and no metadata. The stream belongs to this object and is
 * closed by close, or earlier when iteration fails.
 */
package com.jalvelio.disk;

import com.jalvelio.common.PossibleNullPointerDereferenceException;
import com.jalvelio.common.TreePath;
import com.jalvelio.scan.ContainerInput;
import com.jalvelio.scan.ItemStream;
import com.jalvelio.scan.MetaResult;
import com.jalvelio.scan.ScanEntry;

import java.io.File;
import java.io.IOException;
import java.nio.file.DirectoryIteratorException;
import java.nio.file.DirectoryStream;
import java.nio.file.Path;
import java.util.Iterator;
import java.util.Optional;
import java.util.Set;

public class DiskContainerInput implements ContainerInput {

  /**
   * Logical path in the backup tree; each child's path extends it by the child's name.
   */
  private final TreePath path;
  /**
   * Path on disk as a string; each child's physical path extends it with the platform separator
   * and the child's name.
   */
  private final String physicalPath;
  private final DirectoryStream<Path> stream;
  private final Iterator<Path> iterator;
  private final DiskPathConverter converter;
  /**
   * Passed unchanged to the converter for every child.
   */
  private final Set<TreePath> mountPoints;

  public DiskContainerInput(
      final TreePath path, final String physicalPath, final DirectoryStream<Path> stream,
      final DiskPathConverter converter, final Set<TreePath> mountPoints)
      throws IOException {

    this.path = path;
    this.physicalPath = physicalPath;
    this.stream = stream;
    // Taken once, because a DirectoryStream hands out only one iterator, so readEntry must keep
    // using this one.
    this.iterator = stream.iterator();
    this.converter = converter;
    this.mountPoints = mountPoints;
  }

  @Override
  public Optional<ItemStream> readStream() throws IOException {

    return Optional.empty();
  }

  @Override
  public MetaResult readMeta() throws IOException {

    return MetaResult.EMPTY;
  }

  @Override
  public ScanEntry readEntry() throws IOException {

    // readEntry returns null once the listing has no more children.
    final Path next;
    try {
      if (!iterator.hasNext()) {
        return null;
      }
      next = iterator.next();
    } catch (final DirectoryIteratorException e) {
      // The stream wraps the failure to read the directory: the closed stream ends the listing,
      // and the failure is the caller's to report, as for any entry.
      stream.close();
      throw e.getCause();
    }
    final Path fileName = next.getFileName();
    if (fileName == null) {
      throw new PossibleNullPointerDereferenceException("fileName");
    }

    final TreePath childPath = path.append(fileName.toString());
    // Built by string concatenation; for example, "dir" and child "f" give "dir/f" where the
    // separator is a slash.
    final String childPhysicalPath = physicalPath + File.separatorChar + fileName;

    return converter.pathToEntry(childPath, childPhysicalPath, next, mountPoints);
  }

  @Override
  public void close() throws IOException {

    stream.close();
  }

}
