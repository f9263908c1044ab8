package com.jalvelio.scan;

import com.jalvelio.common.CancellationToken;
import com.jalvelio.common.TreePath;
import com.jalvelio.disk.ItemPathNotFoundException;
import com.jalvelio.disk.TreeEntrySystem;
import com.jalvelio.disk.TreeWalkerFactory;
import com.jalvelio.indexio.IndexConventions;
import com.google.common.base.Preconditions;
import com.google.common.collect.Iterables;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.Optional;

/**
 * Scans one mount point of an entry system in sorted order, and re-reads single items for the
 * change detection. The walk stops early when the cancellation token is cancelled.
 */
public class MountPointScanner {
    private final TreeWalkerFactory treeWalkerFactory;
    private final TreeEntrySystem entrySystem;
    private final CancellationToken cancellationToken;

    public MountPointScanner(TreeWalkerFactory treeWalkerFactory, TreeEntrySystem entrySystem, CancellationToken cancellationToken) {
        this.treeWalkerFactory = Preconditions.checkNotNull(treeWalkerFactory, "treeWalkerFactory");
        this.entrySystem = Preconditions.checkNotNull(entrySystem, "entrySystem");
        this.cancellationToken = Preconditions.checkNotNull(cancellationToken, "cancellationToken");
    }

    /**
     * Walks the mount point with the given filter. A root mount point also yields the root node,
     * wrapped in listing markers of the empty path, and a closing node end. A mount point that
     * cannot be read yields its error inside listing markers; an empty entry system yields nothing.
     */
    public Iterable<ScanEntry> scan(TreePath mountPoint, BooleanScanEntryVisitor filter) {
        if (entrySystem.isEmpty()) {
            return Collections.emptyList();
        }
        boolean root = IndexConventions.isRootNode(mountPoint);
        TreePath markerPath = root ? mountPoint.empty() : mountPoint;
        ScanEntry entry;
        try {
            entry = entrySystem.locate(mountPoint);
        } catch (IOException ex) {
            ScanError error = ScanError.forException(mountPoint, ex);
            return Arrays.asList(new ScanNodeListingStart(markerPath, Optional.empty(), error.getExtra()),
                    error, new ScanNodeListingEnd(markerPath), new ScanNodeEnd(markerPath));
        }
        Preconditions.checkState(entry instanceof ScanContainerEntry, "container required");
        ScanContainerEntry container = (ScanContainerEntry) entry;
        Iterable<ScanEntry> walk = treeWalkerFactory.create(container, entrySystem, cancellationToken, filter, true);
        if (!root) {
            return walk;
        }
        return Iterables.concat(Arrays.asList(new ScanNodeListingStart(markerPath, Optional.empty(), container.getExtra()),
                        entry, new ScanNodeListingEnd(markerPath)),
                walk, Collections.singletonList(new ScanNodeEnd(markerPath)));
    }

    /**
     * Re-reads the item from the entry system. Throws ItemPathNotFoundException when the path no
     * longer resolves to an item.
     */
    public ScanItem rescan(ScanItem item) throws IOException {
        ScanEntry entry = entrySystem.locate(item.getPath());
        if (!(entry instanceof ScanItem)) {
            throw new ItemPathNotFoundException(item.getPath());
        }
        return (ScanItem) entry;
    }
}
