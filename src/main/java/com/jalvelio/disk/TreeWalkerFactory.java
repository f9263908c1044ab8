/*
 * Builds tree walkers whose iterator checks the cancellation token before each step; the string
 * resource for the walker comes from the scan entry cache factory.
 */
package com.jalvelio.disk;

import com.jalvelio.common.CancellationToken;
import com.jalvelio.disk.cache.ScanEntryCacheFactory;
import com.jalvelio.scan.BooleanScanEntryVisitor;
import com.jalvelio.scan.ScanContainerEntry;
import com.jalvelio.scan.ScanEntry;
import com.google.common.collect.AbstractIterator;

import java.util.Iterator;

/**
 * Creates the tree walks of scans. A walk ends early, without error, once its cancellation token
 * is cancelled.
 */
public class TreeWalkerFactory {
    private final ScanEntryCacheFactory scanEntryCacheFactory;

    public TreeWalkerFactory(ScanEntryCacheFactory scanEntryCacheFactory) {
        this.scanEntryCacheFactory = scanEntryCacheFactory;
    }

    public TreeWalker create(ScanContainerEntry root, TreeEntrySystem treeEntrySystem, CancellationToken cancellationToken,
                             BooleanScanEntryVisitor filter, boolean sorted) {
        return new TreeWalker(treeEntrySystem, root, filter, scanEntryCacheFactory.getStringResource(), sorted) {
            @Override
            public Iterator<ScanEntry> iterator() {
                Iterator<ScanEntry> entries = super.iterator();
                return new AbstractIterator<ScanEntry>() {
                    @Override
                    protected ScanEntry computeNext() {
                        // The token is checked before hasNext, so after cancellation no further
                        // entry is pulled from the underlying walk and iteration simply ends;
                        // entries already returned stay returned.
                        return !cancellationToken.isCancelled() && entries.hasNext() ? entries.next() : endOfData();
                    }
                };
            }
        };
    }
}
