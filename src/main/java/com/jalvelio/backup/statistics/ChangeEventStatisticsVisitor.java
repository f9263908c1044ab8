/*
 * Turns each change event from comparing a scan with the previous index into selection statistics
 * on one shared SelectionStatisticsAccumulator. Added, unchanged and removed events are passed on
 * to the entry visitors built in the constructor, which dispatch on the entry's kind. Meta, data,
 * missing and error events update the accumulator directly. Each handler sets the last path before
 * it counts. Meta-changed and data-changed items are forwarded to the item consumer here, and
 * added and unchanged items by the delegates; missing items are counted but not forwarded.
 */
package com.jalvelio.backup.statistics;

import com.jalvelio.change.AddedChangeEvent;
import com.jalvelio.change.ChangeEventVisitor;
import com.jalvelio.change.ErrorChangeEvent;
import com.jalvelio.change.ItemDataChangeEvent;
import com.jalvelio.change.ItemMetaChangeEvent;
import com.jalvelio.change.ItemMissingChangeEvent;
import com.jalvelio.change.LinkMetaChangeEvent;
import com.jalvelio.change.NoChangeEvent;
import com.jalvelio.change.RemovedChangeEvent;
import com.jalvelio.common.PropertiesStringResource;
import com.jalvelio.common.TreePath;
import com.jalvelio.index.IndexEntry;
import com.jalvelio.index.IndexEntryVisitor;
import com.jalvelio.index.IndexItemCommonEntry;
import com.jalvelio.index.IndexLinkCommonEntry;
import com.jalvelio.index.IndexNodeCommonEntry;
import com.jalvelio.index.IndexNodeEndMarkerEntry;
import com.jalvelio.index.IndexNodeListingEndMarkerEntry;
import com.jalvelio.index.IndexNodeListingStartMarkerEntry;
import com.jalvelio.scan.ScanItem;

import java.io.File;
import java.util.Optional;
import java.util.function.Consumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ChangeEventStatisticsVisitor implements ChangeEventVisitor {

    private static final Logger LOGGER = LoggerFactory.getLogger(ChangeEventStatisticsVisitor.class);
    private final AddedScanEntryAccumulator addedEntryVisitor;
    private final RemovedIndexEntryAccumulator removedEntryVisitor;
    private final UnchangedScanEntryAccumulator unchangedScanEntryVisitor;
    private final SelectionStatisticsAccumulator accumulator;
    private final Consumer<ScanItem> itemConsumer;
    /**
     * Used only to build path text for debug messages.
     */
    private final String separator = File.separator;
    private final PropertiesStringResource resource = new PropertiesStringResource();

    public ChangeEventStatisticsVisitor(SelectionStatisticsAccumulator accumulator, Consumer<ScanItem> itemConsumer) {
        this.accumulator = accumulator;
        this.itemConsumer = itemConsumer;
        // All three delegates get the same accumulator and consumer, so every count lands in one
        // place.
        this.addedEntryVisitor = new AddedScanEntryAccumulator(accumulator, itemConsumer);
        this.removedEntryVisitor = new RemovedIndexEntryAccumulator(accumulator);
        this.unchangedScanEntryVisitor = new UnchangedScanEntryAccumulator(accumulator, itemConsumer);
    }

    @Override
    public void visit(NoChangeEvent noChangeEvent) {
        TreePath path = noChangeEvent.getScanEntry().getPath();
        // An empty path is logged as "" so that getFullPath is not called on it.
        LOGGER.debug(resource.getString("unchanged.event"), path.isEmpty() ? "" : path.getFullPath(separator));
        noChangeEvent.getScanEntry().accept(unchangedScanEntryVisitor);
    }

    @Override
    public void visit(ItemMetaChangeEvent metaChangeEvent) {
        TreePath path = metaChangeEvent.getScanItem().getPath();
        LOGGER.debug(resource.getString("meta.changed.event"), path.isEmpty() ? "" : path.getFullPath(separator));
        accumulator.setLastPath(path);
        accumulator.metaChangedItem(metaChangeEvent.getScanItem().getSize());
        itemConsumer.accept(metaChangeEvent.getScanItem());
    }

    @Override
    public void visit(LinkMetaChangeEvent metaChangeEvent) {
        TreePath path = metaChangeEvent.getScanLink().getPath();
        // This message is formatted eagerly with resource.format instead of a placeholder, so the
        // guard avoids that work when debug is off.
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug(resource.format("meta.changed.event", path.isEmpty() ? "" : path.getFullPath(separator)));
        }
        accumulator.setLastPath(path);
        accumulator.metaChangedLink();
    }

    @Override
    public void visit(ItemDataChangeEvent dataChangeEvent) {
        TreePath path = dataChangeEvent.getScanItem().getPath();
        LOGGER.debug(resource.getString("data.changed.event"), path.isEmpty() ? "" : path.getFullPath(separator));
        accumulator.setLastPath(path);
        // Counted as changed data with the size taken from the current scan.
        accumulator.changedItem(dataChangeEvent.getScanItem().getSize());
        itemConsumer.accept(dataChangeEvent.getScanItem());
    }

    @Override
    public void visit(AddedChangeEvent addedChangeEvent) {
        TreePath path = addedChangeEvent.getScanEntry().getPath();
        LOGGER.debug(resource.getString("added.event"), path.isEmpty() ? "" : path.getFullPath(separator));
        // The added entry's kind decides the count; an added scan error is recorded through
        // addScanError.
        addedChangeEvent.getScanEntry().accept(addedEntryVisitor);
    }

    @Override
    public void visit(ItemMissingChangeEvent payloadChangeEvent) {
        TreePath path = payloadChangeEvent.getScanItem().getPath();
        LOGGER.debug(resource.getString("missing.event"), path.isEmpty() ? "" : path.getFullPath(separator));
        accumulator.setLastPath(path);
        // Counted by size but not passed to the item consumer, unlike the meta and data cases.
        accumulator.missingItem(payloadChangeEvent.getScanItem().getSize());
    }

    @Override
    public void visit(RemovedChangeEvent removedChangeEvent) {
        TreePath path = removedChangeEvent.getIndexEntry().getPath();
        LOGGER.debug(resource.getString("removed.event"), path.isEmpty() ? "" : path.getFullPath(separator));
        removedChangeEvent.getIndexEntry().accept(removedEntryVisitor);
    }

    @Override
    public void visit(ErrorChangeEvent errorChangeEvent) {
        // With an index entry the error is charged to that entry's kind; without one, the scan
        // error itself is counted through the added-entry visitor.
        Optional<IndexEntry> indexOptional = errorChangeEvent.getIndexEntry();
        if ( indexOptional.isPresent() ) {
            IndexEntry indexEntry = indexOptional.get();
            indexEntry.accept(new IndexEntryVisitor() {
                @Override
                public void visit(IndexItemCommonEntry entry) {
                    accumulator.setLastPath(entry.getPath());
                    // The error size comes from the index entry's thumbprint.
                    accumulator.addItemError(errorChangeEvent.getScanError(), entry.getThumbprint().getSize());
                }

                @Override
                public void visit(IndexLinkCommonEntry entry) {
                    accumulator.setLastPath(entry.getPath());
                    // An ITEM link counts as a link error and a NODE link as a node error; any
                    // other type only sets the last path.
                    switch (entry.getType()) {
                        case ITEM:
                            accumulator.addLinkError(errorChangeEvent.getScanError());
                            break;
                        case NODE:
                            accumulator.addNodeError(errorChangeEvent.getScanError());
                            break;
                    }
                }

                @Override
                public void visit(IndexNodeCommonEntry entry) {
                    accumulator.setLastPath(entry.getPath());
                    accumulator.addNodeError(errorChangeEvent.getScanError());
                }

                // Markers add no error and leave the last path unchanged.
                @Override
                public void visit(IndexNodeListingStartMarkerEntry entry) {}

                @Override
                public void visit(IndexNodeListingEndMarkerEntry entry) {}

                @Override
                public void visit(IndexNodeEndMarkerEntry entry) {}
            });
        }
        else {
            // AddedScanEntryAccumulator.visit(ScanError) sets the last path from the error and
            // calls addScanError.
            errorChangeEvent.getScanError().accept(addedEntryVisitor);
        }
    }
}
