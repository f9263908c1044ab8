/*
 * Stands for an item meta stream of a kind that cannot be applied. Visitors are dispatched with
 * this object. applyTo returns the given extra map unchanged and lets the failure handler's
 * strategy, obtained through streamFailed, pick the counters. REPORT gives counts 1 and 0,
 * SUPPRESS gives 0 and 1, and any other strategy throws IllegalStateException.
 */
package com.jalvelio.disk.win32;

import com.jalvelio.common.extra.ExtraMap;
import com.jalvelio.scan.ItemMetaStream;
import com.jalvelio.scan.ItemStreamBooleanVisitor;
import com.jalvelio.scan.ItemStreamObjectVisitor;
import com.jalvelio.scan.MetaResult;

import java.io.IOException;
import java.util.function.Supplier;

class Win32UnsupportedItemMetaStream extends Win32ItemStream implements ItemMetaStream {

    Win32UnsupportedItemMetaStream(Supplier<ItemStreamFailureHandler> failureHandler,
                                   BackupOperatorStream stream) {
        super(failureHandler, stream);
    }

    @Override
    public boolean isMeta() { return true; }

    @Override
    public boolean accept(ItemStreamBooleanVisitor visitor) throws IOException {
        return visitor.visit(this);

    }

    @Override
    public <T> T accept(ItemStreamObjectVisitor<T> visitor) throws IOException {
        return visitor.visit(this);
    }

    @Override
    public MetaResult applyTo(ExtraMap extraMap) throws IOException {
        final ItemStreamFailureHandler.FailureReportStrategy strategy = streamFailed();
        switch (strategy) {
            case REPORT:
                return new MetaResult(extraMap, 1, 0);
            case SUPPRESS:
                return new MetaResult(extraMap, 0, 1);
            default:
                throw new IllegalStateException("unknown failure report strategy: " + strategy);
        }
    }
}
