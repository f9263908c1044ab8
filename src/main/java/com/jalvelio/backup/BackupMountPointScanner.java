/*
 * Turns one mount point of a tree entry system into a stream of scan entries, and re-reads single
 * items. For a non-root mount it returns the TreeWalker's entries. For a root mount, as decided by
 * IndexConventions, it frames them with listing start, the container entry, listing end and a
 * closing node end, all on the empty path. When locating the mount point throws IOException, the
 * result is four entries: listing start, the ScanError, listing end and node end. Consumers
 * therefore still see a closed node. An empty entry system yields no entries at all.
 */
package com.jalvelio.backup;

import com.jalvelio.common.StringResource;
import com.jalvelio.common.TreePath;
import com.jalvelio.disk.ItemPathNotFoundException;
import com.jalvelio.disk.TreeEntrySystem;
import com.jalvelio.disk.TreeWalker;
import com.jalvelio.indexio.IndexConventions;
import com.jalvelio.scan.BooleanScanEntryVisitor;
import com.jalvelio.scan.ScanContainerEntry;
import com.jalvelio.scan.ScanEntry;
import com.jalvelio.scan.ScanError;
import com.jalvelio.scan.ScanItem;
import com.jalvelio.scan.ScanNodeEnd;
import com.jalvelio.scan.ScanNodeListingEnd;
import com.jalvelio.scan.ScanNodeListingStart;
import com.google.common.base.Preconditions;
import com.google.common.collect.Iterables;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.Optional;

class BackupMountPointScanner {

    private final TreeEntrySystem entrySystem;
    private final StringResource strRes;

    BackupMountPointScanner(TreeEntrySystem entrySystem, StringResource strRes) {
        this.entrySystem = entrySystem;
        this.strRes = strRes;
    }

    private TreeWalker createTreeWalker(BooleanScanEntryVisitor filter, ScanContainerEntry container) {
        return new TreeWalker(entrySystem, container, filter, strRes, true);
    }

    /**
     * Scans the mount point with the given filter. A root mount point additionally yields the root node
     * wrapped in listing markers of the empty path.
     */
    Iterable<ScanEntry> scan(TreePath mountPoint, final BooleanScanEntryVisitor filter) {
        boolean includeRootNode = IndexConventions.isRootNode(mountPoint);
        if (!includeRootNode) {
            return scanNonRootMount(mountPoint, filter);
        }
        return scanRootMount(mountPoint, filter);
    }

    /**
     * Locates the item's path again in the entry system. If the path now resolves to a node or
     * anything else that is not an item, it throws ItemPathNotFoundException, just as for a
     * missing path.
     */
    ScanItem rescan(ScanItem item) throws IOException {
        TreePath path = item.getPath();
        ScanEntry scanEntry = entrySystem.locate(path);
        if (!(scanEntry instanceof ScanItem)) {
            throw new ItemPathNotFoundException(path);
        }
        return (ScanItem) scanEntry;
    }

    private Iterable<ScanEntry> scanNonRootMount(TreePath mountPoint, BooleanScanEntryVisitor filter) {
        if (entrySystem.isEmpty()) {
            return Collections.emptyList();
        }

        ScanEntry entry;
        try {
            entry = entrySystem.locate(mountPoint);
        } catch (IOException ex) {
            // The error's extra data goes on the listing start, so the failed listing carries the
            // cause. The markers here use the mount point path itself.
            ScanError error = ScanError.forException(mountPoint, ex);
            return Arrays.asList(new ScanNodeListingStart(mountPoint, Optional.empty(), error.getExtra()),
                    error,
                    new ScanNodeListingEnd(mountPoint),
                    new ScanNodeEnd(mountPoint));
        }

        // A mount point that resolves to an item and not a container fails with
        // IllegalStateException and is not reported as a ScanError.
        Preconditions.checkState(entry instanceof ScanContainerEntry, "container required");
        return createTreeWalker(filter, (ScanContainerEntry) entry);
    }

    private Iterable<ScanEntry> scanRootMount(TreePath mountPoint, BooleanScanEntryVisitor filter) {
        if (entrySystem.isEmpty()) {
            return Collections.emptyList();
        }

        ScanEntry entry;
        try {
            entry = entrySystem.locate(mountPoint);
        } catch (IOException ex) {
            // For the root mount, the markers use the empty path, while the ScanError keeps the
            // mount point path.
            TreePath emptyPath = mountPoint.empty();
            ScanError error = ScanError.forException(mountPoint, ex);
            return Arrays.asList(new ScanNodeListingStart(emptyPath, Optional.empty(), error.getExtra()),
                    error,
                    new ScanNodeListingEnd(emptyPath),
                    new ScanNodeEnd(emptyPath));
        }

        Preconditions.checkState(entry instanceof ScanContainerEntry, "container required");
        TreePath emptyPath = mountPoint.empty();
        ScanContainerEntry containerEntry = (ScanContainerEntry) entry;
        // The order is listing start, the root container entry, listing end, then the walked
        // children, then node end. The walker runs lazily, only when the concatenated iterable is
        // consumed.
        return Iterables.concat(Arrays.asList(new ScanNodeListingStart(emptyPath, Optional.empty(), containerEntry.getExtra()),
                        entry,
                        new ScanNodeListingEnd(emptyPath)),
                createTreeWalker(filter, containerEntry),
                Collections.singletonList(new ScanNodeEnd(emptyPath)));
    }
}
