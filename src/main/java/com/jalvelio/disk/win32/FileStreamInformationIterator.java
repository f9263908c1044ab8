package com.jalvelio.disk.win32;

import com.google.common.collect.AbstractIterator;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Walks the chain of FILE_STREAM_INFO records in a buffer. A buffer whose first record has no
 * name holds no streams.
 */
class FileStreamInformationIterator extends AbstractIterator<FileStreamInformation> {
    private final ByteBuffer buffer;
    private int offset;

    FileStreamInformationIterator(byte[] data) {
        buffer = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
        offset = data.length >= FileStreamInformation.SIZE_IN_BYTES && buffer.getInt(4) > 0 ? 0 : -1;
    }

    @Override
    protected FileStreamInformation computeNext() {
        if (offset < 0) {
            return endOfData();
        }
        FileStreamInformation info = new FileStreamInformation(buffer, offset);
        int next = info.getNextEntryOffset();
        offset = next == 0 ? -1 : offset + next;
        return info;
    }
}
