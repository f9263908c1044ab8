package com.jalvelio.disk.win32;

import com.jalvelio.scan.ItemDataStream;
import com.jalvelio.scan.ItemMetaStream;
import com.jalvelio.scan.ItemStreamBooleanVisitor;

import java.io.IOException;

/**
 * For entries that have no data of their own: accepting a data stream reports it as skipped and
 * answers true, so the stream is passed over; a meta stream answers false.
 */
abstract class BackupOperatorItemDataStreamSkipped implements ItemStreamBooleanVisitor {
    abstract void dataStreamSkipped();

    @Override
    public boolean visit(ItemDataStream stream) throws IOException {
        stream.close();
        dataStreamSkipped();
        return true;
    }

    @Override
    public boolean visit(ItemMetaStream stream) {
        return false;
    }
}
