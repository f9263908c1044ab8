package com.jalvelio.disk.unix;

import com.jalvelio.common.TreePath;
import com.jalvelio.disk.UnprocessableFileTypeException;
import com.jalvelio.scan.ScanEntry;

import java.io.IOException;
import java.nio.file.Path;
import java.util.Set;

/**
 * Turns a directory entry into the scan entry that describes it: a node, an item, a link, or a
 * node link for a mount point.
 */
interface PathConverter {
    /**
     * @throws UnprocessableFileTypeException for entries that are not backed up, such as sockets
     */
    ScanEntry pathToEntry(TreePath path, String physicalPath, Path raw, Set<TreePath> mountPoints) throws IOException;
}
