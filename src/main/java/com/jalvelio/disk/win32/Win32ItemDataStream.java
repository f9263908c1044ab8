/*
 * Exposes a backup operator stream as item content rather than metadata, and routes visitors to
 * their data-stream overload.
 */
package com.jalvelio.disk.win32;

import com.jalvelio.scan.ItemDataStream;
import com.jalvelio.scan.ItemStreamBooleanVisitor;
import com.jalvelio.scan.ItemStreamObjectVisitor;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.function.Supplier;

class Win32ItemDataStream extends Win32ItemStream implements ItemDataStream
{
    Win32ItemDataStream(Supplier<ItemStreamFailureHandler> failureHandler, BackupOperatorStream stream)
    {
        super(failureHandler, stream);
    }

    @Override
    public int read(ByteBuffer buffer) throws IOException
    {
        // Reads into the buffer's whole backing array, so a buffer without an accessible array
        // fails, and its position and limit are neither used nor updated.
        return read(buffer.array());
    }

    @Override
    public boolean isMeta()
    {
        return false;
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
