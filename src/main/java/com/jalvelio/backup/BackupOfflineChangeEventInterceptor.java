package com.jalvelio.backup;

import com.jalvelio.change.AddedChangeEvent;
import com.jalvelio.change.ChangeEvent;
import com.jalvelio.change.ChangeEventVisitor;
import com.jalvelio.change.ErrorChangeEvent;
import com.jalvelio.change.ItemDataChangeEvent;
import com.jalvelio.change.ItemMetaChangeEvent;
import com.jalvelio.change.ItemMissingChangeEvent;
import com.jalvelio.change.LinkMetaChangeEvent;
import com.jalvelio.change.NoChangeEvent;
import com.jalvelio.change.RemovedChangeEvent;
import com.jalvelio.common.TreePath;
import com.jalvelio.index.BooleanIndexEntryVisitor;
import com.jalvelio.index.IndexEntry;
import com.jalvelio.index.IndexItemCommonEntry;
import com.jalvelio.index.IndexLinkCommonEntry;
import com.jalvelio.index.IndexNodeCommonEntry;
import com.jalvelio.index.IndexNodeEndMarkerEntry;
import com.jalvelio.index.IndexNodeListingEndMarkerEntry;
import com.jalvelio.index.IndexNodeListingStartMarkerEntry;
import com.jalvelio.scan.BooleanScanEntryVisitor;
import com.jalvelio.scan.ScanError;
import com.jalvelio.scan.ScanItem;
import com.jalvelio.scan.ScanItemLink;
import com.jalvelio.scan.ScanNode;
import com.jalvelio.scan.ScanNodeEnd;
import com.jalvelio.scan.ScanNodeLink;
import com.jalvelio.scan.ScanNodeListingEnd;
import com.jalvelio.scan.ScanNodeListingStart;
import com.jalvelio.selection.InclusionModel;
import com.jalvelio.selection.InclusionResult;
import com.jalvelio.selection.SelectionItem;
import com.jalvelio.selection.SelectionNode;
import com.google.common.base.Preconditions;

import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Wraps a visitor. Events for entries the inclusion model marks offline are replaced by offline
 * errors for their index entry, or dropped when there is none. All other events pass through
 * unchanged.
 */
public class BackupOfflineChangeEventInterceptor implements ChangeEventVisitor {
    private static final Logger LOGGER = LoggerFactory.getLogger(BackupOfflineChangeEventInterceptor.class);

    private final BackupOfflineChangeEventFactory offlineChangeEventFactory;
    private final BooleanScanEntryVisitor scanFilter;
    private final BooleanIndexEntryVisitor indexFilter;

    private final ChangeEventVisitor visitor;

    /**
     * Replaces change events of entries covered by the offline exception with offline error events
     * for the index entry. Scan side entries are checked by the scan filter, removed index entries
     * by the index filter.
     *
     * @param inclusionModel inclusion model to decide what to include
     * @param offlineChangeEventFactory offline error factory which creates ChangeEvent from index entry
     * @param visitor actual consumer visitor of scan/index entries
     */
    public BackupOfflineChangeEventInterceptor(InclusionModel inclusionModel, BackupOfflineChangeEventFactory offlineChangeEventFactory, ChangeEventVisitor visitor) {
        this.offlineChangeEventFactory = offlineChangeEventFactory;
        // The scan filter treats only Yes as offline. The index filter also treats Maybe as
        // offline, so a removed node whose subtree may be offline is reported as offline, not as
        // removed.
        this.scanFilter = new BackupOfflineScanEntryVisitor(new OfflineOracle(inclusionModel, false));
        this.indexFilter = new BackupOfflineIndexEntryFilter(new OfflineOracle(inclusionModel, true));
        this.visitor = visitor;
    }

    private void accept(ChangeEvent event) {
        event.accept(visitor);
    }

    public void visit(AddedChangeEvent event) {
        // An added entry has no index entry to report, so an offline one is dropped instead of
        // replaced.
        if (event.getScanEntry().accept(scanFilter)) {
            // offline event - ignore
            LOGGER.trace("Event '{}' ignored [offline]", event);
        } else {
            // pass event
            accept(event);
        }
    }

    public void visit(NoChangeEvent event) {
        if (event.getScanEntry().accept(scanFilter)) {
            // offline event - index would be an error
            accept(offlineChangeEventFactory.newOfflineChangeEvent(event.getIndexEntry()));
        } else {
            // pass event
            accept(event);
        }
    }

    public void visit(ItemMetaChangeEvent event) {
        if (event.getScanItem().accept(scanFilter)) {
            // offline event - index would be an error
            accept(offlineChangeEventFactory.newOfflineChangeEvent(event.getIndexItem()));
        } else {
            // pass event
            accept(event);
        }
    }

    public void visit(LinkMetaChangeEvent event) {
        if (event.getScanLink().accept(scanFilter)) {
            // offline event - index would be an error
            accept(offlineChangeEventFactory.newOfflineChangeEvent(event.getIndexLink()));
        } else {
            // pass event
            accept(event);
        }
    }

    public void visit(ItemDataChangeEvent event) {
        if (event.getScanItem().accept(scanFilter)) {
            // offline event - index would be an error
            accept(offlineChangeEventFactory.newOfflineChangeEvent(event.getIndexItem()));
        } else {
            // pass event
            accept(event);
        }
    }

    public void visit(ItemMissingChangeEvent event) {
        if (event.getScanItem().accept(scanFilter)) {
            // offline event - index would be an error
            accept(offlineChangeEventFactory.newOfflineChangeEvent(event.getIndexItem()));
        } else {
            // pass event
            accept(event);
        }
    }

    public void visit(RemovedChangeEvent event) {
        // Only removed events are judged by the index filter; all other events are judged by their
        // scan side.
        if (event.getIndexEntry().accept(indexFilter)) {
            // offline event - index events need to be treated as offline, if the exception may apply to them
            accept(offlineChangeEventFactory.newOfflineChangeEvent(event.getIndexEntry()));
        } else {
            // pass event
            accept(event);
        }
    }

    public void visit(ErrorChangeEvent event) {
        if (event.getScanError().accept(scanFilter)) {
            // offline event - replace with an offline error for the index entry, if there is one
            Optional<IndexEntry> indexOptional = event.getIndexEntry();
            if (indexOptional.isPresent()) {
                accept(offlineChangeEventFactory.newOfflineChangeEvent(indexOptional.get()));
            } else {
                LOGGER.trace("Event '{}' ignored [offline]", event);
            }
        } else {
            // not an offline error event
            accept(event);
        }
    }

    private static class OfflineOracle {
        private final InclusionModel inclusionModel;
        private final boolean treatMaybeAsOffline;

        OfflineOracle(InclusionModel inclusionModel, boolean treatMaybeAsOffline) {
            this.inclusionModel = inclusionModel;
            this.treatMaybeAsOffline = treatMaybeAsOffline;
        }

        boolean isOfflinePath(TreePath path) {
            if (path.isRoot()) {
                // root is a node
                return isOfflineNode(path);
            }
            // all other paths just need to have one part (node or item) to be offline
            return isOfflineNode(path) || isOfflineItem(path, Long.MAX_VALUE);
        }

        boolean isOfflineNode(TreePath nodePath) {
            // Empty node paths fail with IllegalStateException; the visitors below check for an
            // empty path before calling this.
            Preconditions.checkState(!nodePath.isEmpty(), "empty node path");
            return isOffline(new SelectionNode(nodePath));
        }

        boolean isOfflineItem(TreePath itemPath, long lastModified) {
            return isOffline(new SelectionItem(itemPath, lastModified));
        }

        private boolean isOffline(SelectionNode node) {
            InclusionResult inclusionResult = inclusionModel.isIncluded(node);

            // offline if considering children that might also be offline
            if (treatMaybeAsOffline) {
                switch (inclusionResult) {
                    // if exception applies further inside -> may be offline
                    case Yes:
                    case Maybe:
                        return true;
                    // no offline exception
                    case No:
                        return false;
                    default:
                        throw new IllegalStateException("invalid inclusion result: " + inclusionResult);
                }
            } else {
                // no offline if this node is not offline, children are not relevant here
                switch (inclusionResult) {
                    case Yes:
                        // node is offline for sure
                        return true;
                    case Maybe:
                    case No:
                        // false if maybe
                        return false;
                    default:
                        throw new IllegalStateException("invalid inclusion result: " + inclusionResult);
                }
            }
        }

        /**
         * Items take only Yes or No; a Maybe result for an item fails with IllegalStateException.
         */
        private boolean isOffline(SelectionItem item) {
            InclusionResult inclusionResult = inclusionModel.isIncluded(item);
            switch (inclusionResult) {
                case Yes:
                    return true;
                case No:
                    return false;
                default:
                    throw new IllegalStateException("invalid inclusion result: " + inclusionResult);
            }
        }
    }

    /**
     * Intercepts those scan entries that are included in the offline exception, as they need an error event.
     */
    private static class BackupOfflineScanEntryVisitor implements BooleanScanEntryVisitor {
        private final OfflineOracle oracle;

        BackupOfflineScanEntryVisitor(OfflineOracle oracle) {
            this.oracle = oracle;
        }

        @Override
        public boolean visit(ScanItem item) {
            // Items are checked with their modification time, since the item selection carries it.
            return oracle.isOfflineItem(item.getPath(), item.getLastModified());
        }

        @Override
        public boolean visit(ScanItemLink itemLink) {
            return oracle.isOfflineItem(itemLink.getPath(), itemLink.getLastModified());
        }

        @Override
        public boolean visit(ScanNode node) {
            return oracle.isOfflineNode(node.getPath());
        }

        @Override
        public boolean visit(ScanError error) {
            // Scan entries with an empty path, such as the markers around a root mount, are never
            // treated as offline.
            if (error.getPath().isEmpty()) {
                return false; // no filter on errors without path
            }
            return oracle.isOfflinePath(error.getPath());
        }

        @Override
        public boolean visit(ScanNodeLink nodeLink) {
            return oracle.isOfflineNode(nodeLink.getPath());
        }

        @Override
        public boolean visit(ScanNodeListingStart nodeListingStart) {
            if (nodeListingStart.getPath().isEmpty()) {
                return false;
            }
            return oracle.isOfflineNode(nodeListingStart.getPath());
        }

        @Override
        public boolean visit(ScanNodeListingEnd nodeListingEnd) {
            if (nodeListingEnd.getPath().isEmpty()) {
                return false;
            }
            return oracle.isOfflineNode(nodeListingEnd.getPath());
        }

        @Override
        public boolean visit(ScanNodeEnd nodeEnd) {
            if (nodeEnd.getPath().isEmpty()) {
                return false;
            }
            return oracle.isOfflineNode(nodeEnd.getPath());
        }
    }

    /**
     * Index entry counterpart of BackupOfflineScanEntryVisitor; markers with an empty path count as offline.
     */
    private static class BackupOfflineIndexEntryFilter implements BooleanIndexEntryVisitor {
        private final OfflineOracle oracle;

        BackupOfflineIndexEntryFilter(OfflineOracle oracle) {
            this.oracle = oracle;
        }

        @Override
        public boolean visit(IndexItemCommonEntry entry) {
            return oracle.isOfflineItem(entry.getPath(), entry.getLastModified());
        }

        @Override
        public boolean visit(IndexLinkCommonEntry entry) {
            // Links are checked as items or nodes by their link type; an unknown type throws
            // IllegalStateException.
            switch (entry.getType()) {
                case ITEM:
                    return oracle.isOfflineItem(entry.getPath(), entry.getLastModified());
                case NODE:
                    return oracle.isOfflineNode(entry.getPath());
                default:
                    throw new IllegalStateException("unknown link type: " + entry.getType());
            }
        }

        @Override
        public boolean visit(IndexNodeCommonEntry entry) {
            return oracle.isOfflineNode(entry.getPath());
        }

        public boolean visit(IndexNodeListingStartMarkerEntry entry) {
            // Unlike the scan side, empty-path markers always count as offline here, so a removed
            // root marker becomes an offline error.
            return entry.getPath().isEmpty() || oracle.isOfflineNode(entry.getPath());
        }

        public boolean visit(IndexNodeListingEndMarkerEntry entry) {
            return entry.getPath().isEmpty() || oracle.isOfflineNode(entry.getPath());
        }

        public boolean visit(IndexNodeEndMarkerEntry entry) {
            return entry.getPath().isEmpty() || oracle.isOfflineNode(entry.getPath());
        }
    }
}
