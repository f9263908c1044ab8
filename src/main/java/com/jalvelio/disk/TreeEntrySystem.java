/*
 * Read access to a tree of scan entries. locate resolves a single path to an entry, traverse opens
 * a ContainerInput over a container's children, the joiner controls how paths are turned into
 * strings, and isEmpty marks a system with no content. In this package, the disk, empty and
 * missing-mount systems implement it.
 */
package com.jalvelio.disk;

import com.jalvelio.common.TreePath;
import com.jalvelio.scan.ContainerInput;
import com.jalvelio.scan.ScanContainerEntry;
import com.jalvelio.scan.ScanEntry;
import com.google.common.base.Joiner;

import java.io.IOException;

public interface TreeEntrySystem {

    Joiner getPathJoiner();

    void setPathJoiner(final Joiner pathJoiner);

    boolean isEmpty();

    ScanEntry locate(final TreePath treePath) throws IOException;

    ContainerInput traverse(final ScanContainerEntry containerEntry) throws IOException;

}
