/*
 * Turns each scan entry of an added change into selection statistics on the shared
 * SelectionStatisticsAccumulator. For every counted entry it first records the entry's path as the
 * last path and then counts it by kind: an item with its size, a node, an item link, a node link
 * or a scan error. Only items are then passed on to the item consumer. Listing and node-end
 * markers change nothing.
 */
package com.jalvelio.backup.statistics;

import com.jalvelio.scan.ScanEntryVisitor;
import com.jalvelio.scan.ScanError;
import com.jalvelio.scan.ScanItem;
import com.jalvelio.scan.ScanItemLink;
import com.jalvelio.scan.ScanNode;
import com.jalvelio.scan.ScanNodeEnd;
import com.jalvelio.scan.ScanNodeLink;
import com.jalvelio.scan.ScanNodeListingEnd;
import com.jalvelio.scan.ScanNodeListingStart;

import java.util.function.Consumer;

public class AddedScanEntryAccumulator implements ScanEntryVisitor {

    private final SelectionStatisticsAccumulator accumulator;
    private final Consumer<ScanItem> itemConsumer;

    public AddedScanEntryAccumulator(SelectionStatisticsAccumulator accumulator, Consumer<ScanItem> itemConsumer) {
        this.accumulator = accumulator;
        this.itemConsumer = itemConsumer;
    }

    @Override
    public void visit(ScanItem scanItem) {
        accumulator.setLastPath(scanItem.getPath());
        accumulator.addItem(scanItem.getSize());
        // The item reaches the consumer only after it has been counted, so the statistics already
        // include it when the consumer runs.
        itemConsumer.accept(scanItem);
    }

    @Override
    public void visit(ScanNode scanNode) {
        accumulator.setLastPath(scanNode.getPath());
        accumulator.addNode();
    }

    @Override
    public void visit(ScanItemLink scanItemLink) {
        accumulator.setLastPath(scanItemLink.getPath());
        accumulator.addItemLink();
    }

    @Override
    public void visit(ScanError scanError) {
        accumulator.setLastPath(scanError.getPath());
        accumulator.addScanError(scanError);
    }

    @Override
    public void visit(ScanNodeLink scanNodeLink) {
        accumulator.setLastPath(scanNodeLink.getPath());
        accumulator.addNodeLink();
    }

    /**
     * Structural markers leave both the counts and the last path as they are.
     */
    @Override
    public void visit(ScanNodeListingStart listingStart) {}

    @Override
    public void visit(ScanNodeListingEnd listingEnd) {}

    @Override
    public void visit(ScanNodeEnd nodeEnd) {}
}
