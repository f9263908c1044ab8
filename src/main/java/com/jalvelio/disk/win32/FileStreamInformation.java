package com.jalvelio.disk.win32;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

/**
 * One FILE_STREAM_INFO record: next entry offset (0), name length in bytes (4), stream size (8),
 * allocation size (16) and the UTF-16 name from 24, e.g. "::$DATA" or ":name:$DATA".
 */
class FileStreamInformation {
    /**
     * Size of one record with a short name, the smallest buffer worth asking with.
     */
    public static final int SIZE_IN_BYTES = 32;

    private final ByteBuffer buffer;
    private final int offset;

    FileStreamInformation(ByteBuffer buffer, int offset) {
        this.buffer = buffer.duplicate().order(ByteOrder.LITTLE_ENDIAN);
        this.offset = offset;
    }

    int getNextEntryOffset() {
        return buffer.getInt(offset);
    }

    public long getSize() {
        return buffer.getLong(offset + 8);
    }

    public String getName() {
        return new String(buffer.array(), offset + 24, buffer.getInt(offset + 4), StandardCharsets.UTF_16LE);
    }
}
