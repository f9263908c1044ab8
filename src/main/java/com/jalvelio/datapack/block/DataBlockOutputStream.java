/*
 * Buffers bytes written to it in a fixed-size array and hands each full array, and on flush any
 * partial fill, to a DataBlockWriter as a separate DataBlock. Every write overload goes through
 * writeData, which copies into the buffer and emits a block each time it fills. flush emits the
 * partial remainder, and close flushes before closing the writer.
 */
package com.jalvelio.datapack.block;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;

/**
 * Output stream writing to a DataBlockWriter.
 */
public class DataBlockOutputStream extends OutputStream {
    private DataBlockWriter dataBlockWriter;
    private byte[] currentBuf;
    /**
     * Count of bytes filled in currentBuf; it stays below the buffer length between calls because
     * a full buffer is emitted and reset at once.
     */
    private int currentOfs = 0;

    public DataBlockOutputStream(DataBlockWriter dataBlockWriter, int bufferSize) {
        this.dataBlockWriter = dataBlockWriter;
        if(dataBlockWriter == null)
            throw new NullPointerException("A Data Block Stream needs a non-null data block writer");

        // A zero or negative size falls back to 1024 bytes.
        bufferSize = (bufferSize > 0) ? bufferSize : 1024;
        currentBuf = new byte[bufferSize];
    }

    public DataBlockOutputStream(DataBlockWriter dataBlockWriter) {
        this(dataBlockWriter, 1024);
    }

    @Override
    public void close() throws IOException {
        try {
            flush();
            super.close();
        } finally {
            // Runs even when flush or super.close throws, so the writer is closed in every case.
            dataBlockWriter.close();
        }
    }

    /**
     * Example with a 1024-byte buffer already holding 1000 bytes and len 50: the first pass copies
     * 24 bytes, fills the buffer and emits a 1024-byte block; the second pass copies the other 26
     * bytes and leaves currentOfs at 26.
     */
    private void writeData(byte[] buf, int pos, int len) throws IOException {
        int written = 0;
        // keep writing data till everything is written
        while(written < len) {
            // space in front
            int writable = currentBuf.length - currentOfs;
            int remaining = len - written;
            if (remaining < writable) {
                System.arraycopy(buf, pos + written, currentBuf, currentOfs, remaining);
                written += remaining;
                currentOfs += remaining;
            } else {
                System.arraycopy(buf, pos + written, currentBuf, currentOfs, writable);
                written += writable;
                // currentOfs is not advanced here because it is reset to 0 right after the full
                // buffer is emitted.
                writable = 0;
            }

            if(writable == 0) {
                // current buffer is full
                writeBlock(currentBuf, currentBuf.length);
                // reset offset
                currentOfs = 0;
            }
        }
    }

    private void writeBlock(byte[] buf, int len) throws IOException {
        // Copies the filled part into a fresh array so currentBuf can be refilled while the writer
        // holds the block, which reports size len and offset 0.
        final byte[] buffer = new byte[len];
        System.arraycopy(buf, 0, buffer, 0, len);
        dataBlockWriter.write(new DataBlock()
        {
            private ByteBuffer bytebuf = ByteBuffer.wrap(buffer);

            @Override
            public ByteBuffer getDataBuffer()
            {
                return bytebuf;
            }

            @Override
            public int getDataSizeBytes()
            {
                return bytebuf.limit();
            }

            @Override
            public int getDataOffset()
            {
                return 0;
            }
        });
    }

    @Override
    public void write(int i) throws IOException {
        // Only the low 8 bits of i are kept.
        writeData(new byte[]{(byte)i}, 0, 1);
    }

    @Override
    public void write(byte[] buf) throws IOException {
        writeData(buf, 0, buf.length);
    }

    @Override
    public void write(byte[] buf, int pos, int len) throws IOException {
        writeData(buf, pos, len);
    }

    @Override
    public void flush() throws IOException {
        try {
            if(currentOfs != 0) {
                writeBlock(currentBuf, currentOfs);
            }
        } finally {
            // Reset even if writeBlock throws, so a failed flush drops the buffered bytes.
            currentOfs = 0;
        }
    }

}
