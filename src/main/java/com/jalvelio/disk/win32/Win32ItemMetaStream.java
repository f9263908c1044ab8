/*
 * Reads one backup operator stream completely and stores its bytes in an item's extra map under
 * the key given at construction. Visitors are routed to their meta-stream overload.
 */
package com.jalvelio.disk.win32;

import com.jalvelio.common.extra.ExtraData;
import com.jalvelio.common.extra.ExtraMap;
import com.jalvelio.scan.ItemMetaStream;
import com.jalvelio.scan.ItemStreamBooleanVisitor;
import com.jalvelio.scan.ItemStreamObjectVisitor;
import com.jalvelio.scan.MetaResult;

import java.io.IOException;
import java.util.function.Supplier;

class Win32ItemMetaStream extends Win32ItemStream implements ItemMetaStream
{
    private final String key;

    Win32ItemMetaStream(Supplier<ItemStreamFailureHandler> failureHandler, String key, BackupOperatorStream stream)
    {
        super(failureHandler, stream);

        this.key = key;
    }

    @Override
    public boolean isMeta()
    {
        return true;
    }

    @Override
    public MetaResult applyTo(ExtraMap extraMap) throws IOException
    {
        // The array is sized from the stream's reported size cast to int, and a single read call
        // must fill it.
        byte[] data = new byte[(int) stream.getSize()];

        int read = read(data);
        if(read != data.length)
        {
            /*
                The meta info could not be read fully: fail the stream but keep the rest of the meta info unchanged
             */

            streamFailed();
            // The report strategy returned by streamFailed is not used here.
            return new MetaResult(extraMap, 1, 0);
        }

        // On success the bytes go into the map through put under key, and the updated map is
        // returned in the result.
        return new MetaResult(extraMap.put(key, ExtraData.of(data)), 0, 0);
    }

    @Override
    public boolean accept(ItemStreamBooleanVisitor visitor) throws IOException
    {
        return visitor.visit(this);
    }

    @Override
    public <T> T accept(ItemStreamObjectVisitor<T> visitor) throws IOException
    {
        return visitor.visit(this);
    }
}
